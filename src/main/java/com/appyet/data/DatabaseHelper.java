/*
 * Wraps one SQLite file, feeds.db at schema version 1, holding modules, their feeds and feed
 * items. importMetadata seeds modules and feeds once from the app configuration. Fetch results are
 * stored through updateFeed and insertItems, and screens read pages of items through the list
 * methods. Every item list goes through listItems and readItems, which add the soft-delete filter,
 * the hide-read and sort settings, paging, and the parent Feed of each row. moduleWhere chooses a
 * module's items by building a SQL condition plus its bind arguments from the module type.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.json.FeedGroupData;

/** The app's SQLite database: modules, feeds and feed items. Item lists honour the sort and hide-read settings. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * onCreate runs these in order. IsRead, IsStar and IsDeleted default to 0 and IsSubscribed to
     * 1, so imported modules start subscribed. The FeedId index serves the per-feed lookups in
     * insertItems and moduleWhere.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, ETag TEXT, LastModified TEXT)",
            "CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY, FeedId INTEGER NOT NULL, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Thumbnail TEXT, PubDate INTEGER,"
                    + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureCurrentPosition INTEGER, EnclosureDuration INTEGER,"
                    + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE INDEX FeedItemFeed ON FeedItem (FeedId)"};
    /**
     * Indexed by the SortArticleBy setting: 0 newest first, 1 oldest first, 2 title ignoring case.
     * listItems falls back to index 0 for any other value.
     */
    private static final String[] ORDER = {"PubDate DESC", "PubDate ASC", "Title COLLATE NOCASE ASC"};

    /**
     * Gives access to settings and metadata at query time, so sort, hide-read and FeedQuery
     * conditions follow the current values.
     */
    private final ApplicationContext appContext;

    public DatabaseHelper(ApplicationContext appContext) {
        // The database opens on the first getReadableDatabase or getWritableDatabase call, and
        // onCreate builds the schema when the file is new.
        super(appContext, "feeds.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** On first start, stores the configuration's modules and feeds (feed ids from 1 in MetadataModuleFeeds order). */
    public void importMetadata(Metadata metadata) {
        // Seeding is skipped whenever any module row exists, so it runs once per install, and
        // later configuration changes are not merged in.
        SQLiteDatabase db = getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(db, "Module") > 0) {
            return;
        }
        // One transaction makes the seed all-or-nothing: if anything throws, endTransaction
        // without setTransactionSuccessful rolls it all back, and the next start tries again.
        db.beginTransaction();
        try {
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues v = new ContentValues();
                v.put("ModuleId", m.Id);
                v.put("Guid", m.Guid);
                v.put("Name", m.Name);
                v.put("Type", m.Type);
                v.put("Layout", m.Layout);
                v.put("JsonData", m.JsonData);
                db.insert("Module", null, v);
            }
            // No FeedId is given, so on the empty table SQLite assigns rowids 1, 2, 3 in list
            // order, which is how the ids line up with MetadataModuleFeeds.
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                ContentValues v = new ContentValues();
                v.put("ModuleId", f.ModuleId);
                v.put("Guid", f.Guid);
                v.put("Title", f.Title);
                v.put("Link", f.Link);
                db.insert("Feed", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Module> getModules() {
        return readModules(null, null);
    }

    /**
     * Returns null when no row matches, and moduleWhere turns null into a condition that matches
     * nothing.
     */
    public Module getModule(Long moduleId) {
        List<Module> modules = readModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    private List<Module> readModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        // Rows come ordered by ModuleId, and try-with-resources closes the cursor even when
        // reading fails.
        try (Cursor c = getReadableDatabase().query("Module", null, where, args, null, null, "ModuleId")) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.moduleId = c.getLong(c.getColumnIndexOrThrow("ModuleId"));
                m.guid = c.getString(c.getColumnIndexOrThrow("Guid"));
                m.name = c.getString(c.getColumnIndexOrThrow("Name"));
                m.type = c.getString(c.getColumnIndexOrThrow("Type"));
                m.layout = c.getString(c.getColumnIndexOrThrow("Layout"));
                m.jsonData = c.getString(c.getColumnIndexOrThrow("JsonData"));
                m.subscribed = c.getInt(c.getColumnIndexOrThrow("IsSubscribed")) != 0;
                modules.add(m);
            }
        }
        return modules;
    }

    public List<Feed> getFeeds() {
        return readFeeds(null, null);
    }

    /** Feeds of subscribed modules; only those of moduleId when it is not null. */
    public List<Feed> getSyncFeeds(Long moduleId) {
        // The subquery limits results to subscribed modules, so passing the id of an unsubscribed
        // module yields an empty list.
        String where = "ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1)";
        if (moduleId == null) {
            return readFeeds(where, null);
        }
        return readFeeds(where + " AND ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private List<Feed> readFeeds(String where, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("Feed", null, where, args, null, null, "FeedId")) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.feedId = c.getLong(c.getColumnIndexOrThrow("FeedId"));
                f.moduleId = c.getLong(c.getColumnIndexOrThrow("ModuleId"));
                f.guid = c.getString(c.getColumnIndexOrThrow("Guid"));
                f.title = c.getString(c.getColumnIndexOrThrow("Title"));
                f.link = c.getString(c.getColumnIndexOrThrow("Link"));
                f.imageLink = c.getString(c.getColumnIndexOrThrow("ImageLink"));
                f.eTag = c.getString(c.getColumnIndexOrThrow("ETag"));
                f.lastModified = c.getString(c.getColumnIndexOrThrow("LastModified"));
                feeds.add(f);
            }
        }
        return feeds;
    }

    /** Stores what a fetch learnt about a feed: image, ETag and Last-Modified. */
    public void updateFeed(Feed feed) {
        // Only these three columns change; the feed's title, link and module stay as imported.
        ContentValues v = new ContentValues();
        v.put("ImageLink", feed.imageLink);
        v.put("ETag", feed.eTag);
        v.put("LastModified", feed.lastModified);
        getWritableDatabase().update("Feed", v, "FeedId = ?", new String[]{String.valueOf(feed.feedId)});
    }

    /** Inserts the items of a feed that are not stored yet (same guid, else link, else title); returns how many. */
    public int insertItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        String feedId = String.valueOf(feed.feedId);
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // The key column is chosen in order: guid when present, otherwise link, otherwise
                // title. For example, an item with no guid but link L is skipped if this feed
                // already has a row whose Link is L.
                String column = item.guid != null ? "Guid" : item.link != null ? "Link" : "Title";
                String key = item.guid != null ? item.guid : item.link != null ? item.link : item.title;
                // An item with no guid, link or title has no key and is never stored. Lookups are
                // per feed, so the same guid in two feeds is stored twice. Repeats within one
                // batch are also skipped, because the lookup sees rows inserted earlier in the
                // same transaction.
                if (key == null || DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND " + column + " = ?", new String[]{feedId, key}) > 0) {
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put("FeedId", feed.feedId);
                v.put("Guid", item.guid);
                v.put("Title", item.title);
                v.put("Link", item.link);
                v.put("Description", item.description);
                v.put("Thumbnail", item.thumbnail);
                // Dates are stored as epoch milliseconds, so PubDate sorts numerically; readItems
                // turns them back into Date.
                v.put("PubDate", item.pubDate == null ? null : item.pubDate.getTime());
                v.put("EnclosureLink", item.enclosureLink);
                v.put("EnclosureType", item.enclosureType);
                // The caller's item receives its new row id, or -1 when insert reports a failure.
                item.feedItemId = db.insert("FeedItem", null, v);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Items of a module: its feeds' items, a FeedGroup's feeds' items, or what a FeedQuery's query selects. */
    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // An unknown module gives the condition "0", so the page comes back empty instead of
        // failing.
        String where = moduleWhere(getModule(moduleId), args);
        return listItems(where, args, limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        // Covers every feed of a subscribed module. A fresh args list is passed because listItems
        // appends the paging values to it.
        return listItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1))", new ArrayList<>(), limit, offset);
    }

    /** Items whose title holds every word of the term. */
    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // Starts from the always-true condition 1 so each word can be appended with AND. For
        // example, "cup final" gives Title LIKE '%cup%' AND Title LIKE '%final%'. A blank term
        // splits to one empty word whose '%%' matches every non-null title, and a % or _ inside a
        // word acts as a LIKE wildcard.
        StringBuilder where = new StringBuilder("1");
        List<String> args = new ArrayList<>();
        for (String word : term.trim().split("\\s+")) {
            where.append(" AND Title LIKE ?");
            args.add("%" + word + "%");
        }
        return listItems(where.toString(), args, limit, offset);
    }

    /** Items among ids (the downloads) that the given where clause selects. */
    public List<FeedItem> getDownloadItems(String whereSql, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // whereSql is parenthesised so an OR inside it cannot escape the AND with the id list; an
        // empty id list gives "0" and no rows.
        return listItems("(" + whereSql + ") AND " + idsIn("FeedItemId", ids, args), args, limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // A null or empty feedIds list yields no items.
        return listItems(idsIn("FeedId", data.feedIds, args), args, limit, offset);
    }

    /** The stored rows of the given items (null slots and unsaved items skipped), deleted ones included. */
    public List<FeedItem> getLatestItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Null slots, items without an id and negative ids, such as a failed insert's -1, are
            // left out.
            if (item != null && item.feedItemId != null && item.feedItemId >= 0) {
                ids.add(item.feedItemId);
            }
        }
        List<String> args = new ArrayList<>();
        // Reads through readItems directly, skipping listItems, so deleted and read rows come back
        // whatever the settings say, in no set order.
        return readItems("SELECT * FROM FeedItem WHERE " + idsIn("FeedItemId", ids, args), args);
    }

    public int getUnreadCount(long moduleId) {
        List<String> args = new ArrayList<>();
        String where = moduleWhere(getModule(moduleId), args);
        // Counts unread, undeleted items of the module regardless of the hide-read setting; for a
        // FeedQuery module the configured condition is combined here as well.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM FeedItem WHERE (" + where + ") AND IsRead = 0 AND IsDeleted = 0", args.toArray(new String[0]));
    }

    public void setIsStar(Long feedItemId, boolean isStar) {
        updateItem(feedItemId, "IsStar", isStar ? 1 : 0);
    }

    public void setIsRead(FeedItem item, boolean isRead) {
        updateItem(item.feedItemId, "IsRead", isRead ? 1 : 0);
    }

    /**
     * A null position stores NULL, which readItems reads back as null.
     */
    public void setEnclosurePosition(Long feedItemId, Integer position) {
        updateItem(feedItemId, "EnclosureCurrentPosition", position);
    }

    /** Sets the item's IsDeleted to isDeleted: false restores it. */
    public void deleteItem(FeedItem item, boolean isDeleted) {
        updateItem(item.feedItemId, "IsDeleted", isDeleted ? 1 : 0);
    }

    /** Sets IsDeleted of every item; returns how many rows changed. */
    public int deleteItems(List<FeedItem> items, boolean isDeleted) {
        // Items must be non-null here. An empty list yields the condition "0", which updates
        // nothing and returns 0.
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            ids.add(item.feedItemId);
        }
        List<String> args = new ArrayList<>();
        String where = idsIn("FeedItemId", ids, args);
        ContentValues v = new ContentValues();
        v.put("IsDeleted", isDeleted ? 1 : 0);
        return getWritableDatabase().update("FeedItem", v, where, args.toArray(new String[0]));
    }

    public void markModuleRead(Long moduleId) {
        List<String> args = new ArrayList<>();
        markRead(moduleWhere(getModule(moduleId), args), args);
    }

    /** Marks read what a FeedQuery's configured WHERE clause selects. */
    public void markQueryRead(String query) {
        // The query text is parenthesised so any OR inside it stays grouped; no bind arguments are
        // used.
        markRead("(" + query + ")", new ArrayList<>());
    }

    /** Marks the given items read; null slots are skipped. */
    public void markItemsRead(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null) {
                ids.add(item.feedItemId);
            }
        }
        List<String> args = new ArrayList<>();
        markRead(idsIn("FeedItemId", ids, args), args);
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        ContentValues v = new ContentValues();
        v.put("IsSubscribed", subscribed ? 1 : 0);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Removes the items of feeds whose module is unsubscribed. */
    public void cleanup() {
        // Feed and module rows are kept; only their items are removed, starred ones included.
        getWritableDatabase().delete("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))", null);
    }

    /**
     * Shared by the three mark-read methods. The condition does not exclude deleted items, so
     * those are marked read too.
     */
    private void markRead(String where, List<String> args) {
        ContentValues v = new ContentValues();
        v.put("IsRead", 1);
        getWritableDatabase().update("FeedItem", v, where, args.toArray(new String[0]));
    }

    /**
     * All single-column item updates go through here; an unknown id changes no row and reports
     * nothing.
     */
    private void updateItem(Long feedItemId, String column, Integer value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * Returns a condition and appends its bind values to args in placeholder order, so callers add
     * paging values only afterwards. A FeedGroup takes feed ids from the module's JSON, and a
     * FeedQuery uses the first metadata query with a matching ModuleId. Any other type selects the
     * module's own feeds. No module, or no matching query, gives "0", which matches nothing.
     */
    private String moduleWhere(Module module, List<String> args) {
        if (module == null) {
            return "0";
        }
        if ("FeedGroup".equals(module.type)) {
            FeedGroupData data = new Gson().fromJson(module.jsonData, FeedGroupData.class);
            return idsIn("FeedId", data == null ? null : data.feedIds, args);
        }
        if ("FeedQuery".equals(module.type)) {
            for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                if (sql.ModuleId == module.moduleId) {
                    return "(" + sql.Query + ")";
                }
            }
            return "0";
        }
        args.add(String.valueOf(module.moduleId));
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    }

    /**
     * Example: ids [4, 9] give "FeedItemId IN (?,?)" and append "4" and "9" to args; a null or
     * empty list gives "0", a condition that matches nothing.
     */
    private static String idsIn(String column, List<Long> ids, List<String> args) {
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sql = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < ids.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            args.add(String.valueOf(ids.get(i)));
        }
        return sql.append(")").toString();
    }

    /** Undeleted items that where selects, in the chosen sort order, read ones hidden when set, paged. */
    private List<FeedItem> listItems(String where, List<String> args, long limit, long offset) {
        // The where clause is parenthesised so its OR terms cannot bypass the IsDeleted filter.
        String sql = "SELECT * FROM FeedItem WHERE (" + where + ") AND IsDeleted = 0";
        if (appContext.settings.isHideRead()) {
            sql += " AND IsRead = 0";
        }
        int sort = appContext.settings.getSortArticleBy();
        // FeedItemId breaks ties so that LIMIT/OFFSET pages stay stable; a stored sort of 5, for
        // example, falls back to PubDate DESC. Limit and offset are added last because their
        // placeholders come after every placeholder in where.
        sql += " ORDER BY " + ORDER[sort >= 0 && sort < ORDER.length ? sort : 0] + ", FeedItemId LIMIT ? OFFSET ?";
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return readItems(sql, args);
    }

    private List<FeedItem> readItems(String sql, List<String> args) {
        // All feeds are loaded once per call into a map by id, so each row gets its Feed without a
        // query per row; an item whose feed row is missing gets null.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.feedId, feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.feedItemId = c.getLong(c.getColumnIndexOrThrow("FeedItemId"));
                item.feedId = c.getLong(c.getColumnIndexOrThrow("FeedId"));
                item.feed = feeds.get(item.feedId);
                item.guid = c.getString(c.getColumnIndexOrThrow("Guid"));
                item.title = c.getString(c.getColumnIndexOrThrow("Title"));
                item.link = c.getString(c.getColumnIndexOrThrow("Link"));
                item.description = c.getString(c.getColumnIndexOrThrow("Description"));
                item.thumbnail = c.getString(c.getColumnIndexOrThrow("Thumbnail"));
                // Nullable columns are checked with isNull first, so a missing value stays null
                // instead of whatever getLong or getInt returns for NULL.
                int i = c.getColumnIndexOrThrow("PubDate");
                item.pubDate = c.isNull(i) ? null : new Date(c.getLong(i));
                item.enclosureLink = c.getString(c.getColumnIndexOrThrow("EnclosureLink"));
                item.enclosureType = c.getString(c.getColumnIndexOrThrow("EnclosureType"));
                i = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
                item.enclosureCurrentPosition = c.isNull(i) ? null : c.getInt(i);
                i = c.getColumnIndexOrThrow("EnclosureDuration");
                item.enclosureDuration = c.isNull(i) ? null : c.getInt(i);
                item.isRead = c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0;
                item.isStar = c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0;
                item.isDeleted = c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0;
                items.add(item);
            }
        }
        return items;
    }
}
