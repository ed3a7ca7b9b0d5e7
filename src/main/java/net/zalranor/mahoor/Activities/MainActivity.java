/*
 * Main screen that switches pages through a bottom navigation bar. onCreate adds a LinearLayout
 * with the id linearFragmentContainer into the FrameLayout, puts a HomeFragment there on first
 * creation, and attaches the navigation listener. Each menu tap goes through selectFrag to
 * replaceFragment, which sets the title and swaps the fragment in that layout. onResume looks up
 * the stored user: if one exists, it hides the sign-in bar and copies its token into Config.token.
 * A sign-out from the settings fragment shows the bar again.
 */
package net.zalranor.mahoor.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.zalranor.mahoor.Fragments.AppFragment;
import net.zalranor.mahoor.Fragments.CategoryFragment;
import net.zalranor.mahoor.Fragments.HomeFragment;
import net.zalranor.mahoor.Fragments.PurchasedFragment;
import net.zalranor.mahoor.Fragments.SettingFragment;
import net.zalranor.mahoor.Models.User;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.Tools;

public class MainActivity extends AppActivity
{
    Activity activity;

    FrameLayout fragmentContainer;
    TextView pageTitleTextView;
    ImageView searchImageView;
    View signInLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppController.currentActivity = this;

        // finish() only schedules the close, so the rest of onCreate still runs before the
        // activity goes away.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        activity = this;

        searchImageView = findViewById(R.id.searchImageView);
        searchImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                startActivity(intent);
            }
        });


        pageTitleTextView = findViewById(R.id.pageTitleTextView);
        pageTitleTextView.setText(getResources().getString(R.string.title_home));

        // This layout is created in code and given a fixed id so that both add() here and
        // replace() in replaceFragment can target it. After recreation, the fragment manager
        // reattaches its fragment to the new layout with the same id.
        LinearLayout fragContainer = new LinearLayout(getApplicationContext());
        fragContainer.setId(R.id.linearFragmentContainer);

        fragmentContainer = findViewById(R.id.fragmentContainer);
        fragmentContainer.addView(fragContainer);

        // A recreated screen gets its fragment back from the saved state, and the title with it
        if (savedInstanceState == null)
        {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Fragment fragment = new HomeFragment();
            fragmentTransaction.add(fragContainer.getId(), fragment, "fragment");
            fragmentTransaction.commit();
        }

        BottomNavigationView navigation = findViewById(R.id.navigation);
        // The home item is selected before the listener is attached, so this call does not run
        // selectFrag and does not stack a second HomeFragment on the one just added.
        navigation.setSelectedItemId(R.id.navigation_home);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item)
        {
            return selectFrag(item);
        }
    };

    /**
     * Asks for contacts, storage, SMS and camera access with request code 1, but only when
     * Tools.hasPermissions reports that the set is not granted.
     */
    private void requestForPermissions()
    {
        String [] permissions =
                {
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.CAMERA
                };

        if(!Tools.hasPermissions(getApplicationContext(), permissions))
        {
            ActivityCompat.requestPermissions( activity, permissions, 1);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The sign-in bar is looked up here rather than in onCreate, so the sign-out callback in
        // selectFrag depends on onResume having run first.
        signInLinearLayout = findViewById(R.id.loginLinearLayout);
        signInLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }
        });

        // The query returns at most one row because of LIMIT 1, so the loop below sets
        // Config.token at most once. With no stored user, the bar is shown and Config.token is
        // left as it was.
        List<User> user = User.findWithQuery(User.class, "SELECT * FROM USER LIMIT 1");

        if (user.size() != 0)
        {
            signInLinearLayout.setVisibility(View.GONE);

            for (User u: user)
            {
                Config.token = u.getToken();
            }
        }
        else
        {
            signInLinearLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns true after a swap so BottomNavigationView marks the tapped item. Any exception is
     * printed and false is returned, which leaves the previous item selected.
     */
    private Boolean selectFrag(MenuItem item)
    {
        try
        {
            AppFragment fr;
            String title = "";

            switch (item.getItemId())
            {
                case R.id.navigation_categories:
                    fr = new CategoryFragment();
                    title = getResources().getString(R.string.title_categories);
                    break;

                case R.id.navigation_purchased:
                    fr = new PurchasedFragment();
                    title = getResources().getString(R.string.title_purchased);
                    break;

                case R.id.navigation_notifications:
                    fr = new SettingFragment();
                    title = getResources().getString(R.string.title_settings);

                    ((SettingFragment) fr).setEventListener(new SettingFragment.EventListener()
                    {
                        @Override
                        public void SignOut()
                        {
                            signInLinearLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    break;

                // Covers the home item and any other menu id, so an unknown id still lands on
                // HomeFragment.
                default:
                    fr = new HomeFragment();
                    title = getResources().getString(R.string.title_home);
                    break;
            }

            replaceFragment(fr, title);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The title is set before the transaction is committed. commit() runs asynchronously, so the
     * new fragment appears on a later pass of the main thread.
     */
    private void replaceFragment(android.app.Fragment fragment, String title)
    {
        pageTitleTextView.setText(title);

        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.linearFragmentContainer, fragment);
        transaction.commit();
    }
}
