package cherry.android.com.cherry;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class SplashActivity extends AppCompatActivity
{
    protected static final int DELAY_TIME = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Forces light mode across the whole app before any later screen is shown.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Nothing cancels this runnable, so login starts after 3000 ms even if the splash has been
        // left.
        new Handler().postDelayed(new Runnable()
        {
            /*
             * Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */

            @Override
            public void run() {
                startLogin();

            }
        }, DELAY_TIME);


    }

    protected void startLogin()
    {
        Intent cherryIntent = new Intent(this, LoginActivity.class);
        // If LoginActivity is already in the task, the activities above it are cleared.
        cherryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(cherryIntent);

        return;
    }

}
