/*
 * Flags read by Gson; a key missing from the file leaves its flag false.
 */
package com.appyet.metadata;

/** What the configuration allows the user to do. */
public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
}
