/*
 * Starts the app as far as its first real screen and prints what it shows. It reads the port from
 * the app's cherryAPI string, starts CherryApiServer on that port and resolves the launcher
 * activity from the manifest. It then builds that activity, advances the main looper three seconds
 * so the splash starts its next screen, builds that screen and prints every shown TextView in it.
 * The server is stopped at the end.
 */
package cherry.android.com.cherry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cherry.stub.CherryApiServer;

/**
 * The start example (README): Robolectric is the host. It starts the Cherry API stand-in at the
 * app's cherryAPI setting, launches the manifest's launcher activity, waits out the splash and
 * prints the screen reached. Run it with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Uri.getPort returns -1 when the setting names no port.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.cherryAPI)).getPort();
        CherryApiServer server = CherryApiServer.start(port);
        System.out.println("Cherry API stand-in listening at " + server.baseUrl());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity matching MAIN and LAUNCHER in the app's own package is used; get(0)
        // throws if the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // The class is loaded by name and checked to be an Activity so Robolectric can build it.
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcherClass, main).setup().get();
        System.out.println("Started " + launcherClass.getSimpleName());

        // Three seconds of looper time run the splash's delayed start of the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(nextClass, next).setup().get();
        System.out.println("Reached " + nextClass.getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the view tree depth first and prints each shown TextView, including its subclasses
     * such as buttons and edit texts, with the hint in parentheses when one is set.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
