/*
 * Hosts ForumConversationFragment through ForumFragmentActivity. Choosing a conversation starts
 * ForumMessageActivity with the module id and the conversation id, and that id makes that screen
 * load the conversation's messages instead of the module's messages.
 */
package com.appyet.activity.forum;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.forum.account.ForumConversationFragment;

/**
 * The user's conversations. A chosen conversation's messages open in ForumMessageActivity; the
 * result of the new-conversation screen (request 8) goes on to the fragment.
 */
public class ForumConversationActivity extends ForumFragmentActivity
        implements ForumConversationFragment.ConversationSelectionListener {
    @Override
    protected Fragment createFragment() {
        return new ForumConversationFragment();
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumMessageActivity.class);
        // The cast unboxes the id so it goes in as a long extra, the type ForumListActivity reads
        // with getLongExtra.
        intent.putExtra("ARG_MODULE_ID", (long) moduleId);
        intent.putExtra(ForumMessageActivity.ARG_CONVERSATION_ID, conversationId);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Only results for request 8 are passed on, and only when the fragment exists. It is found
        // by the tag ForumFragmentActivity gave it.
        if (requestCode == 8 && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
