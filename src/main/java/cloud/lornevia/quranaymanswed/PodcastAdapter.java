/*
 * Feeds a RecyclerView from a Playlist and an AudioCacheApi, both of which can be swapped after
 * construction; each swap calls notifyDataSetChanged so that every visible row is bound again.
 * Binding looks up the item by position and asks the cache, by the item's URI, for its status,
 * whether the file is held and the saved progress. The non-empty parts are then joined with a
 * middle dot. Row taps and context-menu creation are forwarded, with the adapter position, to the
 * two listeners given at construction.
 */
package cloud.lornevia.quranaymanswed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlist's episodes, one row each with the title and a status line read from the
 * cache: the cache status, "Downloaded" when the file is held under another status, and the saved
 * play position. A tap selects the row; a long press opens its context menu.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemSelectedListener itemSelectedListener;
    private final OnCreateItemContextMenuListener contextMenuListener;
    /**
     * Can be null; the row count is then 0 and getItem gives null for every position.
     */
    private Playlist playlist;
    private AudioCacheApi audioCache;

    public PodcastAdapter(Context context, OnItemSelectedListener itemSelectedListener,
                          OnCreateItemContextMenuListener contextMenuListener, Playlist playlist,
                          AudioCacheApi audioCache) {
        this.context = context;
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * A null cache leaves the status lines empty.
     */
    public void setAudioCache(AudioCacheApi audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist or no item at that position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row takes its layout parameters from it.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Setting an empty title keeps a recycled row from still showing the previous item's
        // title.
        holder.titleView.setText(item != null ? item.title : "");
        // Parts are added in order: status, downloaded note, position. For example, PAUSED with
        // the file held and progress 65000 gives the paused text, the downloaded text and a
        // position text built from "1:05", joined by " · ".
        List<String> status = new ArrayList<>();
        if (item != null && audioCache != null) {
            CacheItem.Status cacheStatus = audioCache.getStatus(item.uri);
            int statusText = getStatusText(cacheStatus);
            // getStatusText returns 0 for statuses that have no text.
            if (statusText != 0) {
                status.add(context.getString(statusText));
            }
            // Under DOWNLOADED the status text is already the downloaded string, so the check
            // keeps it from being shown twice.
            if (cacheStatus != CacheItem.Status.DOWNLOADED && audioCache.isAvailable(item.uri)) {
                status.add(context.getString(R.string.podcast_status_downloaded));
            }
            int progress = audioCache.getProgress(item.uri);
            // A progress of 0 or less means there is no saved position, so none is shown.
            if (progress > 0) {
                status.add(context.getString(R.string.podcast_status_position, TimeFormat.format(progress)));
            }
        }
        holder.statusView.setText(TextUtils.join(" · ", status));
        // The status line is hidden rather than left as an empty line.
        holder.statusView.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * NONE and READY (nothing under way, no file) show no text.
     */
    private static int getStatusText(CacheItem.Status status) {
        switch (status) {
            case QUEUED:
                return R.string.podcast_status_queued;
            case DOWNLOADING:
                return R.string.podcast_status_downloading;
            case DOWNLOADED:
                return R.string.podcast_status_downloaded;
            case CANCELLED:
                return R.string.podcast_status_cancelled;
            case ERROR:
                return R.string.podcast_status_error;
            case PLAYING:
                return R.string.podcast_status_playing;
            case STREAMING:
                return R.string.podcast_status_streaming;
            case PAUSED:
                return R.string.podcast_status_paused;
            case STOPPED:
                return R.string.podcast_status_stopped;
            default:
                return 0;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.podcast_row_title);
            statusView = itemView.findViewById(R.id.podcast_row_status);
            // The holder handles both events itself, so only the adapter position is passed on to
            // the listeners, not the view.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        // A row being removed has no position (NO_POSITION, -1); the listener ignores it.
        @Override
        public void onClick(View v) {
            itemSelectedListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read when the menu is built, so it matches the pressed row even
            // after earlier changes to the list.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
