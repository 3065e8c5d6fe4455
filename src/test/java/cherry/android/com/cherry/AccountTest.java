/*
 * Drives the login, signup and logout screens against the server that AppTest starts, and checks
 * toasts, field errors, the started activity and the token that AppController holds. Replies from
 * the server arrive on other threads, so after each click the tests wait on the main looper with
 * waitUntil or waitForStart. The logout test also calls the server over HTTP through status, to
 * show that the token is revoked on the server and not only cleared in the app.
 */
package cherry.android.com.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class AccountTest extends AppTest {

    @Test
    public void loginOpensDashboardWithTheUsersStores() {
        // login returns only after the progress dialog closes and no Volley request is in flight,
        // so the spinner already holds the user's two stores in this order.
        DashboardActivity dashboard = login("tester@example.com", "PASSWORD_PLACEHOLDER");
        Spinner stores = dashboard.findViewById(R.id.storeSpinner);
        assertEquals(2, stores.getAdapter().getCount());
        assertEquals("Main Street", stores.getAdapter().getItem(0));
        assertEquals("Compliance Center", stores.getAdapter().getItem(1));
    }

    @Test
    public void wrongPasswordOrEmptyFieldGivesAMessageAndNoDashboard() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, "tester@example.com");
        login.findViewById(R.id.loginButton).performClick();
        // The empty password is caught before any request, so the toast is already set and no wait
        // is needed.
        assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());

        type(login, R.id.password, "not-the-password");
        login.findViewById(R.id.loginButton).performClick();
        // A wrong password reaches the server, so its toast must be awaited; after it, no screen
        // was started and no token was stored.
        waitUntil(() -> "Wrong credentials, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AppController.getAuth_token());
    }

    @Test
    public void signupValidatesCreatesTheUserAndLetsItLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signupButton).performClick();
        SignupActivity signup = waitForStart(login, SignupActivity.class);

        type(signup, R.id.first_name, "Nora");
        type(signup, R.id.last_name, "New");
        type(signup, R.id.email, "not-an-email");
        type(signup, R.id.password, "abc");
        type(signup, R.id.confirm_password, "abd");
        signup.findViewById(R.id.signupButton).performClick();
        // One click sets an error on all three fields, so validation reports them together and
        // does not stop at the first.
        assertTrue(((EditText) signup.findViewById(R.id.email)).getError() != null);
        assertTrue(((EditText) signup.findViewById(R.id.password)).getError() != null);
        assertTrue(((EditText) signup.findViewById(R.id.confirm_password)).getError() != null);

        // the email of a seeded user is taken: the server's message shows
        type(signup, R.id.email, "tester@example.com");
        type(signup, R.id.password, "secret-pass");
        type(signup, R.id.confirm_password, "secret-pass");
        signup.findViewById(R.id.signupButton).performClick();
        waitUntil(() -> "Email has already been taken".equals(ShadowToast.getTextOfLatestToast()));

        type(signup, R.id.email, "nora@example.com");
        signup.findViewById(R.id.signupButton).performClick();
        // A successful signup goes back to the login screen and does not log in, so the new
        // account logs in separately below.
        waitForStart(signup, LoginActivity.class);
        assertEquals("You have successfully signed up.  Use your credentials to login.", ShadowToast.getTextOfLatestToast());

        DashboardActivity dashboard = login("nora@example.com", "secret-pass");
        assertEquals(1, ((Spinner) dashboard.findViewById(R.id.storeSpinner)).getAdapter().getCount());
    }

    @Test
    public void logoutRevokesTheTokenAndOpensLogin() throws Exception {
        DashboardActivity dashboard = login("tester@example.com", "PASSWORD_PLACEHOLDER");
        String token = AppController.getAuth_token();
        // The token gets 200 before logout, so the later 401 can only come from the revocation.
        assertEquals(200, status(token));

        dashboard.findViewById(R.id.logoutContainer).performClick();
        waitForStart(dashboard, LoginActivity.class);
        assertNull(AppController.getAuth_token());
        // The app clears its token at once, but the server's answer changes asynchronously, so the
        // 401 is polled.
        waitUntil(() -> status(token) == 401);
    }

    /**
     * Opens a new connection for each call and returns only the status code; a failure is rethrown
     * unchecked so the method can be used inside a BooleanSupplier passed to waitUntil.
     */
    private int status(String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "api/v1/stores").openConnection();
            connection.setRequestProperty("Authorization", token);
            return connection.getResponseCode();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
