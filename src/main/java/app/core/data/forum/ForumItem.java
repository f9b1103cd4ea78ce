/*
 * Extends a topic into a list row that can also stand for a forum; the type field tells the two
 * apart.
 */
package app.core.data.forum;

/**
 * One row of a topic list: a forum row (type Forum, with the forum fields) or a topic row.
 */
public class ForumItem extends Topic {

    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
}
