/*
 * Holds boxed counts, so a statistic the server left out stays null rather than reading as zero.
 */
package app.core.model.forum;

/**
 * Board statistics as the forum server counts them. A null field is one the server did not send.
 */
public class ForumStats {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
