/*
 * Builds the settings screen from fragment_setting and wires its two taps. Change password only
 * opens ChangePasswordActivity. Sign out works on the device alone, and its local state is cleared
 * before the listener runs, so the listener already sees a signed-out app.
 */
package net.zalranor.mahoor.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zalranor.mahoor.Activities.ChangePasswordActivity;
import net.zalranor.mahoor.Models.User;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.Config;

/**
 * Settings: change the password, or sign out, which forgets the saved user and its token and
 * tells the listener.
 */
public class SettingFragment extends AppFragment {

    /**
     * The host implements this, through setEventListener, to update its own screen after sign out.
     */
    public interface EventListener {
        void SignOut();
    }

    private EventListener eventListener;

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        view.findViewById(R.id.changePasswordTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
            }
        });

        view.findViewById(R.id.signOutTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every saved User row, not only the active one, so User.count is 0
                // afterwards.
                User.deleteAll(User.class);
                // Set to empty rather than null, so checks for a signed-in user must treat both as
                // signed out.
                Config.token = "";

                // With no listener set, the user is still signed out on the device; only the host
                // is not told.
                if (eventListener != null) {
                    eventListener.SignOut();
                }
            }
        });

        return view;
    }
}
