/*
 * Base for forum forms. Subclasses call addField in onCreate, in display order, and implement
 * submit, which receives the values in that same order. send, wired to the submit button, checks
 * every field and runs submit in a background task. On the main thread it then either calls
 * onSuccess, sets resultCode and finishes, or shows an error and keeps the input. Subclasses may
 * change resultCode before the user submits.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.rugby.league.news.R;

import app.core.service.ForumService.ActionResult;
import app.core.util.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A forum form: every field must be filled. The action runs in the background; when it succeeds
 * the screen finishes with resultCode, else it shows the server's message and stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * The code reported on success; a subclass may replace it.
     */
    public int resultCode = RESULT_OK;
    public final List<EditText> fields = new ArrayList<>();
    public TextView errorView;

    /** Runs in the background with the fields' values. */
    protected abstract ActionResult submit(String[] values);

    /**
     * Runs on the main thread before the result is set and the screen finishes; by default it does
     * nothing.
     */
    protected void onSuccess(String[] values) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_form);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        errorView = findViewById(R.id.form_error);
        findViewById(R.id.form_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    protected void addField(int hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        ((ViewGroup) findViewById(R.id.form_fields)).addView(field);
        fields.add(field);
    }

    public void send() {
        final String[] values = new String[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = fields.get(i).getText().toString();
            // A value of only spaces counts as empty. The first empty field stops the send before
            // any background work; values that pass are sent untrimmed.
            if (values[i].trim().isEmpty()) {
                errorView.setText(R.string.forum_fields_required);
                return;
            }
        }
        new BackgroundTask<Void, Void, ActionResult>() {
            @Override
            public ActionResult doInBackground(Void... params) {
                return submit(values);
            }

            @Override
            public void onPostExecute(ActionResult result) {
                // A null result counts as failure. A failure without a message falls back to the
                // standard error text.
                if (result != null && result.success) {
                    onSuccess(values);
                    setResult(resultCode);
                    finish();
                } else {
                    errorView.setText(result != null && !TextUtils.isEmpty(result.message) ? result.message
                            : getString(R.string.standard_error_message));
                }
            }
        }.execute();
    }
}
