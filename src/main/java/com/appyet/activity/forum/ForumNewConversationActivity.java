/*
 * A three-field form for recipients, title and body. Its submit calls forumManager.newConversation
 * with the values in that order, and on success the screen finishes with RESULT_FIRST_USER instead
 * of RESULT_OK.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.rugby.league.news.R;

import app.core.service.ForumService.ActionResult;

/** Starts a conversation; RESULT_FIRST_USER makes the conversation list reload. */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the user can submit, so send reports this code on success.
        resultCode = RESULT_FIRST_USER;
        setTitle(R.string.forum_new_conversation);
        // The order of these calls fixes the indices submit uses: 0 recipients, 1 title, 2 body.
        addField(R.string.forum_recipients, InputType.TYPE_CLASS_TEXT);
        addField(R.string.forum_title, InputType.TYPE_CLASS_TEXT);
        addField(R.string.forum_body, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    @Override
    protected ActionResult submit(String[] values) {
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
