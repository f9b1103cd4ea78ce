/*
 * Holds the fields ForumService reads from a member struct of the server.
 */
package app.core.data.forum;

/**
 * A member of the forum; also the signed-in user of an account.
 */
public class ForumMember {
    public String userId;
    public String userName;
    public String avatarUrl;
    public int postCount;
}
