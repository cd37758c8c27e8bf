/*
 * Stores each newly created instance in a static field, so that code outside this screen can
 * finish it.
 */
package sr.developers.birthday.photovideolyricsmakernew.gallery;

import android.app.Activity;
import android.os.Bundle;

public class PhotosActivity extends Activity {

    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }
}
