/*
 * Builds the launcher screen through SelectLyricsActivityTest.launch and draws its decor view into
 * an ARGB bitmap the size of the window. It then writes the bitmap to target/start.png, resolved
 * against the working directory.
 */
package sr.developers.birthday.photovideolyricsmakernew;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command (see README): runs the launcher activity in Robolectric and saves its window as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = SelectLyricsActivityTest.launch();
        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this depends on setup having laid out
        // the window.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/start.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Start screen saved to " + png);
    }
}
