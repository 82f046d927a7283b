/*
 * A single Robolectric test that drives the app like a manual run. It starts the school service
 * and Firebase through AppHost and opens the login screen. When the user property is set, it also
 * signs in and opens the navigation drawer. After each step it lets background work settle, then
 * capture draws the whole window into a PNG under target and prints the texts that are shown. Each
 * image therefore reflects the screen at that moment.
 */
package brivedor.com;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import brivedor.com.sschool.LoginActivity;

/**
 * The start: mvn -q test -Dtest=AppStart [-Duser=parent -Dpassword=parent123]. Launches the app
 * against the stand-in school service, writes target/screen-*.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("School service: " + AppHost.start().url());
        Activity screen = AppHost.launch();
        AppHost.settle();
        capture(screen, "login");
        String user = System.getProperty("user");
        if (user != null && !user.isEmpty()) {
            RootActivity root = AppHost.signIn((LoginActivity) screen, user, System.getProperty("password", ""));
            AppHost.settle();
            capture(root, "home");
            // Posting queues the open on the main looper, and the following settle runs it with
            // animation off, so the capture sees the drawer fully open.
            root.findViewById(brivedor.com.sschool.R.id.drawer).post(() -> ((androidx.drawerlayout.widget.DrawerLayout)
                    root.findViewById(brivedor.com.sschool.R.id.drawer)).openDrawer(androidx.core.view.GravityCompat.START, false));
            AppHost.settle();
            capture(root, "drawer");
        }
    }

    private static void capture(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "): " + file);
        for (String text : AppHost.texts(view))
            System.out.println("  " + text);
    }
}
