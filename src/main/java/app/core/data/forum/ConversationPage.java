/*
 * Wraps the conversations of one page in a list that starts empty.
 */
package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the signed-in user's conversations.
 */
public class ConversationPage {
    public List<ForumConversation> conversations = new ArrayList<>();
}
