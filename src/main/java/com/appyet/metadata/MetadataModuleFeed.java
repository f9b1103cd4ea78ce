/*
 * Gson target for one configured feed; ModuleId links it to a module's Id.
 */
package com.appyet.metadata;

/** A feed of a module. Link is a path on the server, resolved by Settings.resolveUrl. */
public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
