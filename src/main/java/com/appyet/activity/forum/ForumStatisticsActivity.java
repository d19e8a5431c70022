/*
 * Shows a StatisticsFragment in this screen's frame and hands it the launching intent's extras as
 * its arguments.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.actson.mobile.R;

import app.core.storage.ThemeHelper;
import app.forum.account.StatisticsFragment;

/** Hosts StatisticsFragment for the module id it is given. */
public class ForumStatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views inflated afterwards use it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_statistics_activity);
        // Only on a first start; after recreation the fragment manager restores the fragment
        // already in the frame.
        if (savedInstanceState == null) {
            StatisticsFragment fragment = new StatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_statistics_frame, fragment).commit();
        }
    }
}
