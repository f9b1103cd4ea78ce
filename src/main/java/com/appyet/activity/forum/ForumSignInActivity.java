/*
 * Builds a sign-in form on the shared form screen with two fields, user name then password. submit
 * first calls getAccountData to select this module and then calls signIn with the entered values.
 * That order matters because signIn takes no module id. onSuccess looks up the module's account
 * again and stores both values through Preferences.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.rugby.league.news.R;

import app.core.data.forum.ForumAccountData;
import app.core.service.ForumService.ActionResult;

/** Signs in to the forum of ARG_MODULE_ID and stores the user name and password. */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        addField(R.string.forum_user_name, InputType.TYPE_CLASS_TEXT);
        addField(R.string.forum_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected ActionResult submit(String[] values) {
        // getAccountData makes this module the one signIn talks to.
        appContext.forumManager.getAccountData(moduleId);
        return appContext.forumManager.signIn(values[0], values[1]);
    }

    @Override
    protected void onSuccess(String[] values) {
        ForumAccountData account = appContext.forumManager.getAccountData(moduleId);
        appContext.preferences.setForumUsername(account, values[0]);
        appContext.preferences.setForumPassword(account, values[1]);
    }
}
