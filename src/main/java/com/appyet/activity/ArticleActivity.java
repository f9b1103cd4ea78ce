/*
 * Takes a title and HTML content from the starting intent's extras. It shows the title as the
 * screen title and in article_title, and renders the content as styled text whose links can be
 * tapped.
 */
package com.appyet.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.rugby.league.news.R;

/**
 * Shows one article: its title and its content (HTML rendered as text).
 */
public class ArticleActivity extends AppCompatActivity {
    public static final String EXTRA_TITLE = "Title";
    public static final String EXTRA_CONTENT = "Content";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String content = getIntent().getStringExtra(EXTRA_CONTENT);
        setTitle(title);
        ((TextView) findViewById(R.id.article_title)).setText(title);
        TextView contentView = findViewById(R.id.article_content);
        // A missing content extra becomes an empty string so fromHtml never gets null; compact
        // mode separates block elements with single line breaks.
        contentView.setText(HtmlCompat.fromHtml(content == null ? "" : content, HtmlCompat.FROM_HTML_MODE_COMPACT));
        // Without LinkMovementMethod the links in the rendered text would show but not respond to
        // taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
