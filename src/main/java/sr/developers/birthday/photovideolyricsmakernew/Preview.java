/*
 * Plays the song at SelectLyricsActivity.songPath while stepping through the numbered images in
 * the temp folder on the main-thread handler. onCreate builds the folder path, prepares and starts
 * the player, and then runs the first step directly. Each step shows one image and posts itself
 * again until it finds a missing number. onDestroy removes any pending step and then releases the
 * player.
 */
package sr.developers.birthday.photovideolyricsmakernew;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;

public class Preview extends Activity {

    ImageView previewImage;
    MediaPlayer mediaPlayer;
    String tempFolderPath;
    /**
     * Counts the images shown so far, so each step looks for temp(imageIndex + 1).jpg; when it is
     * 0, the step looks for temp1.jpg.
     */
    int imageIndex;
    Handler handler = new Handler();

    // Shows temp1.jpg, temp2.jpg, ... 500 ms each, the slot each lyric line gets; the last one stays.
    Runnable showNextImage = new Runnable() {
        @Override
        public void run() {
            File image = new File(tempFolderPath, "temp" + (imageIndex + 1) + ".jpg");
            // A missing file ends the chain, because the runnable is not posted again, and a gap
            // in the numbering hides every later image.
            if (image.exists()) {
                previewImage.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
                imageIndex++;
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        tempFolderPath = Environment.getExternalStorageDirectory() + File.separator +
                getString(R.string.app_name) + File.separator + getString(R.string.temp_folder);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(SelectLyricsActivity.songPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Running the first step at once shows temp1.jpg as soon as the screen opens, instead of
        // after 500 ms.
        showNextImage.run();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending step, so no image update runs after the screen is destroyed.
        handler.removeCallbacks(showNextImage);
        mediaPlayer.release();
        super.onDestroy();
    }
}
