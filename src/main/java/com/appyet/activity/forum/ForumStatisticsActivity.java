/*
 * Supplies a fresh StatisticsFragment each time createFragment is called.
 */
package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.account.StatisticsFragment;

/** The forum's statistics. */
public class ForumStatisticsActivity extends ForumFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new StatisticsFragment();
    }
}
