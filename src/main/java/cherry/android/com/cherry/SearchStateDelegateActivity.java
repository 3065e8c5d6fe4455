/*
 * Base activity for screens that open SearchStateActivity: selectedState receives the picked
 * state, and SearchStateInterface is what the search screen calls back through.
 */
package cherry.android.com.cherry;

import Networking.ResultError;

import Utils.Utilities;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class SearchStateDelegateActivity extends AppCompatActivity
{
    public EditText selectedState;

    public interface SearchStateInterface
    {
        void on_NetworkFinish(Utilities.RequestType requestType, Utilities.ApiCalled apiCalled, String result);
        void onNetworkError(Utilities.ApiCalled apiCalled, ResultError resultError);

        boolean validate();
        void searchStateCarfax(String item);
    }
}
