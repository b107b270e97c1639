package com.privitia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.EditTagsActivity;
import com.privitia.lecturecapturelib.activities.PostActivity;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.UserProfile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** Steps the Questions tests share: the stored own profile, asking, popup menus, pull to refresh, list rows. */
public final class QuestionsSupport {

    private QuestionsSupport() {
    }

    /** Stores the user's profile row in the app's database, as HomeActivity does at start. */
    public static void storeProfile(StubServer server, int userId) {
        UserProfile profile = new Gson().fromJson(server.data().row("users", "userId", userId), UserProfile.class);
        DBAdapter db = new DBAdapter();
        db.createDb();
        db.saveUserProfile(profile);
        db.closeDb();
    }

    /**
     * Asks the question in the PostActivity the activity started last, as the user types and posts
     * it, and hands its result back to the activity.
     */
    public static void ask(Activity activity, String question) {
        ShadowActivity.IntentForResult post = shadowOf(activity).getNextStartedActivityForResult();
        PostActivity form = Robolectric.buildActivity(PostActivity.class, post.intent).setup().get();
        ((EditText) form.findViewById(R.id.editText)).setText(question);
        shadowOf(form).clickMenuItem(R.id.action_post);
        TestServer.waitFor(form::isFinishing);
        shadowOf(activity).receiveResult(post.intent, shadowOf(form).getResultCode(), null);
    }

    /**
     * In the EditTagsActivity the activity started last, tags the one topic that the search finds,
     * saves, and hands the result back to the activity.
     */
    public static void tagTopic(Activity activity, String search) {
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        EditTagsActivity tags = Robolectric.buildActivity(EditTagsActivity.class, edit.intent).setup().get();
        Menu menu = ((Toolbar) tags.findViewById(R.id.tool_bar)).getMenu();
        TestServer.waitFor(() -> menu.findItem(R.id.action_search) != null);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(search, false);
        RecyclerView found = tags.findViewById(R.id.topicRecycleView);
        // The list shows the tagged topics until the search answers.
        TestServer.waitFor(() -> found.getAdapter().getItemCount() == 1
                && ((TextView) row(found, 0).findViewById(R.id.topic)).getText().toString().contains(search));
        row(found, 0).performClick();
        shadowOf(tags).clickMenuItem(R.id.action_save);
        shadowOf(activity).receiveResult(edit.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
    }

    /** Taps the item at index of the popup menu shown last (androidx PopupMenu lists it in a popup window). */
    public static void clickPopupItem(int index) {
        TestServer.waitFor(() -> true);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(window.getContentView());
        items.performItemClick(null, index, items.getAdapter().getItemId(index));
    }

    /** The user pulls the list down. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The row at position once the list is laid out, or null. */
    public static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
