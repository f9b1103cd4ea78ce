/*
 * Shows articles in a RecyclerView, where null entries in the item list mark full-width rows built
 * in code instead of inflated. A view type is either one of the slot constants or a layout
 * resource id that onCreateViewHolder inflates directly, so getItemViewType and onCreateViewHolder
 * must stay in step. The list is held by reference, not copied: getItems, addItems and removeItem
 * all work on it, and every change needs the matching notify. setActive holds back thumbnail loads
 * while inactive and rebinds everything when it becomes active again.
 */
package app.feed.adapter;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.rugby.league.news.R;

import java.text.DateFormat;
import java.util.Hashtable;
import java.util.List;

import app.core.util.DimenUtils;

/**
 * Binds FeedItems into the item layout of the module's list layout. A null entry is a full-row
 * slot: the one at position 0 a spacer under the app bar, the others ad slots.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
    /**
     * The slot types are zero or negative, so they never equal a layout resource id, which is
     * always positive and is what items use as their view type.
     */
    public static final int TYPE_SPACER = -2;
    public static final int TYPE_AD = -1;
    public static final int TYPE_AD_GRID = 0;

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feeds;
    private final int itemLayout;
    private final int thumbLayout;
    private final int gapPx;
    private final boolean isGrid;
    /**
     * Starts true, so a new adapter loads thumbnails right away.
     */
    private boolean active = true;

    /**
     * @param thumbLayout the layout of items with a thumbnail, or -1 to use itemLayout for all
     * @param gapPx       the padding around each item
     * @param isGrid      ad slots of a grid get their own view type
     */
    public FeedAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feeds,
                       Hashtable<Long, Module> modules, int itemLayout, int thumbLayout, int gapPx, boolean isGrid,
                       boolean isList, String layoutName, AdapterOptions options, int columns) {
        this.appContext = appContext;
        this.items = items;
        this.feeds = feeds;
        this.itemLayout = itemLayout;
        this.thumbLayout = thumbLayout;
        this.gapPx = gapPx;
        this.isGrid = isGrid;
    }

    /**
     * A field is null when the inflated layout lacks that view. Slot holders have every field
     * null, which onBindViewHolder relies on to skip them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, feedName, date, download, playing;
        SimpleDraweeView thumbnail;
        View unread, star;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feedName = view.findViewById(R.id.feeditem_feed_name);
            date = view.findViewById(R.id.feeditem_date);
            thumbnail = view.findViewById(R.id.feeditem_thumbnail);
            unread = view.findViewById(R.id.feeditem_unread);
            star = view.findViewById(R.id.feeditem_star);
            download = view.findViewById(R.id.feeditem_download);
            playing = view.findViewById(R.id.feeditem_playing);
        }
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // For example, a null at position 0 is the spacer, while a null at position 5 is
            // TYPE_AD_GRID in a grid and TYPE_AD otherwise.
            return position == 0 ? TYPE_SPACER : isGrid ? TYPE_AD_GRID : TYPE_AD;
        }
        // Items take their layout's id as view type: the pool shared by all article lists hands a
        // holder only to a list that uses the layout it was inflated from.
        return thumbLayout != -1 && item.getThumbnail() != null ? thumbLayout : itemLayout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SPACER || viewType == TYPE_AD || viewType == TYPE_AD_GRID) {
            TextView slot = new TextView(parent.getContext());
            int height;
            if (viewType == TYPE_SPACER) {
                TypedValue value = new TypedValue();
                // Reads the theme's action bar height, so the first row clears the app bar that
                // sits over the list.
                parent.getContext().getTheme().resolveAttribute(R.attr.actionBarSize, value, true);
                height = TypedValue.complexToDimensionPixelSize(value.data, parent.getResources().getDisplayMetrics());
            } else {
                // Stand-in for an ad network's banner: ads are not part of this app.
                slot.setText(R.string.ad_placeholder);
                slot.setGravity(Gravity.CENTER);
                height = DimenUtils.dpToPx(appContext, 50);
            }
            slot.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return new ViewHolder(slot);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        // Replaces any padding the item layout declared with the uniform gap.
        view.setPadding(gapPx, gapPx, gapPx, gapPx);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Returns early for slot rows, and for any item layout without a title view, leaving those
        // views unbound.
        if (item == null || holder.title == null) {
            return;
        }
        holder.title.setText(item.getTitle());
        // Prefers the Feed object attached to the item and falls back to a lookup by feed id. With
        // no table, the feed name is cleared.
        Feed feed = item.getFeed() != null ? item.getFeed() : feeds == null ? null : feeds.get(item.getFeedId());
        holder.feedName.setText(feed != null ? feed.getTitle() : null);
        // Builds a formatter in the default locale on each bind, with a medium-length date and a
        // short time.
        holder.date.setText(item.getPubDate() != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.getPubDate()) : null);
        if (item.getThumbnail() != null) {
            holder.thumbnail.setVisibility(View.VISIBLE);
            // While inactive, the visibility is still set but no image is requested.
            // setActive(true) rebinds the row to load it.
            if (active) {
                holder.thumbnail.setImageURI(item.getThumbnail());
            }
        } else {
            holder.thumbnail.setVisibility(View.GONE);
        }
        // INVISIBLE keeps the unread marker's space in the layout, while the star uses GONE and
        // frees its space.
        holder.unread.setVisibility(item.getIsRead() ? View.INVISIBLE : View.VISIBLE);
        holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        bindDownload(holder.download, item);
        // Writes the app-wide playback state onto the item on every bind, so when the playing item
        // changes, the rows of both the old and the new item need a rebind.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.currentPlayingId);
        item.playState = appContext.currentPlayState;
        holder.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);
    }

    private void bindDownload(TextView view, FeedItem item) {
        // A negative state means the item has no download. The other states, including queued,
        // stopped and removing, fall through to the paused text.
        if (item.DownloadState < 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (item.DownloadState == Download.STATE_DOWNLOADING) {
            // The cast truncates, so 42.9 percent shows as 42.
            view.setText(appContext.getString(R.string.download_percent, (int) item.PercentDownloaded));
        } else if (item.DownloadState == Download.STATE_COMPLETED) {
            view.setText(R.string.download_completed);
        } else if (item.DownloadState == Download.STATE_FAILED) {
            view.setText(R.string.download_failed);
        } else {
            view.setText(R.string.download_paused);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions return null, just as slot entries do.
        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    /** The adapter's own list: changes to it show at the next notify. */
    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // New rows go after the existing ones. With 10 items and 5 more, the insert is reported at
        // positions 10 through 14.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void updateItem(FeedItem item) {
        // indexOf matches by equals, and only the first match is refreshed.
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void removeItem(FeedItem item) {
        // Only the first equal entry is removed.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** An inactive adapter (its screen paused) starts no image loads; becoming active rebinds. */
    public void setActive(boolean active) {
        // Only a change from inactive to active rebinds. Setting true again, or going inactive,
        // notifies nothing.
        boolean resumed = active && !this.active;
        this.active = active;
        if (resumed) {
            notifyDataSetChanged();
        }
    }
}
