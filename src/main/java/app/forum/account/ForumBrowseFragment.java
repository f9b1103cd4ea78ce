/*
 * Shows one level of a module's forum tree as a list and moves deeper on each tap. onCreate reads
 * the module id and parent forum id and gets the module's ForumAccountData. onCreateView builds
 * the list and starts LoadForumsTask, which loads whatever config or forum data is missing in the
 * background and then lists the forums whose parentId equals forumId. Navigation goes through the
 * parent fragment's child fragment manager, so this fragment must be nested in a parent that holds
 * both frames, and each step goes on the back stack.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.rugby.league.news.R;

import app.core.common.Constants.DisplayMode;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumAccountData;
import app.core.util.BackgroundTask;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sub-forums of the "ForumId" argument, or the module's top forums without it. A category
 * or a forum with sub-forums opens another ForumBrowseFragment; any other forum opens its topics
 * in the parent fragment's forum_topic_root_frame.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ForumAccountData forumInfo;
    public ListView listView;
    public ArrayAdapter<Forum> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // Without the argument, the string "-1" is compared with each forum's parentId, so the
        // list shows the forums whose parentId is "-1".
        forumId = getArguments().getString("ForumId", "-1");
        // The task checks this object's config and forumData to skip loads, and it reads the forum
        // list from this same object afterwards.
        forumInfo = appContext.forumManager.getAccountData(moduleId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_browse, container, false);
        final int row = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
        // super.getView writes the item's toString into the title view, and the override then
        // replaces that text with the forum's name.
        adapter = new ArrayAdapter<Forum>(getActivity(), row, R.id.title, new ArrayList<Forum>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = super.getView(position, convertView, parent);
                ((TextView) rowView.findViewById(R.id.title)).setText(getItem(position).name);
                return rowView;
            }
        };
        listView = view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openForum(adapter.getItem(position));
            }
        });
        // Runs on every onCreateView, so coming back through the back stack lists the forums
        // again. The task skips the loads whose data is already present.
        new LoadForumsTask().execute();
        return view;
    }

    public void openForum(Forum forum) {
        boolean hasSub = false;
        // Scans every forum for one whose parentId is this forum's id. For example, forum "12" has
        // sub-forums if any forum's parentId is "12".
        for (Forum f : forumInfo.forums) {
            hasSub |= forum.id.equals(f.parentId);
        }
        Fragment fragment;
        Bundle args = new Bundle();
        String tag;
        int frame;
        // Only a forum that is neither a category nor a parent opens topics. Everything else opens
        // another browse level.
        if (!forum.isCategory && !hasSub) {
            fragment = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", forum.id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            tag = "ForumTopicFragment";
            frame = R.id.forum_topic_root_frame;
        } else {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", forum.id);
            args.putLong("ModuleId", moduleId);
            tag = "ForumBrowseFragment";
            frame = R.id.forum_browse_root_frame;
        }
        fragment.setArguments(args);
        // Both frames belong to the parent's layout, so getParentFragment must not be null.
        // commitAllowingStateLoss still commits after the state has been saved, at the cost of
        // possibly losing this step on restore.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(frame, fragment, tag)
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }

    /** Loads the config and the forum tree once, signing in first as ForumTopicFragment does. */
    public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Loads the config only while the account data has none.
                if (forumInfo.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forumInfo.forumData == null) {
                    // Signs in only when there is no session, and before the forum data loads.
                    if (!appContext.forumManager.hasSession()) {
                        appContext.forumManager.signIn(appContext.preferences.getForumUsername(forumInfo),
                                appContext.preferences.getForumPassword(forumInfo));
                    }
                    appContext.forumManager.loadForumData(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been removed while loading, and then there is no activity for
            // a toast or for the adapter.
            if (!isAdded()) {
                return;
            }
            if (!result) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            // Keeps the children in the order the loaded forum list has them.
            List<Forum> children = new ArrayList<>();
            for (Forum forum : forumInfo.forums) {
                if (forumId.equals(forum.parentId)) {
                    children.add(forum);
                }
            }
            // Clears first, so a reload replaces the rows instead of appending to them.
            adapter.clear();
            adapter.addAll(children);
        }
    }
}
