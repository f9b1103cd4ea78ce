/*
 * Hosts one browse child fragment inside a frame of its own layout and makes this fragment the
 * target of the main activity's callback. onCreate caches the application context, and
 * onCreateView reads the module id from the arguments and inflates the root layout.
 * onActivityCreated then posts a task that adds the tagged child, carrying that same module id.
 * onResume re-registers the activity callback each time the fragment is shown again.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.rugby.league.news.R;

import app.core.callback.MainActivityCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseHostFragment extends Fragment {
    public ApplicationContext appContext;
    /**
     * Read from the "ModuleId" argument in onCreateView and passed to the child under the same
     * key.
     */
    public long moduleId;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The zero delay defers the child transaction until the current lifecycle callback has
            // returned; the isAdded check drops the work if the fragment was detached before the
            // post ran.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded())
                        return;

                    FragmentManager fm = getChildFragmentManager();
                    Fragment instance = fm.findFragmentByTag("ForumBrowseFragment");
                    // The child is created only when nothing is found under this tag, so
                    // re-running this callback never stacks a second child. moduleId is read here
                    // after onCreateView has set it.
                    if (instance == null) {
                        Fragment f = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        f.setArguments(args);
                        // setRetainInstance keeps the child instance across activity recreation
                        // instead of rebuilding it.
                        f.setRetainInstance(true);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the application object is not an
        // ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            this.setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            // Replaces the activity's callback on every resume with one built around this
            // fragment; a failure, such as a host that is not a MainActivity, is only logged.
            activity.setActivityCallback(new MainActivityCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
