/*
 * Holds the fields of one topic row. ForumService sets isSticky and isAnnouncement from the
 * server's type text and copies authorName into authorUserName. It leaves isDeleted, isApproved
 * and the can flags at false.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A topic as a topic list of the forum server returns it.
 */
public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean hasNewPost;
    public boolean isSubscribed;
    public boolean isApproved;
    public boolean canStick;
    public boolean canDelete;
    public boolean canClose;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
    public boolean canBan;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public String shortContent;
    public String avatarUrl;
    public Date lastPostDate;
    public Date postDate;
}
