/*
 * Looks up SMD marking codes in a bundled SQLite table and lists the matching rows. onCreate
 * builds a DatabaseHelper, which copies the asset database when no file exists yet and, through
 * onUpgrade, flags a fresh copy when the stored version is lower. updateDataBase then makes that
 * copy before the activity keeps a readable handle in mDb. onClickFindSMD reads the typed code and
 * two spinners, builds one SQL string of LIKE clauses plus variants with '*' at one position, and
 * fills the list through a SimpleAdapter. Tapping a row opens a web search for that row's device
 * name, and onDestroy closes mDb.
 */
package com.example.test;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Главная активность приложения.
 * Предоставляет пользователю интерфейс для поиска по базе данных.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Указатель на открытую базу данных.
     */
    protected SQLiteDatabase mDb;

    /**
     * Вызывается при создании активности
     * @param savedInstanceState инфо с последнего момента существования активности. null при первом запуске
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // выбор ориентации только в вертикальной позиции

        // Создаем объект для работы с базой данных
        final DatabaseHelper mDbHelper = new DatabaseHelper(this);

        // проверка обновления
        try {
            // The constructor's getReadableDatabase has already run onUpgrade, so mNeedUpdate is
            // set only when the stored version was below 17. In that case the old file is deleted
            // and the asset copied again; otherwise this call does nothing. It has to run before
            // the handle below is taken, so that mDb opens the replaced file.
            mDbHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }

        // Открываем базу данных
        try {
            // Opening after the possible recopy gives a handle on the current file; an
            // SQLException is passed on unchanged and leaves onCreate.
            mDb = mDbHelper.getReadableDatabase();
        } catch (SQLException mSQLException) {
            throw mSQLException;
        }

        // Установка слушателя для открытия ссылки по нажатию на элемент списка
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // The clicked item is one of the HashMaps built in onClickFindSMD, so toString
                // gives its entries as key=value text. The device is the text after "device=" up
                // to the next comma: from "device=BC847, package=SOT-23" the index plus 7 points
                // at B, and cutting at the comma leaves BC847.
                String findDevice = parent.getItemAtPosition(position).toString();
                int startDevice = findDevice.indexOf("device=") + 7;
                findDevice = findDevice.substring(startDevice);
                int endDevice = findDevice.indexOf(",");
                findDevice = findDevice.substring(0, endDevice);

                // The device name is URL-encoded before it becomes the search query parameter.
                String url = "https://alltransistors.com/search-m.php?search=" + Uri.encode(findDevice);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The intent is first limited to one browser package; if that package has no
                // matching activity, the catch below clears the package and starts it again.
                i.setPackage("com.android.chrome");
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Chrome is not installed
                    i.setPackage(null);
                    // With no package set, the system may pick any installed app that can view the
                    // URL.
                    startActivity(i);
                }
            }
        };
        ListView listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(itemListener);
    }

    /**
     * Вызывается при нажатии на кнопку поиска.
     * Выполняет поиск в базе данных по коду SMD-компонента.
     * @param view ссылка на элемент представления
     */
    public void onClickFindSMD(View view) {
        TextView editText = findViewById(R.id.editSMD);
        String smdCode = String.valueOf(editText.getText());
        TextView textView = findViewById(R.id.result);
        Spinner spinner = findViewById(R.id.spinner);
        String smdSelect = String.valueOf(spinner.getSelectedItem());
        Spinner spinner2 = findViewById(R.id.spinner2);
        String smdSort = String.valueOf(spinner2.getSelectedItem());
        // Cap on returned rows, appended as LIMIT to every sort choice.
        int listSize = 1000;
        // An empty input runs no query and shows a toast instead.
        if (smdCode.length() > 0) {

            // экранируем кавычки для подстановки в SQL-литерал
            String smdCodeSql = smdCode.replace("'", "''");

            // Doubling single quotes above keeps the input inside its SQL string literal; every
            // '*' variant below is escaped the same way.
            String dbReq = "";

            // Each mode treats '_' in the code column as a separator between several codes in one
            // field; ESCAPE '/' makes '/_' a literal underscore, since a bare '_' in LIKE matches
            // any single character. For input 1F the default mode matches 1F, 1F_X, X_1F and
            // X_1F_Y, but not 11F.
            switch (smdSelect) {
                // поиск по полному совпадению с конечными цифрами
                case "SMD Code: End":
                    // End mode: the input ends the field or ends a part just before an underscore,
                    // so 1F matches X1F and X1F_Y.
                    dbReq = "SELECT * FROM smd"
                            + " WHERE code LIKE '%" + smdCodeSql + "'"
                            + " OR code LIKE '%" + smdCodeSql + "/_%' ESCAPE '/'";
                    break;
                // поиск по вхождению
                case "SMD Code: Included":
                    // Included mode matches the input anywhere in the field, across separators
                    // too.
                    dbReq = "SELECT * FROM smd"
                            + " WHERE code LIKE '%" + smdCodeSql + "%'";
                    break;
                // поиск по полному совпадению начинающейся последовательностью цифр
                case "SMD Code: Start with":
                    // Start with mode: the field, or any part following an underscore, begins with
                    // the input.
                    dbReq = "SELECT * FROM smd"
                            + " WHERE code LIKE '" + smdCodeSql + "%'"
                            + " OR code LIKE '%/_" + smdCodeSql + "%' ESCAPE '/'";
                    break;
                default:
                    // Any other spinner text falls back to whole-part matching: the input must be
                    // the entire field or one entire underscore-delimited part.
                    dbReq = "SELECT * FROM smd"
                            + " WHERE code LIKE '" + smdCodeSql + "'"
                            + " OR code LIKE '%/_" + smdCodeSql + "/_%' ESCAPE '/'"
                            + " OR code LIKE '%/_" + smdCodeSql + "' ESCAPE '/'"
                            + " OR code LIKE '" + smdCodeSql + "/_%' ESCAPE '/'";
                    break;
            }

            // дополняем поиск искомым с заменой первой цифры на *
            String smdCode2 = "";
            // '*' is not a LIKE wildcard, so these variants match stored codes that hold a literal
            // '*' at that spot. An input of length 1 gets no variants; for 1F this adds *F.
            if (smdCode.length() > 1) {
                smdCode2 = ("*" + smdCode.substring(1)).replace("'", "''");
                switch (smdSelect) {
                    // поиск по полному совпадению с конечными цифрами
                    case "SMD Code: End":
                        dbReq += " OR code LIKE '%" + smdCode2 + "'"
                                + " OR code LIKE '%" + smdCode2 + "/_%' ESCAPE '/'";
                        break;
                    // поиск по вхождению
                    case "SMD Code: Included":
                        dbReq += " OR code LIKE '%" + smdCode2 + "%'";
                        break;
                    // поиск по полному совпадению начинающейся последовательностью цифр
                    case "SMD Code: Start with":
                        dbReq += " OR code LIKE '" + smdCode2 + "%'"
                                + " OR code LIKE '%/_" + smdCode2 + "%' ESCAPE '/'";
                        break;
                    default:
                        dbReq += " OR code LIKE '" + smdCode2 + "'"
                                + " OR code LIKE '%/_" + smdCode2 + "/_%' ESCAPE '/'"
                                + " OR code LIKE '%/_" + smdCode2 + "' ESCAPE '/'"
                                + " OR code LIKE '" + smdCode2 + "/_%' ESCAPE '/'";
                        break;
                }
            }

            // дополняем поиск искомым с заменой второй цифры на *
            if (smdCode.length() > 2) {
                // The second position is replaced only for inputs of 3 or more characters, because
                // for 2 characters it would equal the last-position variant added below. 1AM gives
                // 1*M.
                smdCode2 = (smdCode.substring(0, 1) + "*" + smdCode.substring(2)).replace("'", "''");
                switch (smdSelect) {
                    // поиск по полному совпадению с конечными цифрами
                    case "SMD Code: End":
                        dbReq += " OR code LIKE '%" + smdCode2 + "'"
                                + " OR code LIKE '%" + smdCode2 + "/_%' ESCAPE '/'";
                        break;
                    // поиск по вхождению
                    case "SMD Code: Included":
                        dbReq += " OR code LIKE '%" + smdCode2 + "%'";
                        break;
                    // поиск по полному совпадению начинающейся последовательностью цифр
                    case "SMD Code: Start with":
                        dbReq += " OR code LIKE '" + smdCode2 + "%'"
                                + " OR code LIKE '%/_" + smdCode2 + "%' ESCAPE '/'";
                        break;
                    default:
                        dbReq += " OR code LIKE '" + smdCode2 + "'"
                                + " OR code LIKE '%/_" + smdCode2 + "/_%' ESCAPE '/'"
                                + " OR code LIKE '%/_" + smdCode2 + "' ESCAPE '/'"
                                + " OR code LIKE '" + smdCode2 + "/_%' ESCAPE '/'";
                        break;
                }
            }

            // дополняем поиск искомым с заменой третьей цифры на *
            if (smdCode.length() > 3) {
                // Third position, only for inputs of 4 or more; for 1AM the third position is the
                // last one and is covered below. ABCD gives AB*D.
                smdCode2 = (smdCode.substring(0, 2) + "*" + smdCode.substring(3)).replace("'", "''");
                switch (smdSelect) {
                    // поиск по полному совпадению с конечными цифрами
                    case "SMD Code: End":
                        dbReq += " OR code LIKE '%" + smdCode2 + "'"
                                + " OR code LIKE '%" + smdCode2 + "/_%' ESCAPE '/'";
                        break;
                    // поиск по вхождению
                    case "SMD Code: Included":
                        dbReq += " OR code LIKE '%" + smdCode2 + "%'";
                        break;
                    // поиск по полному совпадению начинающейся последовательностью цифр
                    case "SMD Code: Start with":
                        dbReq += " OR code LIKE '" + smdCode2 + "%'"
                                + " OR code LIKE '%/_" + smdCode2 + "%' ESCAPE '/'";
                        break;
                    default:
                        dbReq += " OR code LIKE '" + smdCode2 + "'"
                                + " OR code LIKE '%/_" + smdCode2 + "/_%' ESCAPE '/'"
                                + " OR code LIKE '%/_" + smdCode2 + "' ESCAPE '/'"
                                + " OR code LIKE '" + smdCode2 + "/_%' ESCAPE '/'";
                        break;
                }
            }

            // дополняем поиск искомым с заменой последней цифры на *
            if (smdCode.length() > 1) {
                // Last position, for any input of 2 or more: 1AM gives 1A* and 1F gives 1*, so a
                // search for 1F ORs the clauses for 1F, *F and 1*.
                smdCode2 = (smdCode.substring(0, smdCode.length() - 1) + "*").replace("'", "''");
                switch (smdSelect) {
                    // поиск по полному совпадению с конечными цифрами
                    case "SMD Code: End":
                        dbReq += " OR code LIKE '%" + smdCode2 + "'"
                                + " OR code LIKE '%" + smdCode2 + "/_%' ESCAPE '/'";
                        break;
                    // поиск по вхождению
                    case "SMD Code: Included":
                        dbReq += " OR code LIKE '%" + smdCode2 + "%'";
                        break;
                    // поиск по полному совпадению начинающейся последовательностью цифр
                    case "SMD Code: Start with":
                        dbReq += " OR code LIKE '" + smdCode2 + "%'"
                                + " OR code LIKE '%/_" + smdCode2 + "%' ESCAPE '/'";
                        break;
                    default:
                        dbReq += " OR code LIKE '" + smdCode2 + "'"
                                + " OR code LIKE '%/_" + smdCode2 + "/_%' ESCAPE '/'"
                                + " OR code LIKE '%/_" + smdCode2 + "' ESCAPE '/'"
                                + " OR code LIKE '" + smdCode2 + "/_%' ESCAPE '/'";
                        break;
                }
            }

            // сортировка
            String sortReq = "";
            // The spinner text is compared exactly, arrows and double space included; any text not
            // listed sorts by package descending.
            switch (smdSort) {
                case "Sort by Code:  ↓ A→Z ↓":
                    sortReq = " ORDER BY code ASC LIMIT " + listSize;
                    break;
                case "Sort by Code: ↑ Z→A ↑":
                    sortReq = " ORDER BY code DESC LIMIT " + listSize;
                    break;
                case "Sort by Device: ↓ A→Z ↓":
                    sortReq = " ORDER BY device ASC LIMIT " + listSize;
                    break;
                case "Sort by Device: ↑ Z→A ↑":
                    sortReq = " ORDER BY device DESC LIMIT " + listSize;
                    break;
                case "Sort by Package: ↓ A→Z ↓":
                    sortReq = " ORDER BY package ASC LIMIT " + listSize;
                    break;
                default:
                    sortReq = " ORDER BY package DESC LIMIT " + listSize;
                    break;
            }

            // When the handle is closed, the list keeps its earlier rows and only a toast appears.
            if (mDb.isOpen()) {

                List<Map<String, String>> items = new ArrayList<>();

                // The sort clause follows the last OR, so ORDER BY and the 1000-row LIMIT apply to
                // the whole chain of conditions.
                Cursor mCur = mDb.rawQuery(dbReq + sortReq, null);
                // Columns are read by position: index 0 is skipped and 1 to 4 are taken as code,
                // device, package and info, so this depends on the column order of the smd table.
                // A query with no rows puts the cursor after the last row at once and yields an
                // empty list.
                for (mCur.moveToFirst(); !mCur.isAfterLast(); mCur.moveToNext()) {
                    Map<String, String> item = new HashMap<>();
                    item.put("code", mCur.getString(1));
                    item.put("device", mCur.getString(2));
                    item.put("package", mCur.getString(3));
                    item.put("info", mCur.getString(4));
                    items.add(item);
                }
                mCur.close();
                // from and to pair up by index, placing each map value into the TextView at the
                // same position in adapter_item.
                String[] from = {"code", "device", "package", "info"};
                int[] to = {R.id.textView, R.id.textView2, R.id.textView3, R.id.textView4};
                SimpleAdapter sAdapter = new SimpleAdapter(this, items, R.layout.adapter_item, from, to);
                ListView listView = findViewById(R.id.listView);
                listView.setAdapter(sAdapter);
            } else {
                Toast.makeText(this, "Database unavailable", Toast.LENGTH_SHORT).show();
            }

            // The hint is shown after every non-empty search, whether or not rows were found.
            textView.setText(" * - matches any character");
        } else {
            Toast toast = Toast.makeText(MainActivity.this, "Minimum 1 Letters or Numbers", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Вызывается при уничтожении активности.
     * Освобождает ресурсы, закрывает базу данных.
     */
    @Override
    public void onDestroy() {
        // Closes the handle opened in onCreate.
        super.onDestroy();
        mDb.close();
    }
}
