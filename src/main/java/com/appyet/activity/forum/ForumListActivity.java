/*
 * Base for forum list screens. onCreate reads the module id, builds an ArrayAdapter of two-line
 * rows that subclasses fill in bind, and starts a LoadTask. The task shows the progress view,
 * calls the subclass's load off the main thread, then adds the rows or shows the error text. It
 * shows the empty view whenever no rows remain.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.rugby.league.news.R;

import app.core.service.ForumService.LoadResult;
import app.core.util.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

/** A forum list screen: loads its rows in the background and shows two lines for each. */
public abstract class ForumListActivity<T> extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public ArrayAdapter<T> adapter;
    public TextView emptyView;

    /** Runs in the background. */
    protected abstract LoadResult<List<T>> load();

    protected abstract void bind(T item, TextView line1, TextView line2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_list);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0, which load then receives.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        emptyView = findViewById(R.id.empty);
        // super.getView inflates or recycles the row and writes toString into text1. bind then
        // overwrites both lines every time, so a recycled row keeps no old text.
        adapter = new ArrayAdapter<T>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<T>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                bind(getItem(position), view.findViewById(android.R.id.text1), view.findViewById(android.R.id.text2));
                return view;
            }
        };
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        new LoadTask().execute();
    }

    public class LoadTask extends BackgroundTask<Void, Void, LoadResult<List<T>>> {
        @Override
        public void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        public LoadResult<List<T>> doInBackground(Void... params) {
            return load();
        }

        @Override
        public void onPostExecute(LoadResult<List<T>> result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // A failure leaves the adapter as it was, so rows are only ever added.
            if (result != null && result.success) {
                adapter.addAll(result.data);
            } else {
                // A null result or a blank message falls back to the standard error text.
                emptyView.setText(result != null && !TextUtils.isEmpty(result.message) ? result.message
                        : getString(R.string.standard_error_message));
            }
            // Checked after either branch. A success with zero rows shows the empty view with its
            // own text, and a failure shows it with the error.
            emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
