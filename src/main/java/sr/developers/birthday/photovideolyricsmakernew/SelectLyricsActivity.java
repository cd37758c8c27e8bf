/*
 * Lets the user pick a bundled song and lyrics pair from the app's assets, preview the song in a
 * dialog, and turn it into a set of still images for a video. After confirmation, the song is
 * copied to a temp folder on external storage and each lyric line is laid out in on-screen views,
 * captured as a square PNG frame and saved there. Saving the last frame starts a background pass
 * that pairs those frames with the photos in the same folder, merges each pair into a JPEG, and
 * then opens Preview. Control moves by chained callbacks: LyricsLoaderTask, showLyricLines,
 * captureFrame, saveLyricFrame, VideoCreatorTask, saveImage. One main-thread Handler times both
 * the player's progress display and the lyric rendering, and lyricLineCount decides when frame
 * saving hands over to image building.
 */
package sr.developers.birthday.photovideolyricsmakernew;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import sr.developers.birthday.photovideolyricsmakernew.adapter.LyricsAdapter;
import sr.developers.birthday.photovideolyricsmakernew.gallery.FolderActivity;
import sr.developers.birthday.photovideolyricsmakernew.gallery.PhotosActivity;

public class SelectLyricsActivity extends Activity {

    /**
     * Asset file names from the "songs" and "lyrics" folders; the entries at the same index are
     * treated as one song and its lyrics.
     */
    public static String[] songFiles, lyricFiles;
    public static Activity currentActivity;
    public static ProgressDialog progressDialog;
    /**
     * List position last tapped; LyricsLoaderTask and prepareVideo read it to choose the lyrics
     * and song.
     */
    public static int selectedIndex;
    ListView lyricList;
    MediaPlayer mediaPlayer;
    TextView startTimeView, endTimeView, titleView;
    SeekBar seekBar;
    ImageView playPauseButton, backButton;
    Typeface typeface;
    int screenWidth, screenHeight;
    LinearLayout lyricsContainer;
    LyricsAdapter lyricsAdapter;
    ArrayList<String> lyricLines = new ArrayList<>();
    TextView lyricText;
    String tempFolderPath;
    /**
     * Contents of the temp folder as of the last loadTempFiles call.
     */
    File[] tempFiles = null;
    ArrayList<String> imagePaths = new ArrayList<>();
    ArrayList<String> lyricPaths = new ArrayList<>();
    ArrayList<String> videoImagePaths = new ArrayList<>();
    /**
     * Number of lines in the chosen lyrics; the frame whose index is lyricLineCount - 1 starts
     * video building, and photos at or past this index get no lyric frame.
     */
    int lyricLineCount;
    /**
     * Path of the copied song, set at the end of copySongAsset whether or not the copy succeeded.
     */
    public static String songPath;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        stopPlayback();
        // stopPlayback only resets the player, so the player is released here once, as the
        // activity goes away.
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sel_lyrics);
        // Banner ad from the com.facebook.ads library, placed in the banner container and loaded
        // at once.
        AdView adView = new AdView(this, getResources().getString(R.string.BANNER_FB_AD), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // One dialog shared by both background tasks; it is static, and saveLyricFrame and
        // saveImage change its message or dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Fetching...");
        progressDialog.setCancelable(false);
        currentActivity = this;
        lyricsContainer = (LinearLayout) findViewById(R.id.add_text_lay);
        lyricText = (TextView) findViewById(R.id.lyric_txt);
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title);
        lyricList = (ListView) findViewById(R.id.lyric_list);
        typeface = Typeface.createFromAsset(getAssets(), "Montserrat-Regular_0.otf");
        titleView.setTypeface(typeface);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // If listing the assets fails, the error is printed and the list stays without an adapter.
        try {
            songFiles = getAssets().list("songs");
            lyricFiles = getAssets().list("lyrics");
            lyricsAdapter = new LyricsAdapter(this, lyricFiles);
            lyricList.setAdapter(lyricsAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lyricList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                showPlayDialog(position);
            }
        });
        mediaPlayer = new MediaPlayer();
        // Runs after the views are found, since it sets their layout parameters.
        updateLayout();
    }

    /**
     * Sizes views from a 1080x1920 design scaled to this screen. On a 720-pixel-wide screen the
     * back button is 720*70/1080 = 46 pixels wide with a left margin of 720*40/1080 = 26. The
     * lyrics container is a square as wide as the screen, so every captured frame is square.
     */
    void updateLayout() {
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPixels * 70 / 1080,
                getResources().getDisplayMetrics().heightPixels * 70 / 1920);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.setMargins(widthPixels * 40 / 1080, 0, 0, 0);
        backButton.setLayoutParams(layoutParams);
        // The text view used for measuring is 75% of the screen wide, and that width sets where
        // each lyric line wraps.
        RelativeLayout.LayoutParams lyricTextParams = new RelativeLayout.LayoutParams((int) (widthPixels * 0.75), widthPixels);
        lyricText.setLayoutParams(lyricTextParams);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(widthPixels, widthPixels);
        lyricsContainer.setLayoutParams(containerParams);
    }

    /**
     * Builds the preview dialog for one list position, loads the song into the shared player, and
     * wires the buttons. The title shows the lyrics file name while the player loads the song file
     * at the same index.
     */
    void showPlayDialog(final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.play_popup);
        LinearLayout mainlay = (LinearLayout) dialog.findViewById(R.id.mainlay);
        mainlay.setLayoutParams(new LinearLayout.LayoutParams(
                screenWidth * 930 / 1080,
                (screenHeight * 500 / 1920)));
        TextView songName = (TextView) dialog.findViewById(R.id.title);
        songName.setText(lyricFiles[position]);
        songName.setTypeface(typeface);
        startTimeView = (TextView) dialog.findViewById(R.id.start_time);
        endTimeView = (TextView) dialog.findViewById(R.id.end_time);
        playPauseButton = (ImageView) dialog.findViewById(R.id.play_pause);
        seekBar = (SeekBar) dialog.findViewById(R.id.player_seek);
        // Loads and prepares the song before the dialog is shown, so the duration and seek bar
        // maximum are ready when it appears.
        playSong(position, playPauseButton);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth * 80 / 1080,
                screenHeight * 80 / 1920);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playPauseButton.setLayoutParams(layoutParams);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.thumb2);
        // The thumb keeps its design size scaled to the screen width and is made square; a
        // 40-pixel thumb on a 720-pixel screen becomes 26x26.
        int newwidth = screenWidth * bmp.getWidth() / 1080;
        seekBar.setThumb(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmp, newwidth, newwidth, true)));
        ImageView cancelButton = (ImageView) dialog.findViewById(R.id.cancel);
        ImageView okButton = (ImageView) dialog.findViewById(R.id.ok);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(screenWidth * 282 / 1080,
                screenHeight * 85 / 1920);
        layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        cancelButton.setLayoutParams(layoutParams1);
        okButton.setLayoutParams(layoutParams1);
        dialog.show();
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.play5);
                } else {
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.pause5);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; the 10 ms updates from updateProgress also
                // change the progress and must not seek.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling runs the cancel listener, which stops the preview before the song is
                // copied and the lyrics are rendered.
                dialog.cancel();
                try {
                    copySongAsset(position);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                new LyricsLoaderTask().execute(new String[0]);
            }
        });
        // The player is prepared but not playing, so this click starts playback and shows the
        // pause icon.
        playPauseButton.performClick();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                stopPlayback();
            }
        });
    }

    /**
     * Resets the player to its idle state so a new data source can be set, and stops the progress
     * loop. Safe to call repeatedly; the null check covers calls before onCreate creates the
     * player.
     */
    void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Stops any current playback, then opens the song asset by file descriptor, with its offset
     * and length inside the packaged assets. Any failure is printed and leaves the player reset.
     * On completion only the icon changes; the progress loop keeps running.
     */
    void playSong(int songIndex, final ImageView button) {
        stopPlayback();
        try {
            AssetFileDescriptor afd = getAssets().openFd("songs/" + songFiles[songIndex]);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    button.setImageResource(R.drawable.play5);
                }
            });
            // The seek bar works in milliseconds, so its maximum is the song length and its
            // progress is the play position.
            seekBar.setMax(mediaPlayer.getDuration());
            updateProgress();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Shows the play position and total length as mm:ss, then runs again 10 ms later until
     * stopPlayback removes it. For 125000 ms, minutes are 2 and seconds are 125 - 120 = 5, giving
     * "02:05".
     */
    public void updateProgress() {
        int duration = mediaPlayer.getDuration();
        int position = mediaPlayer.getCurrentPosition();
        String totalTime = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(duration))
        );
        startTimeView.setText(
                String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(position),
                        TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(position))));
        endTimeView.setText(totalTime);
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
        handler.postDelayed(progressUpdater, 10);
    }

    /**
     * Created with the activity on the main thread, so all posted work, including posts made from
     * background tasks, runs on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Reads the chosen lyrics file and schedules one render for each line, while the shared
     * progress dialog is showing.
     */
    class LyricsLoaderTask extends AsyncTask {
        protected String loadLyricLines(String... params) {
            try {
                InputStream inputStream = getAssets().open("lyrics/" + lyricFiles[selectedIndex]);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                String lyrics = new String(buffer);
                // Lines are numbered from 1, so line i renders i*500 ms later. Three lines render
                // at 500, 1000 and 1500 ms.
                String[] lines = lyrics.split("\n");
                // Set before any line is scheduled, so saveLyricFrame compares against the new
                // count.
                lyricLineCount = lines.length;
                for (int i = 1; i <= lines.length; i++)
                    showLyricLines(lines[i - 1], i);
            } catch (Exception exception) {
                // Failures are only logged; no frames are scheduled and the dialog stays open.
                Log.e("Error_Save:", exception.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.loadLyricLines((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.finishTask((String) result);
        }

        protected void finishTask(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Copies the selected song asset to mysong.mp3 in the app's temp folder on external storage,
     * replacing the previous copy. mkdir creates only the last folder, so the app folder must
     * already exist for the copy to work. Copy errors are logged rather than thrown.
     */
    void copySongAsset(final int index) throws IOException {
        String appdir = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
        String songFile = appdir + "/" + getString(R.string.temp_folder) + "/mysong.mp3";
        File tempdir = new File(appdir + "/" + getString(R.string.temp_folder));
        tempdir.mkdir();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getAssets().open("songs/" + songFiles[index]);
            File outFile = new File(tempdir, "mysong.mp3");
            out = new FileOutputStream(outFile);
            copyStream(in, out);
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: mysong.mp3", e);
        } finally {
            // Each stream is closed on its own so a failure closing one still lets the other
            // close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        songPath = songFile;
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Captures the lyrics container 100 ms after a line is laid out, giving the new views time to
     * draw. Turning the drawing cache off and on drops the bitmap of the previous line, so
     * buildDrawingCache renders the current one.
     */
    void captureFrame(final int frameIndex) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lyricsContainer.setDrawingCacheEnabled(false);
                lyricsContainer.setDrawingCacheEnabled(true);
                lyricsContainer.buildDrawingCache();
                saveLyricFrame(lyricsContainer.getDrawingCache(), frameIndex);
            }
        }, 100);
    }

    /**
     * Saves one lyric frame as ly(index+1).png in the temp folder, replacing any old file. The
     * first line, index 0, becomes ly1.png.
     */
    void saveLyricFrame(Bitmap bm, int index) {
        String dir = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
        String name = "ly" + (index + 1) + ".png";
        File tempDir = new File(dir + File.separator + getString(R.string.temp_folder));
        tempDir.mkdirs();
        File file = new File(tempDir, name);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
            fOut.close();
            // Video building starts once the frame of the last lyric line is saved, so every frame
            // of this song is complete when the list is built.
            if (index == lyricLineCount - 1) {
                progressDialog.setMessage("Creating Video...");
                new VideoCreatorTask().execute(new String[0]);
            }
        } catch (Exception e) {
            Log.e("Save : ", "Failed");
        }
    }

    /**
     * Adds one wrapped lyric line to the container as a white-on-yellow label; margins and padding
     * are 15 pixels on a 1080-wide screen, scaled by width.
     */
    void addLyricView(String message) {
        int padding_10 = screenWidth * 15 / 1080;
        TextView dynamicTextView = new TextView(this);
        lyricsContainer.addView(dynamicTextView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding_10, padding_10, 0, 0);
        dynamicTextView.setLayoutParams(layoutParams);
        dynamicTextView.setText(message);
        dynamicTextView.setBackgroundResource(R.drawable.textview_bg_yellow);
        dynamicTextView.setTextSize(25f);
        dynamicTextView.setTextColor(Color.WHITE);
        dynamicTextView.setPadding(padding_10, padding_10, padding_10, padding_10);
    }

    /**
     * Runs index*500 ms later on the UI thread. It puts the whole line into the hidden measuring
     * view and splits it where that view wraps it. Each piece becomes its own label, replacing the
     * previous line's labels. With render times 500i and captures 100 ms later, each frame is
     * taken before the next line replaces it.
     */
    void showLyricLines(final String text, final int index) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lyricText.setText(text);
                lyricsContainer.removeAllViews();
                lyricLines.clear();
                Layout layout = lyricText.getLayout();
                // This local text shadows the parameter and is read back from the view, so the
                // substrings match the offsets of the view's own layout.
                String text = lyricText.getText().toString();
                int start = 0, end;
                for (int i = 0; i < lyricText.getLineCount(); i++) {
                    end = layout.getLineEnd(i);
                    String lyrics = text.substring(start, end);
                    lyricLines.add(lyrics);
                    start = end;
                }
                for (int i = 0; i < lyricLines.size(); i++) {
                    addLyricView(lyricLines.get(i));
                }
                // Index is 1-based here, so the frame index passed on is 0-based.
                captureFrame(index - 1);
            }
        }, index * 500);
    }

    /**
     * Finds photos and lyric frames in the temp folder and fills the three path lists, adding to
     * what they already hold. Names containing "d" count as photos and names containing "ly" as
     * lyric frames; one name can match both.
     */
    public void loadTempFiles() {
        tempFolderPath = Environment.getExternalStorageDirectory() + File.separator +
                getString(R.string.app_name) + File.separator + getString(R.string.temp_folder);
        File tempFolder = new File(tempFolderPath);
        if (tempFolder.isDirectory()) {
            int i = 0;
            tempFiles = tempFolder.listFiles();
            while (i < tempFiles.length) {
                String fileName = tempFiles[i].getName();
                if (fileName.contains("d")) {
                    imagePaths.add(tempFiles[i].getAbsolutePath());
                    // Output names are numbered by count, temp1.jpg up to tempN.jpg, so they stay
                    // in order after the photos are sorted.
                    videoImagePaths.add(tempFolderPath + File.separator + "temp" + (videoImagePaths.size() + 1) + ".jpg");
                }
                if (fileName.contains("ly")) {
                    lyricPaths.add(tempFiles[i].getAbsolutePath());
                }
                i++;
            }
            // Photos sort by plain text, ignoring case. Lyric frames sort shorter name first, so
            // ly2.png comes before ly10.png.
            Collections.sort(imagePaths, new Comparator() {
                public int compareNames(String oString1, String oString2) {
                    return oString1.compareToIgnoreCase(oString2);
                }

                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareNames((String) obj1, (String) obj2);
                }
            });
            Collections.sort(lyricPaths, new Comparator() {
                public int compareNames(String oString1, String oString2) {
                    if (oString1.length() != oString2.length())
                        return oString1.length() - oString2.length();
                    return oString1.compareToIgnoreCase(oString2);
                }

                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareNames((String) obj1, (String) obj2);
                }
            });
        }
    }

    private Bitmap mergeBitmaps(Bitmap image, Bitmap ly) {
        // The canvas is a square with the longer side of the photo. An 800x600 photo gives 800x800
        // with the bottom 200 rows left black, and the lyric frame is drawn over it from the
        // top-left corner, when there is one.
        int width = image.getWidth() > image.getHeight() ? image.getWidth() : image.getHeight();
        int height = image.getWidth() > image.getHeight() ? image.getWidth() : image.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(image, 0, 0, null);
        if (ly != null)
            canvas.drawBitmap(ly, 0, 0, null);
        return newBitmap;
    }

    /**
     * Clears and reloads the temp folder lists, then writes one merged JPEG for each photo, in
     * sorted photo order.
     */
    class VideoCreatorTask extends AsyncTask {
        protected String buildVideoImages(String... params) {
            try {
                imagePaths.clear();
                lyricPaths.clear();
                videoImagePaths.clear();
                loadTempFiles();
                // Photos and lyric frames are paired by their sorted position. Photos past this
                // song's last frame are drawn without one; frames left from a longer song are not read.
                for (int index = 0; index < imagePaths.size(); index++) {
                    Bitmap bitmap = mergeBitmaps(BitmapFactory.decodeFile(imagePaths.get(index)),
                            index < lyricLineCount ? BitmapFactory.decodeFile(lyricPaths.get(index)) : null);
                    saveImage(bitmap, videoImagePaths.get(index), index);
                }
                // With no photos there is nothing to show, so the dialog closes here.
                if (imagePaths.isEmpty())
                    progressDialog.dismiss();
            } catch (Exception exception) {
                Log.e("Error_CreateVideoImage:", exception.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.buildVideoImages((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.finishTask((String) result);
        }

        protected void finishTask(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Writes a merged image as a quality-80 JPEG, replacing any old file. Writing the last photo's
     * image closes the dialog and opens Preview. A failed last write leaves the dialog showing and
     * Preview unopened.
     */
    void saveImage(Bitmap bitmap, String imagePath, int index) {
        File file = new File(imagePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
            fOut.close();
            if (index == imagePaths.size() - 1) {
                progressDialog.dismiss();
                startActivity(new Intent(getApplicationContext(), Preview.class));
            }
        } catch (Exception e) {
            Log.e("Save : ", "Failed");
        }
    }

    /**
     * Runs the same copy and lyric rendering as the dialog's OK button for the last selected song.
     * It then closes the other listed activities through their static references and clears the
     * selected images.
     */
    void prepareVideo() throws IOException {
        copySongAsset(selectedIndex);
        new LyricsLoaderTask().execute(new String[0]);
        ArrangeImageActivity.currentActivity.finish();
        Edit.currentActivity.finish();
        FolderActivity.currentActivity.finish();
        PhotosActivity.currentActivity.finish();
        SelectedImages.items.clear();
    }
}
