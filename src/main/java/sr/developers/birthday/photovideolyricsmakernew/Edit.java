/*
 * Keeps the most recently created instance in a static field, so other screens can reach and
 * finish it.
 */
package sr.developers.birthday.photovideolyricsmakernew;

import android.app.Activity;
import android.os.Bundle;

public class Edit extends Activity {

    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }
}
