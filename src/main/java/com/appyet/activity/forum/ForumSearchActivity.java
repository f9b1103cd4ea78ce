/*
 * Supplies the shared topic list fragment in Search display mode as this screen's content.
 */
package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.core.common.Constants.DisplayMode;

/** The topics matching ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends ForumFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return createTopicFragment(DisplayMode.Search);
    }
}
