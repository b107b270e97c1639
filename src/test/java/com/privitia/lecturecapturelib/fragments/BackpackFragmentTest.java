/*
 * Robolectric tests of the backpack, driven through GlobalBackpackActivity and, in the last test,
 * through the backpack tab of VideoActivity. Before each test the test server starts and student1
 * is logged in. The tests compare what the list shows (shown, card) with rows in the server's
 * "backpack" table (stored), and they wait on both because loading and saving happen
 * asynchronously. An upload is completed by running the UploadService the app started. A download
 * is completed by doing the download manager's job by hand: fetching the file, marking the request
 * successful and sending the completion broadcast.
 */
package com.privitia.lecturecapturelib.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.GlobalBackpackActivity;
import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.download.DMBroadcastReceiver;
import com.privitia.lecturecapturelib.models.DownloadInfo;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadService;

import stubserver.StubServer;

/** The backpack (here the user's global one): its list, references, documents, downloads, deletes. */
@RunWith(RobolectricTestRunner.class)
public class BackpackFragmentTest {
    /**
     * This is a new server for each test; it holds the backpack and session data the assertions
     * read.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        // Logging in here means every activity a test opens already has student1's session.
        TestServer.logIn(server, "student1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private GlobalBackpackActivity openBackpack() {
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its views exist when the tests look them up.
        return Robolectric.buildActivity(GlobalBackpackActivity.class).setup().get();
    }

    /** The descriptions the list shows. */
    private static List<String> shown(GlobalBackpackActivity activity) {
        // The list is measured and laid out at 1000 by 4000 pixels so that RecyclerView creates
        // child views for its items. Without this layout pass getChildCount would stay 0. Only
        // attached children are read, so items below that height are not returned.
        RecyclerView list = activity.findViewById(R.id.recycleView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> descriptions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            descriptions.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return descriptions;
    }

    /**
     * Searches only the list's current children, so it relies on an earlier layout such as the one
     * shown performs. It returns the card_view inside the matching row, not the row itself, and
     * throws AssertionError when no title matches.
     */
    private static View card(GlobalBackpackActivity activity, String description) {
        RecyclerView list = activity.findViewById(R.id.recycleView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.title)).getText().toString().equals(description)) {
                return card.findViewById(R.id.card_view);
            }
        }
        throw new AssertionError("No card " + description);
    }

    /**
     * Keeps only rows with subjectId 0, which are global items, in table order, so the result can
     * be compared element by element with shown.
     */
    private List<String> stored() {
        List<String> descriptions = new ArrayList<>();
        for (JsonElement row : server.data().table("backpack")) {
            if (row.getAsJsonObject().get("subjectId").getAsInt() == 0) {
                descriptions.add(row.getAsJsonObject().get("description").getAsString());
            }
        }
        return descriptions;
    }

    @Test
    public void listsTheStubsItems() {
        GlobalBackpackActivity activity = openBackpack();
        TestServer.waitFor(() -> shown(activity).contains("My exam plan"));
        // assertEquals on two lists checks their order as well as their contents.
        assertEquals(stored(), shown(activity));
    }

    @Test
    public void addsAReferenceAndRefusesOneWithoutDescription() {
        GlobalBackpackActivity activity = openBackpack();
        TestServer.waitFor(() -> !shown(activity).isEmpty());
        // add_btn reveals the choice of item kinds, and add_reference_btn then opens the reference
        // dialog.
        activity.findViewById(R.id.add_btn).performClick();
        activity.findViewById(R.id.add_reference_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText("https://en.wikipedia.org/wiki/Tree_(data_structure)");
        // With a URL but no description, accept is refused: the description field shows the
        // desc_req error and the dialog stays open.
        dialog.findViewById(R.id.accept).performClick();
        assertEquals(activity.getString(R.string.desc_req),
                String.valueOf(((EditText) dialog.findViewById(R.id.description)).getError()));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.description)).setText("Trees explained");
        dialog.findViewById(R.id.accept).performClick();
        TestServer.waitFor(() -> shown(activity).contains("Trees explained"));
        assertTrue(stored().contains("Trees explained"));
    }

    @Test
    public void deletingFromTheContextMenuRemovesTheItem() {
        GlobalBackpackActivity activity = openBackpack();
        TestServer.waitFor(() -> shown(activity).contains("My exam plan"));
        card(activity, "My exam plan").performLongClick();
        // The long click opens the card's context menu, and the test then selects the menu item
        // with id 0. After that the item must disappear from both the list and the table.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(0));
        TestServer.waitFor(() -> !shown(activity).contains("My exam plan"));
        assertFalse(stored().contains("My exam plan"));
    }

    @Test
    public void uploadsAChosenDocumentAndRefusesAnEmptyDescription() throws Exception {
        // Both permissions are granted up front, so the add-document path does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        GlobalBackpackActivity activity = openBackpack();
        TestServer.waitFor(() -> !shown(activity).isEmpty());
        activity.findViewById(R.id.add_btn).performClick();
        activity.findViewById(R.id.add_doc_btn).performClick();
        // The app starts a chooser for a result. The same intent is passed to receiveResult later,
        // so the result is matched to that request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The user picks a file from the file browser.
        File picked = new File(activity.getCacheDir(), "graphs.txt");
        Files.write(picked.toPath(), "BFS and DFS".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.accept).performClick();
        assertEquals(activity.getString(R.string.desc_reqd),
                String.valueOf(((EditText) dialog.findViewById(R.id.description)).getError()));
        // No service has been started, which shows that the empty description stopped the upload
        // before it began.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        ((EditText) dialog.findViewById(R.id.description)).setText("Graph search notes");
        dialog.findViewById(R.id.accept).performClick();
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records the service start but does not run it. The UploadService is
        // therefore built from the recorded intent and given one start command, which performs the
        // upload to the test server.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        TestServer.waitFor(() -> shown(activity).contains("Graph search notes"));

        // If several rows share this description, the last one is kept. Its filePath is then
        // fetched from the server to check the uploaded bytes.
        JsonObject row = null;
        for (JsonElement element : server.data().table("backpack")) {
            if (element.getAsJsonObject().get("description").getAsString().equals("Graph search notes")) {
                row = element.getAsJsonObject();
            }
        }
        try (InputStream in = new URL(server.baseUrl() + row.get("filePath").getAsString()).openStream()) {
            assertEquals("BFS and DFS", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadingAFileMarksItDownloadedAndOpeningHandsItToAViewer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        GlobalBackpackActivity activity = openBackpack();
        TestServer.waitFor(() -> shown(activity).contains("My exam plan"));
        View card = card(activity, "My exam plan");
        ((View) card.getParent()).findViewById(R.id.downloadBtn).performClick();

        // The system's download manager fetches the file and announces it.
        DBAdapter db = new DBAdapter();
        db.createDb();
        DownloadInfo info = db.getDownloadedInfoBySubjectId(0, 0).get(0);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download manager's shadow keeps the enqueued request, whose URI and destination the
        // test uses to perform the download itself.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(info.getDownloadId()));
        File target = new File(request.getDestination().getPath());
        // The destination directory may not exist yet, so it is created before the file is
        // written.
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.write(target.toPath(), in.readAllBytes());
        }
        // The status is set to successful before ACTION_DOWNLOAD_COMPLETE is sent, so any lookup
        // of the download triggered by the broadcast finds it finished.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, info.getDownloadId()));
        // The card is looked up again on each poll because the list can rebind its rows. Once the
        // download is recorded, the row's download button is hidden.
        TestServer.waitFor(() -> card(activity, "My exam plan").getParent() != null
                && ((View) card(activity, "My exam plan").getParent()).findViewById(R.id.downloadBtn).getVisibility() == View.GONE);
        assertTrue(db.getDownloadedInfo(info.getDownloadId()).isDownloaded());
        Intent downloaded = null;
        // The last backpack-downloaded broadcast is kept so that its "id" extra can be checked.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (DMBroadcastReceiver.BACKPACK_DOWNLOADED_BROADCAST.equals(broadcast.getAction())) {
                downloaded = broadcast;
            }
        }
        assertEquals(4, downloaded.getIntExtra("id", 0));

        card(activity, "My exam plan").performClick();
        // Tapping a downloaded item starts a chooser that wraps an ACTION_VIEW intent. Reading the
        // file at its data path shows that the viewer gets the downloaded local copy.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("Week 1: lists. Week 2: trees",
                new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void lectureBackpackAddsAReferenceToTheLecture() {
        // VideoActivity is opened directly with a video id and a start position, without going
        // through Home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("video_id", 1001L).putExtra("current_pos", 90);
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ViewPager pager = player.findViewById(R.id.viewpager);
        TestServer.waitFor(() -> pager.getAdapter() != null);
        BackpackFragment backpack = null;
        // Each page is selected in turn until a BackpackFragment with a created view turns up,
        // because the pager creates fragments only for pages around the selected one.
        for (int i = 0; backpack == null && i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            // A wait on an always-true condition gives pending work a turn before the fragment
            // manager is read.
            TestServer.waitFor(() -> true);
            for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BackpackFragment && fragment.getView() != null) {
                    backpack = (BackpackFragment) fragment;
                }
            }
        }
        backpack.getView().findViewById(R.id.add_btn).performClick();
        backpack.getView().findViewById(R.id.add_reference_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText("https://visualgo.net/en/bst");
        ((EditText) dialog.findViewById(R.id.description)).setText("BST visualisation");
        dialog.findViewById(R.id.accept).performClick();

        RecyclerView list = backpack.getView().findViewById(R.id.recycleView);
        // The lecture's own item (from its details) and the new reference.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The new reference is read back as row id 5. Unlike global items, which have subjectId 0,
        // it carries the lecture's videoId 1001 and subjectId 1.
        JsonObject row = server.data().row("backpack", "id", 5);
        assertEquals("BST visualisation", row.get("description").getAsString());
        assertEquals(1001, row.get("videoId").getAsLong());
        assertEquals(1, row.get("subjectId").getAsInt());
    }
}
