/*
 * Adds a new-topic form to the shared forum form screen. onCreate sets the result code and title,
 * then declares two fields, title then body. Their entered values reach submit in that order, so
 * values[0] is the title and values[1] the body that newTopic receives, together with this
 * screen's module and the ARG_FORUM_ID extra.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.rugby.league.news.R;

import app.core.service.ForumService.ActionResult;

/** Posts a new topic in forum ARG_FORUM_ID; RESULT_FIRST_USER makes the topic list reload. */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultCode = RESULT_FIRST_USER;
        setTitle(R.string.forum_new_topic);
        addField(R.string.forum_title, InputType.TYPE_CLASS_TEXT);
        addField(R.string.forum_body, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    @Override
    protected ActionResult submit(String[] values) {
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
