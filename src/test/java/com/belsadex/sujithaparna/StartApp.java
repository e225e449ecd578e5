package com.belsadex.sujithaparna;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belsadex.sujithaparna.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does the host's part and no more. The album server's stand-in must already run.
 * Run with: mvn -q test -Dtest=StartApp (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity activity = Album.launch();
        Album.allow(activity);
        Dialog dialog = Album.awaitDialog(activity.getString(R.string.lbl_enter_password));
        View screen = activity.getWindow().getDecorView();
        View window = dialog.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        canvas.translate((picture.getWidth() - window.getWidth()) / 2f, (picture.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Dialog on screen: " + Album.message(dialog));
    }
}
