package com.dsi.ant.antplus.pluginsampler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a user does and gives tests the launcher's intents and the app's database. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * The launcher after onCreate/onStart/onResume: app folder, sodaeji.db and services are up. The
     * host hands the launcher's bindService a real BleService, as Android does.
     */
    static Activity_main startApp() {
        Application app = RuntimeEnvironment.getApplication();
        BleService bleService = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), bleService.onBind(null));
        return Robolectric.buildActivity(Activity_main.class).setup().get();
    }

    /** The intent with the extras that the launcher hands to a screen. */
    static Intent screenIntent(Activity_main main, Class<?> screen) {
        return main.screenIntent(screen);
    }

    static File appDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.tracker.sodaejiantplus");
    }

    static SQLiteDatabase openDb() {
        return SQLiteDatabase.openOrCreateDatabase(new File(appDir(), "sodaeji.db"), null);
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
