/*
 * Prints the application class and the launcher activity that the package manager reports, then
 * launches the app through Screens.launch. It prints the activity the app settles on and that
 * activity's visible texts. It then saves a PNG of the window's root view and prints the file's
 * path and size. Native graphics mode is set so the PNG holds rendered pixels.
 */
package solredor.VoipBlast;

import android.app.Activity;
import android.app.Application;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does and shows where it rests: the texts on screen and a PNG of
 * the window. Not part of the normal test run (the name does not end in Test); run it with:
 * mvn -q test -Dtest=AppLauncher   (-Dscreenshot=path for another PNG file)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The class comes from the package's MAIN/LAUNCHER intent, which requires such an activity
        // to be declared.
        System.out.println("launcher activity: " + app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        Activity activity = Screens.launch(2000);
        System.out.println("rests on: " + activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        Screens.visibleTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("visible texts:");
        for (String t : texts) System.out.println("  " + t);
        // The path defaults to target/screenshots/launch.png when the property is unset.
        File png = Screens.savePng(activity.getWindow().getDecorView().getRootView(),
                new File(System.getProperty("screenshot", "target/screenshots/launch.png")));
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + png.length() + " bytes)");
    }
}
