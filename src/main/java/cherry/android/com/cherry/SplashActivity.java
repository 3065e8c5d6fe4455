package cherry.android.com.cherry;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class SplashActivity extends AppCompatActivity
{
    protected static final int DELAY_TIME = 3000;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Forces light mode across the whole app before any later screen is shown.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Login starts after 3000 ms unless the splash is destroyed first, which cancels it.
        handler.postDelayed(new Runnable()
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

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void startLogin()
    {
        Intent cherryIntent = new Intent(this, LoginActivity.class);
        // If LoginActivity is already in the task, the activities above it are cleared.
        cherryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(cherryIntent);
        // Back from the login screen leaves the app instead of returning to the splash.
        finish();

        return;
    }

}
