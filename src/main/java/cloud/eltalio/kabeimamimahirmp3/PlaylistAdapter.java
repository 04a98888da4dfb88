/*
 * Adapts a Playlist to a list view with one two-line row per track, using the position as the row
 * id. Each row's second line comes from getState, which reads the playlist's player state and
 * current index, and otherwise asks the CacheManager for the track's status by its uri. Swapping
 * the playlist or the cache manager through the setters redraws every row; a null playlist gives
 * no rows, and a null cache manager gives no cache labels.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The list screen's rows: a track's title over its state, the player's for the current track
 * while it is not stopped, else the cache's.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final Context context;
    private Playlist playlist;
    private CacheManager cacheManager;

    public PlaylistAdapter(Context context, Playlist playlist, CacheManager cacheManager) {
        this.context = context;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates the platform's two-line
        // layout only otherwise.
        View row = (convertView != null) ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        // A null item gives an empty title and, below, the NONE cache state.
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText((item != null) ? item.getTitle() : "");
        ((TextView) row.findViewById(android.R.id.text2)).setText(getState(position, item));
        return row;
    }

    private String getState(int position, AudioItem item) {
        PlayerState playerState = playlist.getPlayerState();
        if (playlist.isCurrentTrack(position) && (playerState != PlayerState.Stopped)) {
            // Preparing, the only other state that is not Stopped, reaches default and shows the
            // buffering text.
            switch (playerState) {
                case Playing:
                    return CacheStatus.PLAYING.getLabel(context);
                case Paused:
                    return CacheStatus.PAUSED.getLabel(context);
                default:
                    return context.getString(R.string.buffering);
            }
        }

        // Asked for each row on every redraw, so a status change shows after the next
        // notifyDataSetChanged.
        CacheStatus status = ((cacheManager != null) && (item != null)) ? cacheManager.getStatus(item.getUri()) : CacheStatus.NONE;
        // NONE leaves the line empty instead of showing a label.
        return (status != CacheStatus.NONE) ? status.getLabel(context) : "";
    }
}
