/*
 * Lists forum members in the shared two-line list screen. load fetches the module's members
 * through the forum service, and bind fills each row with the user name on the first line and the
 * formatted post count on the second.
 */
package com.appyet.activity.forum;

import android.widget.TextView;

import com.rugby.league.news.R;

import app.core.data.forum.ForumMember;
import app.core.service.ForumService.LoadResult;

import java.util.List;

/** The forum's members with their post counts. */
public class ForumPeopleActivity extends ForumListActivity<ForumMember> {
    @Override
    protected LoadResult<List<ForumMember>> load() {
        return appContext.forumManager.getMembers(moduleId);
    }

    @Override
    protected void bind(ForumMember member, TextView line1, TextView line2) {
        line1.setText(member.userName);
        line2.setText(getString(R.string.forum_post_count, member.postCount));
    }
}
