/*
 * Supplies the shared topic list fragment in StartedBy display mode as this screen's content.
 */
package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.core.common.Constants.DisplayMode;

/** The topics started by the user of ARG_USER_NAME and ARG_USER_ID. */
public class ForumProfileActivity extends ForumFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return createTopicFragment(DisplayMode.StartedBy);
    }
}
