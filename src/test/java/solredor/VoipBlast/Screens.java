/*
 * Holds static helpers. launch follows the app's own chain of started activities from the launcher
 * intent, savePng renders a laid-out view to a PNG file, and visibleTexts gathers the visible text
 * of a view tree. launch and nextStartedActivity share Robolectric's record of started activities,
 * and each getNextStartedActivity call takes one entry off it.
 */
package solredor.VoipBlast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Helpers shared by the tests and the launcher. */
final class Screens {
    private Screens() {}

    /**
     * Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER activity, then each
     * activity the app starts in its turn, until no new one comes within restMillis. Returns the
     * activity the app rests on.
     */
    @SuppressWarnings("unchecked")
    static Activity launch(long restMillis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> current = null;
        while (intent != null) {
            // The class comes from the intent's component, so only explicit intents are followed.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
            // The order follows Android's: the current activity pauses, setup creates, starts and
            // resumes the next, and only then is the old one stopped, and destroyed if it is
            // finishing.
            if (current != null) current.pause();
            next.setup();
            if (current != null) {
                current.stop();
                if (current.get().isFinishing()) current.destroy();
            }
            current = next;
            intent = nextStartedActivity(app, restMillis);
        }
        return current.get();
    }

    /** Waits up to restMillis, running the main looper, for the next activity the app starts. */
    private static Intent nextStartedActivity(Application app, long restMillis) throws InterruptedException {
        // The deadline is wall-clock time; a restMillis of 0 or less returns null without idling
        // the looper.
        long end = System.currentTimeMillis() + restMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent started = Shadows.shadowOf(app).getNextStartedActivity();
            // Started intents without a component are taken off the record and dropped, since they
            // name no activity class to build.
            if (started != null && started.getComponent() != null) return started;
            // The short sleep gives background threads time to post work before the next idle.
            Thread.sleep(20);
        }
        return null;
    }

    /** Draws the view into a bitmap and writes it as PNG; returns the file. */
    static File savePng(View root, File file) throws IOException {
        // createBitmap throws if the view has not been laid out, since its width and height are
        // then zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Pixels the view leaves transparent come out white.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // compress into memory: Bitmap.compress straight into a FileOutputStream needs
        // --add-opens java.base/java.io (it reaches into FileDescriptor.fd)
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The parent comes from the absolute path, so a bare file name still has a directory to
        // create.
        Files.createDirectories(file.toPath().toAbsolutePath().getParent());
        Files.write(file.toPath(), png.toByteArray());
        return file;
    }

    /** Collects the texts of visible TextViews (and their subclasses: buttons, toolbar title). */
    static void visibleTexts(View v, List<String> out) {
        // isShown is false if the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Each entry starts with the view's class name, e.g. "AppCompatButton: OK"; empty
            // texts are left out.
            if (t != null && t.length() > 0) out.add(v.getClass().getSimpleName() + ": " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) visibleTexts(g.getChildAt(i), out);
        }
    }
}
