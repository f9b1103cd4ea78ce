/*
 * Base for screens that wrap one forum fragment. A subclass returns it from createFragment, and
 * onCreate merges the intent's extras into its arguments and places it in the activity's content
 * view under FRAGMENT_TAG. A topic chosen in it goes to MainActivity.openTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import app.core.common.Constants.DisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * Hosts one forum fragment, whose arguments are the intent's extras. A topic chosen in it opens
 * its web address, as in MainActivity; Up closes the screen.
 */
public abstract class ForumFragmentActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    public static final String FRAGMENT_TAG = "ForumFragment";

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            // Arguments set by createFragment are kept, and the extras are added on top. An extra
            // with the same key wins, so an ARG_DISPLAY_MODE extra would replace the mode set by
            // createTopicFragment.
            Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
            if (getIntent().getExtras() != null) {
                args.putAll(getIntent().getExtras());
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }

    /** A topic list in the given mode; the extras add the rest of its arguments. */
    protected Fragment createTopicFragment(DisplayMode mode) {
        Fragment fragment = new ForumTopicFragment();
        Bundle args = new Bundle();
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
