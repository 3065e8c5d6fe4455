/*
 * Signup screen: initViews binds the form fields and the button, and a click on the button runs
 * the Saripaar validator over the annotated fields. onValidationFailed marks each failing field
 * with its message, while onValidationSucceeded builds a JSON body from the trimmed names, email
 * and password and hands it to UserNetworking. Replies come back through onNetworkFinish, which
 * shows a toast for either outcome.
 */
package cherry.android.com.cherry;

import Networking.Networking;
import Networking.UserNetworking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;

import org.json.JSONObject;

/**
 * On a button click the Saripaar annotations below are checked. On success the fields are sent as
 * JSON to UserNetworking.signup, and status SIGNUP moves on to login.
 */
public class SignupActivity extends AppCompatActivity implements Validator.ValidationListener, View.OnClickListener, Networking.iNetwork
{
    @NotEmpty
    EditText firstName;

    @NotEmpty
    EditText lastName;

    @NotEmpty
    @Email
    EditText emailEdit;

    @Password
    EditText passwordEdit;

    @ConfirmPassword
    EditText confirmEdit;

    Button signup;

    Validator validator;

    UserNetworking userNetworking;

    /**
     * Must run after setContentView, since before that findViewById finds no views and every field
     * stays null.
     */
    private void initViews(){
        firstName = findViewById(R.id.first_name);
        lastName = findViewById(R.id.last_name);
        emailEdit = findViewById(R.id.email);
        passwordEdit = findViewById(R.id.password);
        confirmEdit = findViewById(R.id.confirm_password);
        signup = findViewById(R.id.signupButton);
        if(signup != null ){
            signup.setOnClickListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initViews();
        validator = new Validator(this);
        validator.setValidationListener(this);
        // This activity is passed in and implements Networking.iNetwork, whose onNetworkFinish
        // below handles the replies.
        userNetworking = new UserNetworking(this);
    }

    @Override
    public void onValidationSucceeded() {

        JSONObject params = convertToJSON();
        userNetworking.signup(params);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {

        // A failing EditText gets an inline error next to the field; a failure on any other view
        // is shown as a long toast.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Only the signup button is handled; any other view id does nothing.
        switch (view.getId())
        {
            case R.id.signupButton :
                validator.validate();
                break;
            default:
                break;
        }

    }

    @Override
    public void onNetworkFinish(int status, String result) {

        // Status 0 carries an error message in result, and SIGNUP means it succeeded. Every other
        // status is ignored.
        switch(status){
            // error
            case 0:
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                break;
            // signup success
            case UserNetworking.SIGNUP:
                Toast.makeText(this,
                        "You have successfully signed up.  Use your credentials to login.",
                        Toast.LENGTH_LONG).show();
                // Login is started without finishing this activity, so back from login returns to
                // the signup form.
                startLoginActivity();

            default:
                break;
        }
    }

    /**
     * The confirm field is left out of the body; if a put throws, the error is logged and the
     * partly filled object is still returned.
     */
    private JSONObject convertToJSON(){
        JSONObject header = new JSONObject();
        try {
            header.put("first_name", getText(firstName));
            header.put("last_name", getText(lastName));
            header.put("email", getText(emailEdit));
            header.put("password", getText(passwordEdit));
        } catch (Exception e) {
            Log.d(getClass().toString(), e.getMessage(), e);
        }
        return header;
    }

    private String getText(EditText value) {
        // Strips leading and trailing whitespace, so " Ann " is sent as "Ann".
        return value.getText().toString().trim();
    }

    protected void startLoginActivity()
    {
        Intent cherryIntent = new Intent(this, LoginActivity.class);
        startActivity(cherryIntent);
        return;
    }


}
