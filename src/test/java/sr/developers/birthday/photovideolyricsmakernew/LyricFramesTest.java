/*
 * Robolectric tests for what happens after OK in the song dialog. The chosen song is copied to the
 * temp folder as mysong.mp3, and one square frame lyN.png is saved per lyric line. After the last
 * frame, each photo in the folder is merged with its frame into tempN.jpg and Preview opens.
 * pickSong launches the app and registers durations for three songs. Each test then presses OK,
 * advances the main looper clock and waits for the AsyncTask queue, in that order. Last, it
 * inspects the saved bitmaps by counting pixels near a given colour. The temp folder lives on
 * shared external storage, so files written by photo become inputs to the code under test.
 */
package sr.developers.birthday.photovideolyricsmakernew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricFramesTest {

    SelectLyricsActivity activity;
    File temp;

    @Before
    public void pickSong() throws Exception {
        activity = (SelectLyricsActivity) SelectLyricsActivityTest.launch();
        // Durations in ms for the first three entries of songFiles; row 2's 2590 ms song is the
        // short one used by the last test.
        SelectLyricsActivityTest.songSources(activity, 5070, 7050, 2590);
        // The photo screens leave the temp folder behind; copySongAsset only makes its last part.
        temp = tempFolder();
    }

    /**
     * mkdirs does nothing when the folder already exists, so calling this from helpers before any
     * photo is written is harmless.
     */
    static File tempFolder() {
        File temp = new File(Environment.getExternalStorageDirectory(), "Lyrics Photo Video/temp");
        temp.mkdirs();
        return temp;
    }

    /**
     * Clicks the row to open its dialog, then presses OK and idles the looper so the dismissal
     * runs. It then waits for the background work started by OK, such as the song copy, so callers
     * can check files at once.
     */
    void pressOk(int row) throws Exception {
        shadowOf(activity.lyricList).performItemClick(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        awaitBackgroundTasks();
    }

    /** AsyncTask runs its tasks one after another, so a marker queued behind them ends last. */
    static void awaitBackgroundTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The 20-second limit fails the test instead of hanging it if a queued task never ends.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    void idleFor(long millis) {
        // Moves the paused main looper's clock forward, running every callback that falls due in
        // that span, such as the timed lyric steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each channel may differ by up to 39, which absorbs JPEG loss and text antialiasing. For
     * example, pixel (200,140,20) against 0xFFB8860B (184,134,11) differs by 16, 6 and 9, so it
     * matches.
     */
    static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40
                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    /**
     * Scans every pixel and counts only those with alpha above 200, so transparent areas never
     * count even when their RGB is close.
     */
    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.alpha(bitmap.getPixel(x, y)) > 200 && near(bitmap.getPixel(x, y), color)) n++;
        return n;
    }

    /**
     * Writes a solid-colour JPEG at quality 95 into the temp folder under any name, including
     * names the app itself produces, such as temp1.jpg.
     */
    static void photo(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(new File(tempFolder(), name));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    @Test
    public void okCopiesSongAndSavesAFramePerLyricLine() throws Exception {
        pressOk(0);
        File song = new File(temp, "mysong.mp3");
        assertEquals(song.getAbsolutePath(), SelectLyricsActivity.songPath);
        // Row 0 is the first lyric file, so its song asset must arrive byte for byte as
        // mysong.mp3.
        InputStream asset = activity.getAssets().open("songs/Birthday Wishes.mp3");
        assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(song.toPath()));
        assertEquals("Fetching...", shadowOf(SelectLyricsActivity.progressDialog).getMessage());

        // One frame is expected per newline-separated line, including empty ones.
        String[] lines = new String(activity.getAssets().open("lyrics/Birthday Wishes.txt").readAllBytes()).split("\n");
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        for (int i = 1; i <= lines.length; i++) {
            idleFor(i == 1 ? 650 : 500);
            // The line shown now is split into one yellow box per wrapped row.
            StringBuilder rows = new StringBuilder();
            for (int v = 0; v < activity.lyricsContainer.getChildCount(); v++)
                rows.append(((TextView) activity.lyricsContainer.getChildAt(v)).getText());
            assertEquals(lines[i - 1], rows.toString());
            // A line over 60 characters must wrap into at least two boxes.
            if (lines[i - 1].length() > 60) assertTrue(activity.lyricsContainer.getChildCount() > 1);
            Bitmap frame = BitmapFactory.decodeFile(new File(temp, "ly" + i + ".png").getPath());
            // Frames are squares as wide as the screen.
            assertEquals(width, frame.getWidth());
            assertEquals(width, frame.getHeight());
            // Empty lines draw no white text, but every frame must still show more than 200 pixels
            // of the box colour.
            if (!lines[i - 1].isEmpty()) assertTrue(count(frame, Color.WHITE) > 20);
            assertTrue(count(frame, 0xFFB8860B) > 200);
        }
        // The last frame starts the video images; with no photos the dialog closes and nothing opens.
        awaitBackgroundTasks();
        idleFor(100);
        assertFalse(SelectLyricsActivity.progressDialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lastFrameMergesEachPhotoWithItsFrameAndOpensPreview() throws Exception {
        photo("dog.jpg", 200, 120, Color.RED);
        photo("dune.jpg", 100, 150, Color.BLUE);
        // Left from an earlier, longer song.
        photo("ly10.png", 150, 150, Color.GREEN);
        pressOk(1);
        // By 4600 ms into the 7050 ms song, all lines have passed and the merge step has begun.
        idleFor(4600);
        assertEquals("Creating Video...", shadowOf(SelectLyricsActivity.progressDialog).getMessage());
        awaitBackgroundTasks();
        idleFor(10);
        assertFalse(SelectLyricsActivity.progressDialog.isShowing());
        assertEquals(Preview.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A black square as wide as the longer side, the photo and its frame from the top-left.
        Bitmap first = BitmapFactory.decodeFile(new File(temp, "temp1.jpg").getPath());
        // dog.jpg is 200x120, so its square is 200 on each side: (190,100) lies inside the photo,
        // and (190,190) lies in the black padding below it.
        assertEquals(200, first.getWidth());
        assertEquals(200, first.getHeight());
        assertTrue(near(first.getPixel(190, 100), Color.RED));
        assertTrue(near(first.getPixel(190, 190), Color.BLACK));
        assertTrue(count(first, 0xFFB8860B) > 200);
        assertTrue(count(first, Color.WHITE) > 20);
        Bitmap second = BitmapFactory.decodeFile(new File(temp, "temp2.jpg").getPath());
        // dune.jpg is 100x150, so its square is 150: (50,140) lies inside the photo, and (140,140)
        // lies in the padding to its right.
        assertEquals(150, second.getWidth());
        assertTrue(near(second.getPixel(50, 140), Color.BLUE));
        assertTrue(near(second.getPixel(140, 140), Color.BLACK));
        // Each photo gets the frame of its own sorted position: ly1.png, then ly2.png.
        int boxes = count(second, 0xFFB8860B);
        // Frames are screen-wide, so only their 150x150 top-left corner is compared. The merged
        // image must sit closer in box-pixel count to ly2.png than to ly1.png.
        assertTrue(Math.abs(boxes - count(crop("ly2.png", 150), 0xFFB8860B))
                < Math.abs(boxes - count(crop("ly1.png", 150), 0xFFB8860B)));
    }

    Bitmap crop(String frame, int side) {
        // createBitmap throws if side exceeds the frame's width or height.
        return Bitmap.createBitmap(BitmapFactory.decodeFile(new File(temp, frame).getPath()), 0, 0, side, side);
    }

    @Test
    public void shortSongWithMorePhotosThanLinesStillOpensPreview() throws Exception {
        // Five 40x40 photos against a short song, so the photos outnumber the lines.
        for (int i = 1; i <= 5; i++) photo("d" + i + ".jpg", 40, 40, Color.GREEN);
        pressOk(2);
        // 2100 ms lets every line of the short song run before the queue is drained.
        idleFor(2100);
        awaitBackgroundTasks();
        idleFor(10);
        // Four lines, four frames: the fifth photo is shown alone.
        assertTrue(near(BitmapFactory.decodeFile(new File(temp, "temp5.jpg").getPath()).getPixel(5, 5), Color.GREEN));
        assertFalse(SelectLyricsActivity.progressDialog.isShowing());
        assertEquals(Preview.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
