/*
 * Base fragment that, on creation, takes the shared analytics Tracker from the hosting activity's
 * application, which must be an AppController, and keeps it in mTracker for subclasses.
 */
package net.zalranor.mahoor.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.Tracker;

import net.zalranor.mahoor.Utilities.AppController;

public class AppFragment extends Fragment {

    public Tracker mTracker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppController application = (AppController) getActivity().getApplication();

        mTracker = application.getDefaultTracker();
    }
}
