/*
 * Holds one conversation row built by ForumService.getConversations, keeping the participants'
 * structs exactly as the server sent them.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.Map;

/**
 * A private conversation. authorDetails maps each participant's name to the XML-RPC struct the
 * server sent for it: "username" (byte[]) and "icon_url" (String).
 */
public class ForumConversation {
    public String id;
    public String title;
    public String authorName;
    public Map<String, Object> authorDetails;
    public Date date;
}
