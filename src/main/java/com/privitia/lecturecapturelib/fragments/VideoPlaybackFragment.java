/*
 * Declares an empty fragment that adds nothing to Fragment.
 */
package com.privitia.lecturecapturelib.fragments;

import androidx.fragment.app.Fragment;

public class VideoPlaybackFragment extends Fragment {
}
