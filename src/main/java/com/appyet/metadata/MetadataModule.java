/*
 * Plain Gson target for one module entry; each public field takes the JSON key of the same name,
 * and a missing key leaves its default.
 */
package com.appyet.metadata;

/**
 * A module of the configuration. Type is Feed, Media, FeedGroup, FeedQuery or Forum. JsonData
 * holds a FeedGroup's {"feedIds":[...]}; ForumUrl is a Forum's address, a path on the server.
 */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
    public String ForumUrl;
}
