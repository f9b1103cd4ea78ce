/*
 * Extends the sign-in form with an e-mail field, added after the inherited user name and password
 * fields, so values[2] is the e-mail. submit registers first and falls through to the inherited
 * sign-in only when registration succeeds. The inherited onSuccess then stores the credentials.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.rugby.league.news.R;

import app.core.service.ForumService.ActionResult;

/** Registers a user on the forum, then signs in as ForumSignInActivity does. */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        addField(R.string.forum_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    protected ActionResult submit(String[] values) {
        ActionResult result = appContext.forumManager.signUp(moduleId, values[0], values[1], values[2]);
        return result.success ? super.submit(values) : result;
    }
}
