package cherry.android.com.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import net.hockeyapp.android.metrics.MetricsManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import Utils.VolleySingleton;

import com.android.volley.RequestQueue;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cherry.stub.CherryApiServer;

/**
 * Base of the tests that run the app against the API stand-in: the server starts (or is reset to
 * its seed) before each test, at the port of the app's cherryAPI setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Volley requests queued and not yet finished (their reply delivered).
     */
    protected static final AtomicInteger volleyInFlight = new AtomicInteger();
    private static RequestQueue watchedQueue;

    protected CherryApiServer server;
    private static CherryApiServer started;

    @Before
    public void startServer() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.cherryAPI)).getPort();
        server = started = CherryApiServer.start(port);
        // Robolectric creates no manifest providers: start lifecycle-process's initializer by hand
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // keep HockeyApp's delayed telemetry upload on loopback
        MetricsManager.setCustomServerURL("https://127.0.0.1:9/");
        // replies still queued from a test before are dropped with its main looper
        volleyInFlight.set(0);
        RequestQueue queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        if (queue != watchedQueue) {
            watchedQueue = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    volleyInFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    volleyInFlight.decrementAndGet();
                }
            });
        }
        AppController.setInspections(null);
        AppController.setSelectedInspection(0);
    }

    /**
     * Each Robolectric sandbox (one per graphics mode, e.g.) has its own copy of the server: it
     * stops with the test class, so that the next class's sandbox can take the port.
     */
    @AfterClass
    public static void stopServer() {
        if (started != null) {
            started.stop();
            started = null;
        }
    }

    /**
     * Runs the main looper until the condition holds; the server and Volley answer on their own
     * threads meanwhile.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting");
    }

    /**
     * Waits for the activity to start the given screen and builds it, as the system would.
     */
    protected static <T extends Activity> T waitForStart(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Logs in through the login screen and returns the dashboard it opens, once its replies are in.
     */
    protected static DashboardActivity login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.loginButton).performClick();
        DashboardActivity dashboard = waitForStart(login, DashboardActivity.class);
        waitUntil(() -> !dashboard.progressDialog.isShowing() && volleyInFlight.get() <= 0);
        return dashboard;
    }

    /**
     * The app's process ends with each test: the screens left open are paused, stopped and
     * destroyed, so the next test starts, as a new process would, with no activity counted by
     * ProcessLifecycleOwner and no observer of a gone screen.
     */
    @After
    public void closeScreens() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Activity activity : monitor.getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(activity);
        }
        for (Stage stage : new Stage[]{Stage.PAUSED, Stage.STARTED, Stage.RESTARTED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                instrumentation.callActivityOnStop(activity);
            }
        }
        for (Stage stage : new Stage[]{Stage.CREATED, Stage.STOPPED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    // ---- an inspection's screen (moved from InspectionTest) ----

    static InspectionActivity open(DashboardActivity dashboard, int position) {
        DashboardTest.procedures(dashboard);
        ((RecyclerView) dashboard.findViewById(R.id.listInspecitonTypes)).getChildAt(position).performClick();
        InspectionActivity inspection = waitForStart(dashboard, InspectionActivity.class);
        waitUntil(() -> ((RecyclerView) inspection.findViewById(R.id.servicesList)).getAdapter() != null);
        return inspection;
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    static View row(InspectionActivity inspection, int position) {
        RecyclerView list = inspection.findViewById(R.id.servicesList);
        layout(list);
        return list.getChildAt(position);
    }

    static void tap(InspectionActivity inspection, int position, int button) {
        row(inspection, position).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T modal(InspectionActivity inspection, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) inspection.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void save(DialogFragment modal) {
        ((AlertDialog) modal.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void saveOnExit(InspectionActivity inspection) {
        inspection.findViewById(R.id.cancelButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(inspection::isFinishing);
    }

    JsonObject lastInspection() {
        JsonArray inspections = server.table("inspections");
        return inspections.get(inspections.size() - 1).getAsJsonObject();
    }
}
