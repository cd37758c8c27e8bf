/*
 * Robolectric tests for the launcher screen: the list of lyric files, the ad banner and title
 * font, the back image, and the song dialog. The dialog tests cover play/pause, the seek bar, the
 * time labels, cancel and the end of a song. launch and songSources are shared helpers that
 * LyricFramesTest, PreviewTest and StartApp also use. songSources must run before a row is
 * clicked, so that the shadow player knows each song's duration when the activity opens it.
 */
package sr.developers.birthday.photovideolyricsmakernew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.AdView;

import java.io.FileDescriptor;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SelectLyricsActivityTest {

    /** Starts the manifest's launcher activity, as the device's launcher does. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest and builds that class by reflection, so
        // no test names it directly. Idling afterwards runs work the activity posted during
        // startup.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Tells ShadowMediaPlayer each song's duration, keyed by the song's offset in the APK. */
    static DataSource[] songSources(Activity activity, int... durations) throws Exception {
        // The activity opens its own descriptor for each asset, so descriptor identity never
        // matches the test's. Keying by the asset's offset inside the APK makes the test's
        // DataSource equal the activity's, and different songs get different keys.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "apk@" + offset;
            }
        });
        DataSource[] sources = new DataSource[durations.length];
        // Durations map by position onto SelectLyricsActivity.songFiles; songs beyond the given
        // durations get no media entry.
        for (int i = 0; i < durations.length; i++) {
            AssetFileDescriptor afd = activity.getAssets().openFd("songs/" + SelectLyricsActivity.songFiles[i]);
            sources[i] = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            ShadowMediaPlayer.addMediaInfo(sources[i], new ShadowMediaPlayer.MediaInfo(durations[i], 0));
        }
        return sources;
    }

    static int imageRes(Dialog dialog, int id) {
        // Returns the resource id the button's drawable was loaded from, which tells the play icon
        // from the pause icon.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherListsEveryLyricFileUnderTheAdBannerAndTitleFont() throws Exception {
        SelectLyricsActivity activity = (SelectLyricsActivity) launch();
        String[] lyrics = activity.getAssets().list("lyrics");
        // One row per file under assets/lyrics, with Birthday Wishes.txt first.
        assertEquals(lyrics.length, activity.lyricList.getAdapter().getCount());
        assertEquals("Birthday Wishes.txt", activity.lyricList.getAdapter().getItem(0));
        LinearLayout banner = (LinearLayout) activity.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals("Montserrat-Regular_0.otf",
                shadowOf(activity.titleView.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void backImageClosesTheScreen() throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowPlaysItsSongWithControlsUntilCancel() throws Exception {
        SelectLyricsActivity activity = (SelectLyricsActivity) launch();
        DataSource[] songs = songSources(activity, 5070, 7050);
        shadowOf(activity.lyricList).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowMediaPlayer player = shadowOf(activity.mediaPlayer);
        assertEquals("Birthday Wishes.txt", text(dialog, R.id.title));
        assertEquals(songs[0], player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(R.drawable.pause5, imageRes(dialog, R.id.play_pause));
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.player_seek);
        // The seek bar's maximum equals the registered duration, 5070 ms.
        assertEquals(5070, seekBar.getMax());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // After 2100 ms of playback, the position reads 00:02, and 5070 ms reads 00:05.
        assertEquals("00:02", text(dialog, R.id.start_time));
        assertEquals("00:05", text(dialog, R.id.end_time));
        assertEquals(activity.mediaPlayer.getCurrentPosition(), seekBar.getProgress());

        dialog.findViewById(R.id.play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.play5, imageRes(dialog, R.id.play_pause));
        dialog.findViewById(R.id.play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(R.drawable.pause5, imageRes(dialog, R.id.play_pause));

        // Calls the listener directly with fromUser true, which stands for a drag the test cannot
        // perform; the player must then seek to 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, activity.mediaPlayer.getCurrentPosition());

        dialog.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Cancel returns the player to IDLE and removes the progress updater, so nothing keeps
        // updating a closed dialog.
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        assertFalse(activity.handler.hasCallbacks(activity.progressUpdater));

        shadowOf(activity.lyricList).performItemClick(1);
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("Sunny Morning.txt", text(second, R.id.title));
        // The shadow taken earlier now reports the second song, so the same MediaPlayer is reused
        // after cancel.
        assertEquals(songs[1], player.getDataSource());
        assertEquals(7050, ((SeekBar) second.findViewById(R.id.player_seek)).getMax());
    }

    @Test
    public void songEndShowsPlay() throws Exception {
        SelectLyricsActivity activity = (SelectLyricsActivity) launch();
        songSources(activity, 5070, 7050);
        shadowOf(activity.lyricList).performItemClick(0);
        // 5200 ms exceeds the 5070 ms song, so playback completes and the button must switch back
        // to the play icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5200));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(activity.mediaPlayer).getState());
        assertEquals(R.drawable.play5, imageRes(ShadowDialog.getLatestDialog(), R.id.play_pause));
    }
}
