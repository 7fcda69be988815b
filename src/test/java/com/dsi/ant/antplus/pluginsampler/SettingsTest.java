/*
 * Robolectric tests that drive the app's settings area on the JVM: the config menu, its reset
 * dialog, the preference pages, the file pickers with the file explorer, the bike consumables
 * screen, the add-location screen and the GATT UUID name lookup. Each test starts the main
 * activity in setUp and reads the same default SharedPreferences, seeding values before a screen
 * opens so that screen's creation sees them. The helpers chain together: open builds a screen from
 * the app's own launch intent, clickOpens captures the intent a button starts, and build turns
 * that intent back into a running activity so the next screen can be driven.
 */
package com.dsi.ant.antplus.pluginsampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.antplus.pluginsampler.strava.Activity_strava;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tracker.sodaeji.antplus.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Started fresh before every test; it is the context that every launch intent and the
     * preferences handle are built from.
     */
    private Activity_main main;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // AppTestSupport.startApp returns the running main activity, which the helpers below take
        // as the context for screenIntent.
        main = AppTestSupport.startApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    /**
     * Uses the intent AppTestSupport.screenIntent builds for the class, so extras the app passes
     * (such as sodaejiFullPath or unitspeed) are present; setup runs create, start and resume
     * before the activity is returned.
     */
    private <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, AppTestSupport.screenIntent(main, cls)).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) throws Exception {
        // Resolves the activity class from the intent's component name, so an intent captured from
        // a click can actually be launched; Class.forName throws if the name is not on the
        // classpath.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs queued main-looper work, so the click's effects (started activities, dialogs,
        // toasts, finish) are visible before the caller asserts.
        AppTestSupport.idle();
    }

    private static Intent clickOpens(Activity a, int id) {
        click(a, id);
        // getNextStartedActivity removes the intent it returns from the queue, so each call yields
        // the intent this click started; it is null if the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Name and version, each page, help link, Strava. */
    @Test
    public void settingsMenuOpensEveryPage() {
        Activity_config config = open(Activity_config.class);
        assertEquals(config.getString(R.string.app_name) + " 1.0", text(config, R.id.textView_appname));

        // ids and screens are parallel arrays: entry i of one must match entry i of the other, so
        // adding a menu entry means extending both.
        int[] ids = {R.id.config_runConfig1, R.id.config_runConfig3, R.id.config_runConfig4, R.id.config_runConfig5,
                R.id.config_runConfig6, R.id.config_runConfig7, R.id.config_runConfig8, R.id.config_runConfig10,
                R.id.config_btn_upload2};
        Class<?>[] screens = {apppreference1.class, apppreference3.class, apppreference4.class, apppreference5.class,
                apppreference6.class, apppreference7.class, apppreference8.class, apppreference.class,
                Activity_strava.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), clickOpens(config, ids[i]).getComponent().getClassName());
        }
        // The file-settings page is checked separately because its intent must also carry the app
        // directory path in sodaejiFullPath.
        Intent files = clickOpens(config, R.id.config_runConfig2);
        assertEquals(Activity_config2.class.getName(), files.getComponent().getClassName());
        assertEquals(AppTestSupport.appDir().getPath(), files.getStringExtra("sodaejiFullPath"));

        Intent help = clickOpens(config, R.id.config_runConfig9);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://tracker-blog.example/132", help.getDataString());

        click(config, R.id.config_exitloglist);
        assertTrue(config.isFinishing());
    }

    /** Reset happens only after the dialog's yes, and clears every setting. */
    @Test
    public void resetAsksFirstThenClearsEverySetting() {
        // Two non-default values are seeded so that the effect of each reset answer can be
        // observed.
        prefs.edit().putString("defaultunit", "2").putString("mapfilepath", "/x/a.map").commit();
        Activity_config config = open(Activity_config.class);

        click(config, R.id.config_runConfigInit);
        // The negative answer is tried first; the seeded unit "2" must survive it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals("2", prefs.getString("defaultunit", ""));

        click(config, R.id.config_runConfigInit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // The positive answer empties the preferences map entirely, rather than rewriting
        // defaults.
        assertTrue(prefs.getAll().isEmpty());
        // The speed unit extra is derived from the stored unit, so with defaultunit gone the
        // launch intent falls back to km/h.
        assertEquals("km/h", AppTestSupport.screenIntent(main, Activity_config.class).getStringExtra("unitspeed"));
    }

    /**
     * Finds the preference's position in the root adapter by identity and simulates a list click
     * there, which for dialog preferences opens their dialog; for an unknown key findPreference
     * gives null, nothing is clicked and null is returned.
     */
    private static Preference tap(PreferenceActivity page, String key) {
        PreferenceScreen screen = page.getPreferenceScreen();
        Preference pref = page.findPreference(key);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == pref) screen.onItemClick(null, null, i, 0);
        }
        AppTestSupport.idle();
        return pref;
    }

    /** Every page opens; bound values show as summaries with units, a user's edit too. */
    @Test
    public void pagesOpenAndShowValuesWithUnits() throws Exception {
        // These seeded values make the summaries below come from storage rather than defaults,
        // e.g. wheeldiameter 2096 shows as "2096 mm" and minTime1 500 as "500 msec".
        prefs.edit().putString("wheeldiameter", "2096").putString("dateformat_type", "1")
                .putString("minTime1", "500").putString("messagefontsize", "16").commit();
        Activity_config config = open(Activity_config.class);
        // The files page is built from its captured intent so that its own buttons can be clicked
        // to collect its sub-pages.
        Activity_config2 files = (Activity_config2) build(clickOpens(config, R.id.config_runConfig2));
        List<Intent> pages = new ArrayList<>();
        for (int id : new int[] {R.id.config_runConfig1, R.id.config_runConfig3, R.id.config_runConfig4,
                R.id.config_runConfig5, R.id.config_runConfig6, R.id.config_runConfig7, R.id.config_runConfig8}) {
            pages.add(clickOpens(config, id));
        }
        for (int id : new int[] {R.id.config2_runConfig1, R.id.config2_runConfig2, R.id.config2_runConfig3,
                R.id.config2_runConfig11}) {
            pages.add(clickOpens(files, id));
        }
        // Every captured intent must build into a PreferenceActivity with a screen; the cast fails
        // the test if a button opens something else.
        for (Intent page : pages) {
            assertTrue(((PreferenceActivity) build(page)).getPreferenceScreen() != null);
        }
        // Settings other screens read, stored as the types they read, with their defaults.
        assertEquals(95, (int) Integer.valueOf(prefs.getString("hrzone0", "")));
        assertEquals("190", prefs.getString("hrzone5", ""));
        assertEquals("1", prefs.getString("MultiDeviceSearchResult_devicenumber4_exec", ""));
        assertFalse(prefs.getBoolean("battery_log_title", true));

        PreferenceActivity all = (PreferenceActivity) build(clickOpens(config, R.id.config_runConfig10));
        // Each row is a key and its expected summary; the key is passed as the assertion message
        // so a failure names the preference.
        String[][] shown = {{"defaultweight", "70 kg"}, {"wheeldiameter", "2096 mm"}, {"dateformat_type", "mm-dd-yy"},
                {"defaultunit", "km"}, {"messagefontsize", "16 dp"}, {"messagelifetime", "3 sec"},
                {"graph_delay_time", "5 sec"}, {"graphbarwidth", "5"}, {"accuracy1", "20 m"},
                {"minTime1", "500 msec"}, {"minDistance1", "5 m"}, {"version_number", "1.0"}};
        for (String[] s : shown) {
            assertEquals(s[0], s[1], all.findPreference(s[0]).getSummary().toString());
        }

        // The edit goes through the real dialog: text is set, then the positive button both
        // persists the value and updates the summary to "64 kg".
        EditTextPreference weight = (EditTextPreference) tap(all, "defaultweight");
        weight.getEditText().setText("64");
        ((AlertDialog) weight.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("64 kg", weight.getSummary().toString());

        Preference unit = tap(all, "defaultunit");
        // clickOnItem(1) picks the second entry of the unit list, which shows as miles; the launch
        // intent then reports mph, showing the speed unit follows defaultunit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTestSupport.idle();
        assertEquals("miles", unit.getSummary().toString());
        // The weight edit is persisted as a string, not a number.
        assertEquals("64", prefs.getString("defaultweight", ""));
        assertEquals("mph", AppTestSupport.screenIntent(main, Activity_config.class).getStringExtra("unitspeed"));
    }

    /** Each picker's request code, filter and keys; a pick through the explorer is stored. */
    @Test
    public void filePickersStoreTheExplorersPick() throws Exception {
        // A real folder with one map file under the app directory gives the explorer something to
        // navigate into.
        File maps = new File(AppTestSupport.appDir(), "maps");
        maps.mkdirs();
        assertTrue(new File(maps, "seoul.map").createNewFile());
        Activity_config config = open(Activity_config.class);
        Activity_config2 files = (Activity_config2) build(clickOpens(config, R.id.config_runConfig2));

        int[] ids = {R.id.config2_runConfig4, R.id.config2_runConfig5, R.id.config2_runConfig6};
        String[] types = {"map", "sd", "sd"};
        // Request codes are consecutive, 124, 125 and 126 for the three buttons; the map picker
        // filters on "map" and the other two on "sd".
        for (int i = 0; i < 3; i++) {
            click(files, ids[i]);
            IntentForResult picker = shadowOf(files).getNextStartedActivityForResult();
            assertEquals(124 + i, picker.requestCode);
            assertEquals(types[i], picker.intent.getStringExtra("sel_type"));
            if (i == 0) {
                // A cancelled result must leave mapfilepath unset.
                shadowOf(files).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
                assertFalse(prefs.contains("mapfilepath"));
                Activity_fileexplorer explorer = (Activity_fileexplorer) build(picker.intent);
                assertEquals(files.getString(R.string.st_selmapfile), text(explorer, R.id.slavelogtitle));
                ListView list = explorer.findViewById(R.id.filelist);
                // Folders are listed as bracketed names, so clicking "[maps]" enters the folder
                // and clicking "seoul.map" then finishes the explorer with its result.
                shadowOf(list).performItemClick(explorer.entries.indexOf("[maps]"));
                shadowOf(list).performItemClick(explorer.entries.indexOf("seoul.map"));
                assertTrue(explorer.isFinishing());
                // The explorer's own result code and intent are fed back to the files page, as the
                // framework would deliver them.
                shadowOf(files).receiveResult(picker.intent, shadowOf(explorer).getResultCode(),
                        shadowOf(explorer).getResultIntent());
            } else {
                // The other two pickers receive a hand-built OK result with the same two extras
                // the explorer returns; i = 1 is checked under the poi keys and i = 2 under the
                // wifi keys below.
                Intent pick = new Intent().putExtra("selectedFilePath", "/d/f" + i + ".sd")
                        .putExtra("selectedFileName", "f" + i + ".sd");
                shadowOf(files).receiveResult(picker.intent, Activity.RESULT_OK, pick);
            }
        }
        // The map pick is stored as the full path of the chosen file, with its name stored under a
        // separate key.
        assertEquals(new File(maps, "seoul.map").getPath(), prefs.getString("mapfilepath", ""));
        assertEquals("seoul.map", prefs.getString("mapfilename", ""));
        assertEquals("/d/f1.sd", prefs.getString("poifilepath", ""));
        assertEquals("f2.sd", prefs.getString("wififilename", ""));
        // Once a map path is stored, the config launch intent reports the map file as present.
        assertTrue(AppTestSupport.screenIntent(main, Activity_config.class).getBooleanExtra("MAPFILEexists", false));
    }

    /** Folders first, files of the type, hidden names skipped, root/up, special characters refused. */
    @Test
    public void explorerListsSortsFiltersAndRefusesSpecialNames() throws Exception {
        File dir = AppTestSupport.appDir();
        new File(dir, "maps").mkdirs();
        new File(dir, ".cache").mkdirs();
        // Each name exercises a filter case: a non-map file, a hidden name, LG1.map, a name that
        // only contains ".map", and a name with '#'.
        for (String name : new String[] {"b.map", "a.map", "note.txt", ".hidden.map", "LG1.map", "x.map.db", "a#b.map"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        Activity_config config = open(Activity_config.class);
        Activity_config2 files = (Activity_config2) build(clickOpens(config, R.id.config_runConfig2));
        click(files, R.id.config2_runConfig4);
        Intent picker = shadowOf(files).getNextStartedActivityForResult().intent;
        Activity_fileexplorer explorer = (Activity_fileexplorer) build(new Intent(picker));

        // Folders come first in brackets, then matching files sorted by name; note.txt,
        // .hidden.map, .cache, LG1.map and x.map.db are all absent, while a#b.map is still listed.
        assertEquals(Arrays.asList("[gpx]", "[maps]", "a#b.map", "a.map", "b.map"), explorer.entries);
        assertEquals(dir.getPath(), text(explorer, R.id.current));
        ListView list = explorer.findViewById(R.id.filelist);
        assertEquals(5, list.getAdapter().getCount());

        // Index 2 is "a#b.map": it is listed but refused on click with a toast, and no result is
        // set.
        shadowOf(list).performItemClick(2);
        assertEquals(explorer.getString(R.string.st_specialcharnotallow), ShadowToast.getTextOfLatestToast());
        assertFalse(explorer.isFinishing());
        assertNull(shadowOf(explorer).getResultIntent());

        // The up button moves to the parent folder; root jumps three levels above the app
        // directory, and pressing up there stays at that folder.
        click(explorer, R.id.btnup);
        assertEquals(dir.getParent(), text(explorer, R.id.current));
        assertTrue(explorer.entries.contains("[com.tracker.sodaejiantplus]"));
        click(explorer, R.id.btnroot);
        String root = dir.getParentFile().getParentFile().getParent();
        assertEquals(root, text(explorer, R.id.current));
        click(explorer, R.id.btnup);
        assertEquals(root, text(explorer, R.id.current));
        assertTrue(explorer.entries.contains("[Android]"));

        // The picker intent is reused with sel_type "*", which turns off the type filter so
        // note.txt is both listed and selectable; the earlier build used a copy so it was
        // unaffected.
        Activity_fileexplorer any = (Activity_fileexplorer) build(picker.putExtra("sel_type", "*"));
        shadowOf((ListView) any.findViewById(R.id.filelist)).performItemClick(any.entries.indexOf("note.txt"));
        assertTrue(any.isFinishing());
        assertEquals("note.txt", shadowOf(any).getResultIntent().getStringExtra("selectedFileName"));
    }

    /** The screen for a folder whose sodaeji.db can't be opened. */
    private <T extends Activity> T openWithoutDb(Class<T> cls) {
        // Points sodaejiFullPath at a folder that does not exist, so the database cannot be opened
        // and the screen is expected to finish itself (checked at the end of two tests).
        Intent intent = AppTestSupport.screenIntent(main, cls)
                .putExtra("sodaejiFullPath", new File(AppTestSupport.appDir(), "no/such").getPath());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Inserts a log row whose end time is one hour after its start; times are in seconds to match
     * the replacement date stored below.
     */
    private static void insertRide(SQLiteDatabase db, double distance, long start, int bike) {
        db.execSQL("insert into log (title, distance, starttime, endtime, biketp) values ('r', ?, ?, ?, ?)",
                new Object[] {distance, start, start + 3600, bike});
    }

    /** Per bike, each part's last replacement date and distance ridden since. */
    @Test
    public void consumablesShowDateAndDistanceSinceReplacementPerBike() {
        Calendar day = Calendar.getInstance();
        // clear resets every field, so the timestamp has no time-of-day part; dividing by 1000
        // gives seconds, the unit used in the log rows.
        day.clear();
        day.set(2024, Calendar.MARCH, 10);
        long replaced = day.getTimeInMillis() / 1000;
        SQLiteDatabase db = AppTestSupport.openDb();
        // Worked numbers: bike 1 rides one and two days after replacement, giving 30 + 1200.4 =
        // 1230.4; its ride five days before is excluded, and the 50 belongs only to bike 2.
        insertRide(db, 30.0, replaced + 86400, 1);
        insertRide(db, 1200.4, replaced + 2 * 86400, 1);
        insertRide(db, 15.0, replaced - 5 * 86400, 1);
        insertRide(db, 50.0, replaced + 86400, 2);
        db.close();

        BikeConsumable screen = open(BikeConsumable.class);
        View calendar = screen.findViewById(R.id.s_div1);
        // The date panel starts hidden, and a part with no registered replacement shows "--".
        assertEquals(View.INVISIBLE, calendar.getVisibility());
        assertEquals("--", text(screen, R.id.textView_202));

        // Opening the second part and cancelling checks that cancel hides the panel; the first
        // part is then opened for registration.
        click(screen, R.id.consumable_open2);
        click(screen, R.id.consumable_cancel);
        click(screen, R.id.consumable_open1);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        assertEquals("체인 등록", text(screen, R.id.textView_t1));
        ((DatePicker) screen.findViewById(R.id.datePicker2)).updateDate(2024, Calendar.MARCH, 10);
        click(screen, R.id.consumable_register);
        assertEquals(View.INVISIBLE, calendar.getVisibility());
        // The date is shown as two-digit year, month and day, and the distance with grouping and
        // no decimals, e.g. 1230.4 becomes "1,230" in an English locale.
        assertEquals("24-03-10", text(screen, R.id.textView_202));
        assertEquals(String.format("%,.0f", 1230.4), text(screen, R.id.textView_203));
        assertEquals("--", text(screen, R.id.textView_302));

        // The bike button switches to bike 2 and swaps its background; bike 2 has no registration
        // yet, so the values reload as "--".
        click(screen, R.id.bikeselectbutton);
        assertEquals(R.drawable.bikeselect2,
                shadowOf(screen.findViewById(R.id.bikeselectbutton).getBackground()).getCreatedFromResId());
        assertEquals("--", text(screen, R.id.textView_202));
        click(screen, R.id.consumable_open1);
        ((DatePicker) screen.findViewById(R.id.datePicker2)).updateDate(2024, Calendar.MARCH, 10);
        click(screen, R.id.consumable_register);
        // For bike 2 only its own 50 counts.
        assertEquals("50", text(screen, R.id.textView_203));

        // One consumable row is written per registration; the last row has part 1, bike 2 and the
        // replacement date in seconds.
        Cursor c = AppTestSupport.openDb().rawQuery("select tp1, biketp1, date1 from consumable order by _ID", null);
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals(1, c.getInt(0));
        assertEquals(2, c.getInt(1));
        assertEquals(replaced, c.getLong(2));
        c.close();

        click(screen, R.id.consumable_popup);
        // The popup offers a list of ten items.
        assertEquals(10, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        assertTrue(openWithoutDb(BikeConsumable.class).isFinishing());
    }

    /** A titled location is saved; an empty field is refused. */
    @Test
    public void addLocationSavesTitledLocationAndRefusesEmptyFields() {
        Activity_addlocation screen = open(Activity_addlocation.class);
        assertEquals("0.000000", text(screen, R.id.edittext_location2));

        // Saving with empty fields is refused with a toast, and the screen stays open.
        click(screen, R.id.addlocation_save);
        assertEquals("빈칸을 채워주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.edittext_location1)).setText("Han river");
        ((EditText) screen.findViewById(R.id.edittext_location2)).setText("37.5");
        ((EditText) screen.findViewById(R.id.edittext_location3)).setText("127.01");
        click(screen, R.id.addlocation_save);
        assertTrue(screen.isFinishing());

        Cursor c = AppTestSupport.openDb().rawQuery("select title, lati, long from location", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Han river", c.getString(0));
        // Longitude is stored as a double, so it is compared with a tolerance.
        assertEquals(127.01, c.getDouble(2), 1e-9);
        c.close();

        assertTrue(openWithoutDb(Activity_addlocation.class).isFinishing());
    }

    /** Names of known GATT UUIDs, the default for others. */
    @Test
    public void gattUuidLookup() {
        // lookup takes the full 128-bit UUID string plus a fallback, returning the known name or
        // else the fallback unchanged.
        assertEquals("HR_Measurement", GattUuids.lookup("00002a37-0000-1000-8000-00805f9b34fb", "?"));
        assertEquals("unknown", GattUuids.lookup("0000ffff-0000-1000-8000-00805f9b34fb", "unknown"));
    }
}
