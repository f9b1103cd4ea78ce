/*
 * Watches a grid list's scrolling and asks for the next page when the last visible item nears the
 * end. It then waits for the item count to grow before asking again.
 */
package app.feed;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore with the next page number when the list is scrolled near its end, once per
 * growth of the list.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /** Rows left below the last visible one when the next page is asked for. */
    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts true, so the first scroll only records the starting count.
     */
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // A smaller count means the list was cleared or replaced, so paging starts over.
        if (total < previousTotal) {
            resetState();
        }
        // Growth ends the wait. If a page brings no items, loading stays true until the count
        // changes.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // THRESHOLD counts rows, so it is scaled by the span count. With 2 spans and 40 items, a
        // last visible position of 30 reaches 40 and requests page 1.
        if (!loading && layoutManager.findLastVisibleItemPosition() + THRESHOLD * layoutManager.getSpanCount() >= total) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    public void resetState() {
        currentPage = 0;
        previousTotal = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page);
}
