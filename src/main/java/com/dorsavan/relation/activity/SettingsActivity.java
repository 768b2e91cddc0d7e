/*
 * Shows SettingsFragment below a toolbar whose up button finishes the activity.
 */
package com.dorsavan.relation.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dorsavan.relation.R;
import com.dorsavan.relation.fragment.SettingsFragment;

/**
 * Hosts SettingsFragment, a framework PreferenceFragment, so it goes through getFragmentManager().
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setupToolbar();

        // A recreated activity gets the fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            // replace rather than add, so the container never holds more than this one fragment.
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // The up button is handled above by finishing; every other item goes on to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the layout's Toolbar in the action bar slot and shows the back image as the up button,
     * handled in onOptionsItemSelected.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
