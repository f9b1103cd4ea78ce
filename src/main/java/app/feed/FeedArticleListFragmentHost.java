/*
 * Wraps a FeedArticleListFragment in a FrameLayout built in code, so the list lives in this
 * fragment's child fragment manager and gets the same arguments bundle as the host.
 */
package app.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.rugby.league.news.R;

/**
 * Holds a FeedArticleListFragment, built from this fragment's arguments, as its child. The host
 * owns the toolbar, so the child leaves the toolbar and its title alone.
 */
public class FeedArticleListFragmentHost extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The frame needs a fixed id: the child transaction targets it, and after recreation the
        // child fragment manager restores the saved list into the view with this id.
        frame.setId(R.id.feed_host_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds the list only on first creation. After a restore the child fragment manager re-adds
        // the saved list itself, and replacing it again would throw away that list's state.
        if (savedInstanceState == null) {
            FeedArticleListFragment list = new FeedArticleListFragment();
            // The host's own bundle is passed on as it is, null included.
            list.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.feed_host_frame, list).commit();
        }
    }
}
