/*
 * Robolectric tests of a cold start on a fixed 360x640dp xhdpi screen with native graphics, each
 * with a fresh stub server started before and stopped after. The first finds the launcher activity
 * through the package manager, drives it until visible, checks that it is the login screen with
 * the database already on disk, and writes what it draws to a PNG. The second lowers the stored
 * database version, restarts, and reads through DBHelper to show that the old file is still
 * usable.
 */
package com.privitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBHelper;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: the stub server, then the app as Android starts it (the manifest's Application, then
 * its launcher activity), and a PNG of the screen it shows under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    /**
     * The second test replaces this field, so stopServer stops whichever instance is current.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherShowsLoginFormWithDatabaseOpen() throws Exception {
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent rather than being named, so the test
        // follows whatever activity the manifest marks as the launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Driving the activity to visible gives the decor view a real size; Bitmap.createBitmap
        // below throws on a zero width or height.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(app.getDatabasePath("PrivitiaDB").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());

        View root = activity.getWindow().getDecorView();
        // With these qualifiers the screen is 720 by 1280 pixels (360dp and 640dp times xhdpi's
        // factor of 2), so a full-screen decor view needs about 3.7 MB at 4 bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        // The path is relative to the working directory; the result of mkdirs is not checked, and
        // FileOutputStream fails if the directory still does not exist.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so quality 100 has no effect; compress returns false when encoding
            // fails, which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        // A fresh start must stay on the login screen rather than forward to another activity.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void startAfterAnUpdateUpgradesAnOldDatabase() throws Exception {
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        // Closes the helper's connection so the raw handle opened below is the only one touching
        // the file while its version is changed.
        DBHelper.getInstance().close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("PrivitiaDB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The stored user_version is what an open helper compares with its own version on the next
        // open; a lower value leads to its upgrade step.
        old.setVersion(6);
        old.close();

        // The next start opens the database as AppController.onCreate does.
        server.stop();
        server = TestServer.start();
        // Zero rows with no exception shows that the Subjects table exists after the reopen and is
        // empty; a missing table would make rawQuery throw. The cursor is closed by
        // try-with-resources.
        try (Cursor subjects = DBHelper.getInstance().getReadableDatabase().rawQuery("select * from Subjects", null)) {
            assertEquals(0, subjects.getCount());
        }
    }
}
