/*
 * Boots the app the way a device launcher would and shows what its first screen ends up
 * displaying. The class setup starts the local API server before any activity exists. The test
 * then resolves the entry activity from the package manager and lets background work run, followed
 * by the main looper. Finally it prints every visible text and renders the decor view into a PNG.
 */
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtanix.picstatistics.Activities.Screens;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.file.Path;

/**
 * The start: the stand-in API server on a free port, both API URL settings pointed at it, and the
 * app started from its launcher intent. Prints the texts on the screen and writes
 * target/launch.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @BeforeClass
    public static void startStandInServer() throws Exception {
        Screens.startStandInServer();
    }

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixtanix.picstatistics");
        // The activity class is looked up by name from the intent's component, so the test follows
        // whichever activity the manifest marks as the launcher entry.
        View screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent)
                .setup().get().getWindow().getDecorView();
        // The sleep gives the app's background threads time to reach the server; idling the looper
        // afterwards runs the results they posted, so the screen shows fetched data.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(Path.of("target", "launch.png").toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is not visible ends the walk for its whole subtree, so texts inside a hidden
        // container are never printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
