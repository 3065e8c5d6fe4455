/*
 * Checks the typed email and password, sends them through UserNetworking, and handles the answer
 * in onNetworkFinish. This activity is the iNetwork that the networking object casts it to. On
 * LOGIN the returned JSON becomes the current user, the remember choice and email are saved, and
 * the dashboard replaces this screen. A 401 shows a wrong-credentials message, and any other
 * failure shows the error message passed back.
 */
package cherry.android.com.cherry;

import Models.User;

import Networking.Networking;
import Networking.UserNetworking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Logs in with email and password. A remembered user finds the email filled in next time.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, Networking.iNetwork
{
    /**
     * Preference key for the email filled in at the next start while remember is on.
     */
    protected static final String REMEMBERED_EMAIL = "remembered_email";

    EditText emailEdit;
    EditText passwordEdit;
    CheckBox rememberCheck;
    Button loginButton;
    Button signupButton;

    UserNetworking userNetworking;

    private void initViews(){
        emailEdit = findViewById(R.id.email);
        passwordEdit = findViewById(R.id.password);
        rememberCheck = findViewById(R.id.rememberUser);
        loginButton = findViewById(R.id.loginButton);
        signupButton = findViewById(R.id.signupButton);
        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);

        // The checkbox starts in the state saved at the last successful login; the email is filled
        // in only when it was on.
        boolean remember = AppController.rememberUser(this);
        rememberCheck.setChecked(remember);
        if (remember) {
            emailEdit.setText(PreferenceManager.getDefaultSharedPreferences(this).getString(REMEMBERED_EMAIL, ""));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        // UserNetworking casts this activity to iNetwork in its constructor, so the activity must
        // keep implementing it.
        userNetworking = new UserNetworking(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.loginButton:
                login();
                break;
            case R.id.signupButton:
                startActivity(new Intent(this, SignupActivity.class));
                break;
            default:
                break;
        }
    }

    private void login() {
        // The email is trimmed, but the password is sent exactly as typed, so spaces in it count.
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (email.isEmpty()) {
            emailEdit.setError("Enter your email");
            Toast.makeText(this, "Enter your email", Toast.LENGTH_LONG).show();
            return;
        }
        if (password.isEmpty()) {
            passwordEdit.setError("Enter your password");
            Toast.makeText(this, "Enter your password", Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled until onNetworkFinish, so a second tap can't send another login while one is
        // pending.
        loginButton.setEnabled(false);
        userNetworking.loginJSON(email, password);
    }

    @Override
    public void onNetworkFinish(int status, String result) {
        // Re-enabled for every result, so the user can try again after a failure.
        loginButton.setEnabled(true);
        switch (status) {
            // logged in: result is the user
            case UserNetworking.LOGIN:
                User user = new User();
                // On LOGIN the result is the sign-in response body, parsed into the user.
                user.stringToUser(result);
                AppController.setCurrentUser(user, this);
                // The remember choice and email are stored only after a successful login, so
                // changing the checkbox without logging in changes nothing.
                AppController.setRememberUser(this, rememberCheck.isChecked());
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                if (rememberCheck.isChecked()) {
                    editor.putString(REMEMBERED_EMAIL, emailEdit.getText().toString().trim());
                } else {
                    editor.remove(REMEMBERED_EMAIL);
                }
                editor.apply();
                startActivity(new Intent(this, DashboardActivity.class));
                // finish removes the login screen, so Back from the dashboard doesn't return to
                // it.
                finish();
                break;
            case UserNetworking.WRONG_CREDENTIALS:
                Toast.makeText(this, "Wrong credentials, please try again", Toast.LENGTH_LONG).show();
                break;
            default:
                // Status 0: the result is the server's "message", or else Volley's own message.
                Toast.makeText(this, "Unable to log in: " + result, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
