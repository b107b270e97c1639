/*
 * Shows one video's notes and bookmarks as a single list, with a main floating button that toggles
 * two smaller buttons for adding a note or a bookmark. The lists, click listener and video id are
 * passed in through newInstance setters, and onActivityCreated draws the first list from them.
 * Both add flows open LectureActionsDialog with start and end positions taken from VideoActivity,
 * and they pause and later resume its playback. When a submit succeeds, getVideoDetails fetches
 * the video again and refresh rebuilds the adapter from the new lists. refresh uses recyclerView,
 * so it can only run after onActivityCreated has found the view.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.adapters.NotepadAdapter;
import com.privitia.lecturecapturelib.enums.LectureActionType;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.models.Notepad;
import com.privitia.lecturecapturelib.models.VideoParams;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotepadFragment extends Fragment {

    /**
     * Spacing passed to VerticalSpaceItemDecoration, which adds it between rows of the list.
     */
    private static final int VERTICAL_ITEM_SPACE = 10;
    /**
     * Starts as the list given to newInstance and is replaced by the server's list in
     * getVideoDetails. Either list may be null, because refresh skips a null list.
     */
    private ArrayList<Notepad> bookmarkArrayList;
    private ArrayList<Notepad> noteArrayList;
    /**
     * Handed to every NotepadAdapter that refresh builds, so it survives each rebuild.
     */
    private NotepadAdapter.OnItemClickListener itemClickListener;
    NotepadAdapter adapter;
    FloatingActionButton actionButton,addBookmarkButton,addNotesButton;
    RecyclerView recyclerView;
    CoordinatorLayout coordinatorLayout;
    /**
     * True while the two small add buttons are shown. Every path that hides them sets it back to
     * false, so the next tap on the main button opens them again.
     */
    boolean isOpen=false;
    /**
     * Sent to LectureActionsDialog and getVideoInfo. It is overwritten with the vid from each
     * server response.
     */
    private long videoId;

    public NotepadFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the values through the setters on the new instance. No arguments Bundle is used.
     */
    public static NotepadFragment newInstance(ArrayList<Notepad> bookmarks, ArrayList<Notepad> notes,
                                              NotepadAdapter.OnItemClickListener itemClickListener, long videoId) {
        NotepadFragment fragment = new NotepadFragment();
        fragment.setBookmarkArrayList(bookmarks);
        fragment.setNoteArrayList(notes);
        fragment.setItemClickListener(itemClickListener);
        fragment.setVideoId(videoId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notepad, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view inflated in onCreateView exists at this point, so getView() can be used to look
        // up the children.
        recyclerView = (RecyclerView)getView().findViewById(R.id.notepadRecycleView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));



        actionButton = (FloatingActionButton)getView().findViewById(R.id.add_btn);
        addNotesButton = (FloatingActionButton)getView().findViewById(R.id.add_notes_btn);
        addBookmarkButton = (FloatingActionButton)getView().findViewById(R.id.add_bookmark_btn);
        coordinatorLayout = (CoordinatorLayout)getView().findViewById(R.id.cordinatorLayout);
        // Toggles the menu. Opening shows both small buttons and switches the icon to a clear
        // sign, and closing does the reverse.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!isOpen) {
                    actionButton.setImageResource(R.drawable.ic_clear_white_24dp);
                    addNotesButton.show();
                    addBookmarkButton.show();
                    isOpen = true;
                }
                else {

                    actionButton.setImageResource(R.drawable.ic_add_18dp);
                    addNotesButton.hide();
                    addBookmarkButton.hide();
                    isOpen = false;
                }

            }
        });
        addBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The start is taken at the tap while the video keeps playing, and the end is
                // taken when the snackbar action is tapped. For example, a tap at 12000 and a stop
                // at 30000 give the dialog 12000 and 30000.
                final int startposInmillis = ((VideoActivity)getActivity()).getVideoCurrentPosition();
                // LENGTH_INDEFINITE keeps the snackbar up until the user taps its action.
                final Snackbar snackbar = Snackbar.make(coordinatorLayout,getString(R.string.recording),Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(R.string.stop_recording), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((VideoActivity)getActivity()).pause();
                        // Playback is paused first, so the end position read on the next line no
                        // longer moves while the dialog is open.
                        snackbar.dismiss();

                        LectureActionsDialog.newInstance(LectureActionType.BOOKMARKS.toString(), videoId, startposInmillis, ((VideoActivity)getActivity()).getVideoCurrentPosition(), new LectureActionsDialog.OnSubmit() {
                            @Override
                            public void onSubmitSuccess(HashMap<String, String> data) {
                                // Reloads both lists from the server rather than using the
                                // returned map, then resumes playback.
                                getVideoDetails();
                                ((VideoActivity)getActivity()).start();
                            }

                            @Override
                            public void onSubmitError(String error) {
                                // Only shows the error; playback stays paused.
                                SnackbarUtils.showSnackbar(error, coordinatorLayout,false);
                            }

                            @Override
                            public void onCancel() {
                                ((VideoActivity)getActivity()).start();
                            }
                        }).show(NotepadFragment.this.getFragmentManager(),"lecture_action_dialog");
                    }
                });
                snackbar.show();
                // Closes the menu as soon as recording starts, resetting isOpen and the icon the
                // same way the main button does.
                addNotesButton.hide();
                addBookmarkButton.hide();
                isOpen = false;
                actionButton.setImageResource(R.drawable.ic_add_18dp);
            }
        });

        addNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addNotesButton.hide();
                addBookmarkButton.hide();

                // A note pauses the video at once, and there is no recording step as there is for
                // a bookmark.
                if(getActivity() !=null ) ((VideoActivity)getActivity()).pause();
                final int startposInmillis = ((VideoActivity)getActivity()).getVideoCurrentPosition();

                isOpen = false;

                actionButton.setImageResource(R.drawable.ic_add_18dp);


                // The note passes its single start position and 0 as the end position.
                LectureActionsDialog.newInstance(LectureActionType.NOTES.toString(),videoId,startposInmillis,0
                        , new LectureActionsDialog.OnSubmit() {
                    @Override
                    public void onSubmitSuccess(HashMap<String, String> data) {
                        getVideoDetails();
                        if(getActivity()!=null) {
                            ((VideoActivity) getActivity()).start();
                        }


                    }

                    @Override
                    public void onSubmitError(String error) {
                        SnackbarUtils.showSnackbar(error, coordinatorLayout,false);
                    }

                    @Override
                    public void onCancel() {
                        ((VideoActivity)getActivity()).start();
                    }
                }).show(NotepadFragment.this.getFragmentManager(),"lecture_action_dialog");

            }
        });

        // First render, drawn from the lists handed to newInstance.
        refresh(noteArrayList,bookmarkArrayList);
    }

    private void getVideoDetails() {
        NetworkUtils.getInstance().getVideoInfo(videoId,new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject data) {
                Type type = new TypeToken<VideoParams>() {}.getType();
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                VideoParams videoParams = gson.fromJson(data.toString(), type);

                // Replaces both fields, so a later setNotepads call redraws these server lists.
                bookmarkArrayList = videoParams.getBookmarks();
                noteArrayList = videoParams.getNotes();

                refresh(noteArrayList,bookmarkArrayList);
                videoId = videoParams.getVid();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Shows the message that ErrorUtils builds from the Volley error. The list stays
                // as it was.
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(volleyError),coordinatorLayout,false);
            }

            @Override
            public void onResponseHeader(Map<String, String> headerFields) {

            }

        });
    }


    /**
     * Merges notes then bookmarks into a new list, with a null list counting as empty, and sorts
     * it in reverse of Notepad's natural ordering. It then sets a brand new adapter, so 2 notes
     * and 1 bookmark give 3 rows in reverse order. The parameters shadow the fields of the same
     * names.
     */
    private void refresh(ArrayList<Notepad> noteArrayList,ArrayList<Notepad> bookmarkArrayList){
        ArrayList<Notepad> notepads = new ArrayList<>();
        if(noteArrayList!=null)notepads.addAll(noteArrayList);
        if(bookmarkArrayList!=null)notepads.addAll(bookmarkArrayList);
        Collections.sort(notepads, Collections.<Notepad>reverseOrder());
        adapter = new NotepadAdapter(notepads,itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Redraws the list from the lists set on it, as refresh() does. If the view is not set up yet,
     * it does nothing.
     */
    public  void setNotepads(){
        if(adapter != null)refresh(noteArrayList,bookmarkArrayList);
    }

    /**
     * The setters only store values. A redraw needs setNotepads, or the first onActivityCreated.
     */
    public void setBookmarkArrayList(ArrayList<Notepad> bookmarkArrayList) {
        this.bookmarkArrayList = bookmarkArrayList;
    }

    public void setNoteArrayList(ArrayList<Notepad> noteArrayList) {
        this.noteArrayList = noteArrayList;
    }

    public void setItemClickListener(NotepadAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }
}
