package com.example.test;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Класс для управления базой данных.
 * Extends SQLiteOpenHelper
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Путь к базе данных.
     */
    private static String DB_PATH = "";

    /**
     * Имя файла базы данных.
     */
    private static final String DB_NAME = "smdbase.db";

    /**
     * Версия базы данных.
     */
    private static final int DB_VERSION = 17;

    /**
     * Указатель на открытую базу данных.
     */
    private SQLiteDatabase mDataBase;

    /**
     * Контекст приложения.
     */
    private final Context mContext;

    /**
     * Процедура обновления
     */
    private boolean mNeedUpdate = false;

    /**
     * Конструктор класса.
     * Запоминает переданный контекст и получает путь к собственной БД приложения.
     *
     * @param context Контекст приложения, используется для открытия БД.
     */
    public DatabaseHelper(Context context) {
        // Raising DB_VERSION above the version stored in the existing file makes the first open
        // call onUpgrade, which sets mNeedUpdate.
        super(context, DB_NAME, null, DB_VERSION);

        // DB_PATH is static, so every new helper overwrites it for all instances.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";

        } else {

            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";

        }

        mContext = context;

        // The asset has to be in place before the open below, or SQLiteOpenHelper would create an
        // empty database here and copyDataBase would then skip it.
        copyDataBase();  // копируем БД

        this.getReadableDatabase();  // открываем БД

    }


    /**
     * Обновить БД из ассета
     */
    public void updateDataBase() throws IOException {
        // Only true after onUpgrade ran during the constructor's open. The file is deleted first
        // because copyDataBase does nothing while it exists.
        if (mNeedUpdate) {
            File dbFile = new File(DB_PATH + DB_NAME);
            if (dbFile.exists()) dbFile.delete();

            copyDataBase();

            mNeedUpdate = false;
        }
    }


    /**
     * Проверяет, существует ли файл базы данных.
     *
     * @return true если база данных существует.
     */
    private boolean checkDataBase() {
        return new File(DB_PATH + DB_NAME).exists();
    }

    /**
     * Копирует базу из папки assets вместо локальной БД
     * Выполняется путем копирования потока байтов.
     */
    private void copyDataBase() {

        // An existing file is never overwritten here.
        if (!checkDataBase()) {

            try {

                // Opening and closing creates the databases directory and the file, so
                // FileOutputStream has a folder to write into.
                this.getReadableDatabase();

                this.close();

                copyDBFile();

            } catch (IOException mIOException) {
                // Turned into an unchecked Error so the constructor need not declare IOException.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    /**
     * Копируем файл баззы данных из ассета
     */
    private void copyDBFile() throws IOException {
        InputStream mInput = mContext.getAssets().open(DB_NAME);

        OutputStream mOutput = new FileOutputStream(DB_PATH + DB_NAME);
        byte[] mBuffer = new byte[1024];
        int mLength;
        // read returns -1 at the end of the asset, which ends the loop.
        while ((mLength = mInput.read(mBuffer)) > 0) {
            mOutput.write(mBuffer, 0, mLength);
        }

        mOutput.flush();

        mOutput.close();
        mInput.close();
    }


    /**
     * Открывает локальную базу данных.
     *
     * @return true если база данных открылась успешно.
     * @throws android.database.SQLException Ошибка при открытии базы данных.
     */
    public boolean openDataBase() throws SQLException {

        // CREATE_IF_NECESSARY creates an empty database if the file is missing, so a null result
        // is not the only failure case.
        mDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);

        return mDataBase != null;
    }

    /**
     * Закрывает открытую базу данных.
     */
    @Override
    public synchronized void close() {

        if (mDataBase != null) {
            mDataBase.close();
        }

        super.close();

    }

    /**
     * Left empty because the schema and data come from the asset copy.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This only sets the flag. The caller must call updateDataBase afterwards to replace the
        // file.
        if (newVersion > oldVersion) mNeedUpdate = true;
    }
}
