/*
 * Robolectric tests for Preview and for SelectLyricsActivity.prepareVideo. The first test writes
 * two numbered images and a registered song path, then steps the main looper. It checks which
 * image is shown and what state the player is in. The second test opens the four photo screens and
 * adds a selected image, then calls prepareVideo directly. It checks that the screens finish, the
 * selection empties, the song is copied and the first lyric frame appears. Both tests share the
 * temp folder with LyricFramesTest, along with the static songPath and SelectedImages.items.
 */
package sr.developers.birthday.photovideolyricsmakernew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sr.developers.birthday.photovideolyricsmakernew.gallery.FolderActivity;
import sr.developers.birthday.photovideolyricsmakernew.gallery.PhotosActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    static int shownColor(Preview preview) {
        ImageView image = (ImageView) preview.findViewById(R.id.preview_image);
        // Reads the pixel at (5,5) of the bitmap shown, relying on setImageBitmap having installed
        // a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
    }

    @Test
    public void showsVideoImagesInTurnWhilePlayingTheSong() throws Exception {
        // These names are the ones Preview's stepping looks for; no temp3.jpg is written, so the
        // second image is the last.
        LyricFramesTest.photo("temp1.jpg", 60, 60, Color.RED);
        LyricFramesTest.photo("temp2.jpg", 60, 60, Color.BLUE);
        SelectLyricsActivity.songPath = new File(LyricFramesTest.tempFolder(), "mysong.mp3").getPath();
        // Registers a 5000 ms media entry under the same path Preview will hand to its player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SelectLyricsActivity.songPath),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // setup runs onCreate through onResume, so temp1.jpg is already shown before the clock
        // moves.
        ActivityController<Preview> controller = Robolectric.buildActivity(Preview.class).setup();
        Preview preview = controller.get();
        ShadowMediaPlayer player = shadowOf(preview.mediaPlayer);
        assertEquals(DataSource.toDataSource(SelectLyricsActivity.songPath), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(LyricFramesTest.near(shownColor(preview), Color.RED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(LyricFramesTest.near(shownColor(preview), Color.BLUE));
        // With no temp3.jpg, another 1500 ms leaves the blue image in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(LyricFramesTest.near(shownColor(preview), Color.BLUE));
        // Destroying the screen releases the player, which the shadow reports as END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void prepareVideoClosesPhotoScreensAndStartsTheFrames() throws Exception {
        // Each screen stores itself in its static currentActivity field when created, which is how
        // prepareVideo can reach them all.
        Activity[] screens = {
                Robolectric.buildActivity(FolderActivity.class).setup().get(),
                Robolectric.buildActivity(PhotosActivity.class).setup().get(),
                Robolectric.buildActivity(ArrangeImageActivity.class).setup().get(),
                Robolectric.buildActivity(Edit.class).setup().get()};
        // Adds one entry, so emptying the list can be observed.
        SelectedImages.items.add("dog.jpg");
        File temp = LyricFramesTest.tempFolder();
        SelectLyricsActivity activity = (SelectLyricsActivity) SelectLyricsActivityTest.launch();
        SelectLyricsActivityTest.songSources(activity, 5070, 7050);
        // The row click selects Sunny Morning, and Cancel closes its dialog, so the song copied
        // below comes from prepareVideo, not from OK.
        shadowOf(activity.lyricList).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

        activity.prepareVideo();
        for (Activity screen : screens) assertTrue(screen.isFinishing());
        assertTrue(SelectedImages.items.isEmpty());
        assertArrayEquals(activity.getAssets().open("songs/Sunny Morning.mp3").readAllBytes(),
                Files.readAllBytes(new File(temp, "mysong.mp3").toPath()));
        assertTrue(SelectLyricsActivity.progressDialog.isShowing());
        // Waits for the copy task, then gives 700 ms for the first line to be drawn and ly1.png
        // saved.
        LyricFramesTest.awaitBackgroundTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(((TextView) activity.lyricsContainer.getChildAt(0)).getText().toString().startsWith("Sunlight"));
        assertTrue(new File(temp, "ly1.png").exists());
    }
}
