/*
 * Holds the author, title and content of one message as text.
 */
package app.core.data.forum;

/**
 * A private message, or one message of a conversation.
 */
public class ForumMessage {
    public String authorName;
    public String title;
    public String content;
}
