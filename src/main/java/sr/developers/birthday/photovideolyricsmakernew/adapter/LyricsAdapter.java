/*
 * Shows each lyric file name as one text row, using the platform's single-line list item layout.
 */
package sr.developers.birthday.photovideolyricsmakernew.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

public class LyricsAdapter extends ArrayAdapter<String> {

    public LyricsAdapter(Activity activity, String[] lyricFiles) {
        super(activity, android.R.layout.simple_list_item_1, lyricFiles);
    }
}
