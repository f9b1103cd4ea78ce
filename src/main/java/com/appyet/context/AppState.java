/*
 * Holds one conversation and one item; each new selection replaces the previous one.
 */
package com.appyet.context;

import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;

/** The selection one screen hands to the next. */
public class AppState {
    public ForumConversation selectedConversation;
    public ForumItem selectedItem;
}
