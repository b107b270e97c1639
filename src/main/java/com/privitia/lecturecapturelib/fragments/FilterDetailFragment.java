/*
 * An empty Fragment subclass with no layout, state or behaviour of its own.
 */
package com.privitia.lecturecapturelib.fragments;

import androidx.fragment.app.Fragment;

public class FilterDetailFragment extends Fragment {
}
