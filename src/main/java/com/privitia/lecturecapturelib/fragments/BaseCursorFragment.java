package com.privitia.lecturecapturelib.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.privitia.lecturecapturelib.db.DBAdapter;

/**
 * Base of the fragments that list database rows through a framework cursor loader. Subclasses
 * set cursorLoaderID in onActivityCreated and create the loader in onCreateLoader; the loader
 * itself hands its cursor to the fragment (ICursorCallback.onCursorReceive in deliverResult), so
 * onLoadFinished has nothing left to do.
 */
public abstract class BaseCursorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    protected DBAdapter dbAdapter;
    protected int cursorLoaderID;

    /**
     * The adapter is opened here because subclasses and their loaders use it from
     * onActivityCreated on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbAdapter = new DBAdapter();
        dbAdapter.createDb();
    }

    /**
     * Loads what the database already holds each time the fragment starts; cursorLoaderID has
     * been set by then.
     */
    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    /**
     * The loader manager is the activity's, so the loader is restarted rather than reused: a
     * loader left under the same id by another fragment instance would deliver to that instance.
     */
    public void refresh() {
        getActivity().getLoaderManager().restartLoader(cursorLoaderID, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroy() {
        dbAdapter.closeDb();
        super.onDestroy();
    }
}
