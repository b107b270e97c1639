/*
 * Fetches and shows one lecture's recorded chat. newInstance stores ttid and userId in the
 * arguments, onCreate reads them back, and onCreateView looks up the container, list and
 * empty-state views. onActivityCreated attaches a RecordedChatAdapter and requests the chat for
 * ttid through NetworkUtils. When the reply comes, the handler either fills the adapter or
 * switches to the empty view, and a failed request shows a snackbar inside frameLayout instead.
 * Each run of onActivityCreated makes a new request.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.RecordedChatAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import org.json.JSONArray;

/**
 * Shows the chat recorded during a live lecture. Messages of the current user are shown as
 * outgoing cards, everyone else's as incoming ones.
 */
public class RecordedChatFragment extends Fragment {
    private static final String TAG = "RecordedChatFragment";
    private static final String ARG_TTID = "ttid";
    private static final String ARG_USER_ID = "userId";

    /**
     * Both stay 0 when the fragment has no arguments, and the chat request is then made for ttid
     * 0.
     */
    private int ttid;
    private int userId;
    /**
     * frameLayout is used here only as the anchor view for the error snackbar.
     */
    FrameLayout frameLayout;
    RecyclerView recyclerView;
    PrivitiaTextView emptyView;
    RecordedChatAdapter adapter;

    public RecordedChatFragment() {
    }

    public static RecordedChatFragment newInstance(int ttid, int userId) {
        RecordedChatFragment fragment = new RecordedChatFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TTID, ttid);
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ttid = getArguments().getInt(ARG_TTID);
            userId = getArguments().getInt(ARG_USER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recorded_chat, container, false);
        frameLayout = view.findViewById(R.id.frameLayout);
        recyclerView = view.findViewById(R.id.recycleView);
        emptyView = view.findViewById(R.id.empty_view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new RecordedChatAdapter();
        // The user id must be known before any row binds, because it decides each row's card.
        adapter.setUserId(userId);
        recyclerView.setAdapter(adapter);

        // The request is asynchronous, so the list shows nothing until the reply arrives. The
        // adapter is attached before the request so the RecyclerView has one to lay out in the
        // meantime.
        NetworkUtils.getInstance().getChat(ttid, new JsonArrayResponseHandler() {
            @Override
            public void onResponse(JSONArray response) {
                // For example, a reply of [] hides the list and never hands the adapter a list. A
                // reply holding three messages makes the list visible and rebinds every row
                // through notifyDataSetChanged.
                if (response.length() > 0) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.setList(response);
                    adapter.notifyDataSetChanged();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // ErrorUtils turns the Volley error into the message text. The list and the empty
                // view keep whatever visibility they had before.
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), frameLayout, false);
            }
        });
    }
}
