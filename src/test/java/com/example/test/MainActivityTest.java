/*
 * Robolectric tests that start the app's launcher activity and drive its search screen the way a
 * user would: type a code, pick a match mode and a sort label, then tap the button. The helpers
 * start, find, column and devices feed each other, ending with a list of one column from the rows
 * the list adapter shows. Other tests check that the database file is installed, check the warning
 * shown on empty input, and check the view intent sent when a row is tapped.
 */
package com.example.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Even indices sort ascending and odd ones descending, in pairs for code, device and package;
     * eachSortLabelOrdersItsColumn relies on this parity. Labels must match the spinner text
     * exactly, spaces included.
     */
    private static final String[] SORTS = {"Sort by Code:  ↓ A→Z ↓", "Sort by Code: ↑ Z→A ↑",
            "Sort by Device: ↓ A→Z ↓", "Sort by Device: ↑ Z→A ↑",
            "Sort by Package: ↓ A→Z ↓", "Sort by Package: ↑ Z→A ↑"};

    /**
     * Each test gets a fresh application, so files and package-manager entries made in one test do
     * not carry over.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest declares for the launcher, as Android does. */
    private Activity start() throws Exception {
        // Reads the launcher component from the manifest rather than naming MainActivity, so the
        // test follows whichever activity is declared. setup() then runs the lifecycle through
        // resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, launch).setup().get();
    }

    private static List<String> labels(Spinner spinner) {
        List<String> labels = new ArrayList<>();
        // String.valueOf turns each adapter item into its label, which is the form the lookups in
        // find compare against.
        for (int i = 0; i < spinner.getCount(); i++) labels.add(String.valueOf(spinner.getItemAtPosition(i)));
        return labels;
    }

    /** Types the code, picks both labels and taps the find button; returns the listed rows. */
    private static List<Map<String, String>> find(Activity a, String code, String mode, String sort) {
        ((EditText) a.findViewById(R.id.editSMD)).setText(code);
        Spinner modes = a.findViewById(R.id.spinner), sorts = a.findViewById(R.id.spinner2);
        // indexOf matches the whole label, so a label that is misspelled or missing gives -1
        // instead of a real position.
        modes.setSelection(labels(modes).indexOf(mode));
        sorts.setSelection(labels(sorts).indexOf(sort));
        // The button is found by type among the spinner's siblings, not by id. Every Button in
        // that parent is clicked, so a second button there would also fire.
        ViewGroup screen = (ViewGroup) modes.getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof Button) screen.getChildAt(i).performClick();
        }
        List<Map<String, String>> rows = new ArrayList<>();
        Adapter list = ((ListView) a.findViewById(R.id.listView)).getAdapter();
        // The adapter stays null until a search has filled the list, so the loop then returns an
        // empty list. Each item is read as a map keyed by column name.
        for (int i = 0; list != null && i < list.getCount(); i++) rows.add((Map<String, String>) list.getItem(i));
        return rows;
    }

    private static List<String> column(List<Map<String, String>> rows, String key) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : rows) values.add(row.get(key));
        return values;
    }

    private static List<String> devices(Activity a, String code, String mode) {
        // Always sorts by device A→Z (SORTS[2]), which gives the expected lists a fixed order.
        return column(find(a, code, mode, SORTS[2]), "device");
    }

    @Test
    public void startCopiesTheDatabaseAndShowsTheScreen() throws Exception {
        Activity a = start();
        assertTrue(new File(app.getApplicationInfo().dataDir, "databases/smdbase.db").isFile());
        assertEquals(Arrays.asList("SMD Code: Full", "SMD Code: End", "SMD Code: Included", "SMD Code: Start with"),
                labels(a.findViewById(R.id.spinner)));
        assertEquals(Arrays.asList(SORTS), labels(a.findViewById(R.id.spinner2)));
        ViewGroup screen = (ViewGroup) a.findViewById(R.id.editSMD).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View v = screen.getChildAt(i);
            // Buttons and edit fields are TextViews, so their text is shown. Spinners show their
            // selected item. The output is only printed and never asserted.
            Object shown = v instanceof TextView ? ((TextView) v).getText() : v instanceof Spinner ? ((Spinner) v).getSelectedItem() : "";
            System.out.println(v.getClass().getSimpleName() + " " + shown);
        }
    }

    @Test
    public void anOlderInstalledDatabaseIsReplacedByTheAsset() throws Exception {
        File installed = app.getDatabasePath("smdbase.db");
        installed.getParentFile().mkdirs();
        // Builds a stale install by hand: version 16 with a row for 1AM pointing to OLD. Expecting
        // MMBT3904 afterwards proves that start() replaced the file with the bundled asset.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(installed, null);
        old.execSQL("CREATE TABLE smd (_id INTEGER PRIMARY KEY, code TEXT, device TEXT, package TEXT, info TEXT)");
        old.execSQL("INSERT INTO smd (code, device, package, info) VALUES ('1AM', 'OLD', 'SOT23', 'old row')");
        old.setVersion(16);
        old.close();
        assertEquals(Arrays.asList("MMBT3904"), devices(start(), "1AM", "SMD Code: Full"));
    }

    @Test
    public void searchListsTheWholeTokenMatches() throws Exception {
        Activity a = start();
        assertEquals(Arrays.asList("BC846A"), devices(a, "1A", "SMD Code: Full"));
        // After a successful search the result view holds the wildcard hint.
        assertEquals(" * - matches any character", ((TextView) a.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void eachMatchModeListsItsOwnMatches() throws Exception {
        Activity a = start();
        assertEquals(Arrays.asList(), devices(a, "7", "SMD Code: Full"));
        assertEquals(Arrays.asList("BAV99W"), devices(a, "7", "SMD Code: End"));
        assertEquals(Arrays.asList("2N7002", "BAV99", "BAV99W"), devices(a, "7", "SMD Code: Included"));
        assertEquals(Arrays.asList("2N7002"), devices(a, "7", "SMD Code: Start with"));
        // The stored "A7*" stands for A7 and any one character.
        assertEquals(Arrays.asList("BAV99", "BAV99W"), devices(a, "A7p", "SMD Code: Full"));
    }

    @Test
    public void anEmptyFieldWarnsAndKeepsTheList() throws Exception {
        Activity a = start();
        List<Map<String, String>> before = find(a, "1A", "SMD Code: Full", SORTS[0]);
        ((TextView) a.findViewById(R.id.result)).setText("");
        // The empty search must leave the adapter rows unchanged and only raise the toast.
        assertEquals(before, find(a, "", "SMD Code: Full", SORTS[0]));
        assertEquals("Minimum 1 Letters or Numbers", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) a.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void eachSortLabelOrdersItsColumn() throws Exception {
        Activity a = start();
        // keys[i] is the column that SORTS[i] orders. For example, i = 3 is "Device Z→A", so the
        // device column is compared with its own copy in reverse order.
        String[] keys = {"code", "code", "device", "device", "package", "package"};
        for (int i = 0; i < SORTS.length; i++) {
            List<String> listed = column(find(a, "1", "SMD Code: Included", SORTS[i]), keys[i]);
            List<String> sorted = new ArrayList<>(listed);
            // A null comparator sorts in natural String order, which matches the A→Z labels.
            sorted.sort(i % 2 == 0 ? null : Collections.reverseOrder());
            assertEquals(SORTS[i], sorted, listed);
            // The fixture data holds six codes that contain "1", so every sort must list the same
            // six rows.
            assertEquals(6, listed.size());
        }
    }

    private static Intent tapFirstRow(Activity a, String code) {
        // Sorting by code A→Z makes row 0 the first code in that order.
        find(a, code, "SMD Code: Full", SORTS[0]);
        ListView list = a.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Returns the view intent the tap started, or null if none was recorded.
        return shadowOf(a.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tappingARowLooksTheDeviceUpInChrome() throws Exception {
        MainActivity a = (MainActivity) start();
        Intent view = tapFirstRow(a, "1AM");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://alltransistors.com/search-m.php?search=MMBT3904", view.getDataString());
        assertEquals("com.android.chrome", view.getPackage());
        // A space or "+" in the device name reaches the search as typed.
        a.mDb.execSQL("INSERT INTO smd (code, device, package, info) VALUES ('Z5', 'BZX84 C5V1+', 'SOT23', 'Zener')");
        // getQueryParameter decodes "+" to a space, so the name only comes back exactly if the URL
        // encodes both the space and the plus.
        assertEquals("BZX84 C5V1+", tapFirstRow(a, "Z5").getData().getQueryParameter("search"));
    }

    @Test
    public void withoutChromeAnyLinkViewerLooksTheDeviceUp() throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, links);
        // With checking on, an intent that no registered activity resolves cannot start. The
        // intent that names the Chrome package therefore fails, and only the package-less intent
        // handled by the fake https viewer gets through.
        shadowOf(app).checkActivities(true);
        Intent view = tapFirstRow(start(), "1AM");
        assertEquals("https://alltransistors.com/search-m.php?search=MMBT3904", view.getDataString());
        assertNull(view.getPackage());
        // Exactly one activity start is recorded; a second, failed attempt would leave nothing
        // behind.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
