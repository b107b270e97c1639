/*
 * Robolectric tests of the profile screen, after logging student1 in through the login form.
 * Profiles are opened either directly by user id or through Home's Profile menu item. The tests
 * check karma ranks and the karma chart, another user's posts and hidden photo menu items,
 * changing the photo through the camera and crop screens, and removing it. Photo changes are
 * checked on the stub server's tables, in the local database and in what the screen shows when
 * reopened.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.testing.QuestionsSupport;
import com.privitia.testing.TestServer;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private StubServer server;
    private HomeActivity home;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        // Home is kept so that openOwnProfile can click its menu and read the intent it starts.
        home = TestServer.logInThroughForm(server, "student1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the screen from an intent carrying only the user id, without going through Home.
     */
    private static ProfileActivity open(int userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra(ProfileActivity.USERID_KEY, userId);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** Home's Profile menu item, then the screen it opened. */
    private ProfileActivity openOwnProfile() {
        // Drains intents Home has already started, so the next one read after the click is the
        // profile intent.
        while (shadowOf(home).getNextStartedActivity() != null) {
            continue;
        }
        shadowOf(home).clickMenuItem(R.id.action_profile);
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void ownProfileShowsKarmaRanksAndChart() {
        // For the user's own profile the pager has two pages, and page 1 is titled with the karma
        // string.
        ProfileActivity activity = open(101);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.karma), pager.getAdapter().getPageTitle(1).toString());
        pager.setCurrentItem(1);
        // The chart view and its data appear only after switching to the karma page and after its
        // request returns, so both are checked.
        TestServer.waitFor(() -> activity.findViewById(R.id.karmaChart) != null
                && ((LineChart) activity.findViewById(R.id.karmaChart)).getData() != null);

        // Today student1 has 70 points; only the professor (90) of the same department is ahead.
        assertEquals("Computer Science: 2", ((TextView) activity.findViewById(R.id.departmentRank)).getText().toString());
        assertEquals("Example Institute of Technology: 2", ((TextView) activity.findViewById(R.id.collegeRank)).getText().toString());
        assertEquals(activity.getString(R.string.overall) + ": 2", ((TextView) activity.findViewById(R.id.overallRank)).getText().toString());
        LineChart chart = activity.findViewById(R.id.karmaChart);
        // Data set 0 holds the user's own points and data set 1 the average. Entry 4 is the last
        // day in both.
        assertEquals(2, chart.getData().getDataSets().size());
        assertEquals(70f, chart.getData().getDataSets().get(0).getEntries().get(4).getY(), 0f);
        // Everyone's average on the last day: (70 + 55 + 90) / 3.
        assertEquals(71f, chart.getData().getDataSets().get(1).getEntries().get(4).getY(), 0f);
    }

    @Test
    public void othersProfileShowsTheirPostsAndNoKarmaTab() {
        // Another user's profile has a single page and no karma tab. Its title arrives from the
        // server, hence the wait.
        ProfileActivity activity = open(102);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        TestServer.waitFor(() -> "Vikram Shetty".equals(String.valueOf(((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle())));
        RecyclerView posts = activity.findViewById(R.id.recycleView);
        TestServer.waitFor(() -> posts.getAdapter() != null && QuestionsSupport.row(posts, 1) != null);
        assertEquals("Why does deleting from a singly linked list need the previous node?",
                ((TextView) QuestionsSupport.row(posts, 0).findViewById(R.id.QuestionTitle)).getText().toString());
        assertEquals("Is recursion slower than a loop?", ((TextView) QuestionsSupport.row(posts, 1).findViewById(R.id.QuestionTitle)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The change and remove photo items must be hidden for a profile that is not the user's
        // own.
        assertFalse(toolbar.getMenu().findItem(R.id.action_change_pic).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_remove_pic).isVisible());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changedPhotoIsShownWhenTheProfileIsOpenedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        // Registers a handler for the image-capture intent, so the capture intent resolves to an
        // activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ProfileActivity activity = openOwnProfile();

        shadowOf(activity).clickMenuItem(R.id.action_change_pic);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The capture result is returned with no data. The screen then starts the crop screen,
        // whose intent carries the output URI used below.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop screen writes the cropped picture to the file it was given.
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        // One upload row on the server means the picture was sent. The user's pic path then has
        // the form shown for user 101.
        TestServer.waitFor(() -> server.data().table("profilePics").size() == 1);
        String url = server.data().row("users", "userId", 101).get("pic").getAsString();
        assertEquals("/download1/images/users/101_1.jpg", url);
        // The local profile is updated asynchronously, so this polls until its pic matches the
        // server's path.
        TestServer.waitFor(() -> {
            DBAdapter db = new DBAdapter();
            db.createDb();
            String pic = db.getUserProfile().getPic();
            db.closeDb();
            return url.equals(pic);
        });

        activity.finish();
        ImageView shown = openOwnProfile().findViewById(R.id.coverpic);
        // Not the default drawable nor the server's grey placeholder: the red square sent.
        TestServer.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 64);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(64, bitmap.getHeight());
        int middle = bitmap.getPixel(32, 32);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60 && Color.blue(middle) < 60);
    }

    @Test
    public void removePhotoAfterConfirming() {
        ProfileActivity activity = open(101);
        shadowOf(activity).clickMenuItem(R.id.action_remove_pic);
        // The confirmation dialog is the latest dialog shown. Pressing its positive button sends
        // the removal.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> "Profile picture removed successfully".equals(TestServer.snackbarText(activity)));
        // After removal both the server and the local profile point at the default image path.
        assertEquals("/download1/images/users/default.png", server.data().row("users", "userId", 101).get("pic").getAsString());
        DBAdapter db = new DBAdapter();
        db.createDb();
        assertEquals("/download1/images/users/default.png", db.getUserProfile().getPic());
        db.closeDb();
    }
}
