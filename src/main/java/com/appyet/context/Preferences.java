/*
 * Keeps forum credentials in the private forum_accounts preferences file. Keys are a prefix plus
 * the account's moduleId, for example Username_7 and Password_7 for module 7, so each module has
 * its own pair. Getters return null when nothing is stored, and setters write asynchronously with
 * apply.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumAccountData;

/**
 * Stored forum sign-in of each forum module, keyed by the account's module id. A null value
 * removes the entry.
 */
public class Preferences {
    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
    }

    public String getForumUsername(ForumAccountData account) {
        return prefs.getString("Username_" + account.moduleId, null);
    }

    public String getForumPassword(ForumAccountData account) {
        return prefs.getString("Password_" + account.moduleId, null);
    }

    public void setForumUsername(ForumAccountData account, String username) {
        prefs.edit().putString("Username_" + account.moduleId, username).apply();
    }

    public void setForumPassword(ForumAccountData account, String password) {
        prefs.edit().putString("Password_" + account.moduleId, password).apply();
    }
}
