/*
 * Lists forum messages loaded through forumManager for the module in the intent. These are a
 * conversation's messages when the intent carries ARG_CONVERSATION_ID, and the module's messages
 * otherwise.
 */
package com.appyet.activity.forum;

import android.widget.TextView;

import app.core.data.forum.ForumMessage;
import app.core.service.ForumService.LoadResult;

import java.util.List;

/** The user's private messages, or the messages of conversation ARG_CONVERSATION_ID. */
public class ForumMessageActivity extends ForumListActivity<ForumMessage> {
    public static final String ARG_CONVERSATION_ID = "ARG_CONVERSATION_ID";

    @Override
    protected LoadResult<List<ForumMessage>> load() {
        String conversationId = getIntent().getStringExtra(ARG_CONVERSATION_ID);
        if (conversationId != null) {
            return appContext.forumManager.getConversationMessages(moduleId, conversationId);
        }
        return appContext.forumManager.getMessages(moduleId);
    }

    @Override
    protected void bind(ForumMessage message, TextView line1, TextView line2) {
        // With authorName "mod" and title "Hello" the first line reads "mod: Hello"; with a null
        // title it is just "mod".
        line1.setText(message.title == null ? message.authorName : message.authorName + ": " + message.title);
        line2.setText(message.content);
    }
}
