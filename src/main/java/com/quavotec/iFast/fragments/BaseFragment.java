/*
 * Fragment base whose onBackPressed returns false unless a subclass overrides it.
 */
package com.quavotec.iFast.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public boolean onBackPressed() {
        return false;
    }
}
