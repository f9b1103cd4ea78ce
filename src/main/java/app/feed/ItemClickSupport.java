/*
 * Turns taps and long presses on a RecyclerView's item views into adapter positions and passes
 * them to listeners. addTo keeps at most one instance per RecyclerView by storing it in the view's
 * tag. The constructor registers a child-attach listener that sets the click handlers on every
 * item view as it attaches, so recycled and newly created rows are covered alike. The listeners
 * are read when a click happens, so they can be set or swapped at any time after addTo.
 */
package app.feed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rugby.league.news.R;

/**
 * Item click and long-click listeners for a RecyclerView, one instance per view.
 */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets addTo find this instance. Without it, a second addTo would register a
        // second attach listener whose handlers replace these ones.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // This replaces any click listener already set on the item's root view.
                view.setOnClickListener(v -> {
                    // NO_POSITION comes back while the row is being removed or the adapter has
                    // pending changes, and such clicks are dropped.
                    int position = ItemClickSupport.this.recyclerView.getChildAdapterPosition(v);
                    if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClicked(ItemClickSupport.this.recyclerView, position, v);
                    }
                });
                view.setOnLongClickListener(v -> {
                    int position = ItemClickSupport.this.recyclerView.getChildAdapterPosition(v);
                    // Returns false, leaving the long press unconsumed, when no listener is set,
                    // when the position is unknown, or when the listener declines it.
                    return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                            && onItemLongClickListener.onItemLongClicked(ItemClickSupport.this.recyclerView, position, v);
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** Returns the view's ItemClickSupport, creating it on the first call. */
    public static ItemClickSupport addTo(RecyclerView view) {
        // The cast relies on this tag key holding only an ItemClickSupport.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    /**
     * Returns this so calls can be chained. Passing null turns clicks off, since the handlers
     * check for null.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
