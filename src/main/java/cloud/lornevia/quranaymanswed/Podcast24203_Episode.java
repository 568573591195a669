package cloud.lornevia.quranaymanswed;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The episode screen: shows the title and description of the episode at extra TRACK_INDEX of the
 * playlist that the list screen left in Podcast24203_PlaylistManager.
 */
public class Podcast24203_Episode extends AndromoActivity {
    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast24203_activity_title);

        // Once the process has been restarted, the manager holds no playlist; the list screen
        // below builds it again.
        Playlist playlist = Podcast24203_PlaylistManager.getCurrentPlaylist();
        // A missing TRACK_INDEX gives -1. With no playlist or no item at that index there is
        // nothing to show.
        AudioItem item = playlist != null ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
        if (item == null) {
            // Closing the screen leaves the user back on the list screen instead of facing empty
            // views.
            finish();
            // Return here so the views below are not filled for a screen that is finishing.
            return;
        }
        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The helper decides whether the parent screen can be reached from here.
        return navigationHelper.canReachParent(this, "material");
    }
}
