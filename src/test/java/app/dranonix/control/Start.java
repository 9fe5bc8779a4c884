package app.dranonix.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): launches MainActivity in Robolectric against the stand-in server,
 * logs in when -Dstart.user and -Dstart.password are given (-Dstart.admin=true for an admin),
 * opens the tab of -Dstart.tab (0–3) and saves the screen to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class Start extends AppTest {
    @Test public void start() throws IOException {
        launch();
        String user = System.getProperty("start.user");
        if (user != null) {
            login(user, System.getProperty("start.password", ""), Boolean.getBoolean("start.admin"));
            waitFor(() -> app.loggedIn() && app.roomKey() != null || textShown(app, "incorretos"));
            app.selectTab(Integer.getInteger("start.tab", 0));
            waitFor(() -> true);
        }
        System.out.println("Screen saved to " + screenshot(app, "start"));
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static String screenshot(android.app.Activity activity, String name) throws IOException {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Files.createDirectories(Paths.get("target/screens"));
        String path = "target/screens/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return path;
    }
}
