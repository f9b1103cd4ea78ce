/*
 * Holds one node of the forum tree, linked to its parent by the server's parent id.
 */
package app.core.data.forum;

/**
 * A forum or category of the forum tree. Top-level forums have parentId "-1".
 */
public class Forum {
    public String id;
    public String name;
    public String description;
    public String parentId;
    public String logoUrl;
    public boolean isCategory;
    public boolean hasNewPost;
}
