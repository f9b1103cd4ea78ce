/*
 * Runs as a JUnit test so Robolectric can host the app; native graphics mode makes views really
 * draw into a Bitmap, and the qualifiers fix a 360 by 640 dp screen at xhdpi. It waits in two
 * stages, first for the feed list to hold more than one item and then for every visible thumbnail
 * to hold an image, before drawing the window and saving it. The stub servers are stopped in a
 * finally block, so a failed wait does not leave them running.
 */
package com.appyet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rugby.league.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Properties;

import app.feed.FeedArticleListFragment;
import testsupport.StubServers;
import testsupport.Wait;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the stub servers, then MainActivity (Robolectric is the host), waits until the
 * first module's list is filled from the stub feed server and its thumbnails are shown, and writes
 * a picture of the screen to the build directory as screen.png. Not a test of its own: the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        StubServers.start(app);
        try {
            // The controller is kept so the activity can be taken down at the end.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // The first load can take up to 60 seconds before the list counts as filled.
            Wait.until(() -> {
                Object content = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CONTENT_TAG);
                return content instanceof FeedArticleListFragment && ((FeedArticleListFragment) content).feedAdapter != null
                        && ((FeedArticleListFragment) content).feedAdapter.getItemCount() > 1;
            }, 60000);
            // Two seconds of posted main-looper work lets layout and binding run, so rows exist
            // before their thumbnails are checked.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Fresco fetches and decodes the thumbnails on its own threads, in real time.
            RecyclerView list = ((FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CONTENT_TAG)).recyclerView;
            Wait.until(() -> {
                // Any visible thumbnail still without an image keeps the wait going; hidden or
                // absent thumbnails do not count, and a list with no children passes at once.
                for (int i = 0; i < list.getChildCount(); i++) {
                    SimpleDraweeView thumbnail = list.getChildAt(i).findViewById(R.id.feeditem_thumbnail);
                    if (thumbnail != null && thumbnail.getVisibility() == View.VISIBLE && !thumbnail.getHierarchy().hasImage()) {
                        return false;
                    }
                }
                return true;
            }, 20000);

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // A new image fades in from its first draw: draw again once the fade is over.
            decor.draw(new Canvas(bitmap));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            decor.draw(new Canvas(bitmap));
            Properties config = new Properties();
            // The properties file is read from the test classpath; its android_resource_apk entry
            // gives the path whose folder receives the picture.
            try (InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
                config.load(in);
            }
            // The build writes the resource APK into the build directory.
            File screen = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "screen.png");
            try (OutputStream out = new FileOutputStream(screen)) {
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of the app: " + screen.getAbsolutePath());
            // The activity runs through pause, stop and destroy before the servers are stopped in
            // finally.
            controller.pause().stop().destroy();
        } finally {
            StubServers.stop();
        }
    }
}
