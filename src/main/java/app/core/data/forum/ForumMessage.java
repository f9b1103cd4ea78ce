package app.core.data.forum;

import java.util.Date;

/**
 * A private message, or one message of a conversation.
 */
public class ForumMessage {
    public String id;
    public String authorName;
    public String title;
    public String content;
    public Date date;
}
