/*
 * Drives a manual test screen where each button fires one request through the user, store,
 * customer or inspection networking helpers, and each listed response comes back through
 * onNetworkFinish with an integer tag that chooses how it is logged or stored. The logged-in user
 * is shared state: a LOGIN reply builds it, a PROCEDURES reply fills its selected store, and a
 * PROCEDURE_SERVICES reply fills the selected procedure. The buttons must therefore be pressed in
 * that order before an inspection is created. A camera picture taken beforehand supplies the image
 * that the services reply attaches as icons.
 */
package cherry.android.com.cherry.Tests;

import CherryException.ProcedureException;

import Models.Service.Service;
import Models.User;
import Models.Vehicle;

import Networking.CustomerNetworking;
import Networking.InspectionNetworking;
import Networking.Networking;
import Networking.StoreNetworking;
import Networking.UserNetworking;

import Utils.Utilities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cherry.android.com.cherry.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Activity for manually exercising the network calls and logging their results.
* */

public class Test extends AppCompatActivity implements View.OnClickListener, Networking.iNetwork
{
    final String TAG = "NETWORK_TESTS";
    /**
     * When true, every logTest message is also shown as a short toast as well as logged.
     */
    final boolean displayToast = true;

    Button btnLogin, btnLogout, btnGetStores, btnGetProcedures, btnGetServices, btnGetCustomer, btnGetVehicle, btnTakePicture, btnCreateInspection;
    UserNetworking userNet;
    StoreNetworking storeNet;
    CustomerNetworking customerNet;
    InspectionNetworking inspectionNet;
    User user;
    /**
     * Prefix that turns the encoded picture into a data URI for the service icons.
     */
    final String base64Format = "data:image/jpg;base64,";
    /**
     * Null until a camera result arrives in onActivityResult; each later picture replaces it.
     */
    String base64Image;

    /**
     * Binds the nine buttons and sends all of their clicks to this activity's onClick.
     */
    private void initViews()
    {
        btnLogin             = findViewById(R.id.loginButton);
        btnLogout            = findViewById(R.id.logoutButton);
        btnGetStores         = findViewById(R.id.getStoresButton);
        btnGetProcedures     = findViewById(R.id.getProceduresButton);
        btnGetServices       = findViewById(R.id.getServicesButton);
        btnGetCustomer       = findViewById(R.id.getCustomerButton);
        btnGetVehicle        = findViewById(R.id.getVehicleButton);
        btnTakePicture       = findViewById(R.id.btnTakePicture);
        btnCreateInspection  = findViewById(R.id.btnCreateInspection);

        btnLogin.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnGetStores.setOnClickListener(this);
        btnGetProcedures.setOnClickListener(this);
        btnGetServices.setOnClickListener(this);
        btnGetCustomer.setOnClickListener(this);
        btnGetVehicle.setOnClickListener(this);
        btnTakePicture.setOnClickListener(this);
        btnCreateInspection.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        initViews();
        userNet      = new UserNetworking(this);
        storeNet     = new StoreNetworking(this);
        customerNet  = new CustomerNetworking(this);
        inspectionNet= new InspectionNetworking(this);
    }

    @Override
    public void onClick(View view)
    {
        // Every case except login and the picture reads user, which stays null until a login
        // response (UserNetworking.LOGIN) arrives, so the others wait for a login first.
        if (user == null && view.getId() != R.id.loginButton && view.getId() != R.id.btnTakePicture)
        {
            logTest("Log in first");
            return;
        }
        switch (view.getId())
        {
            case R.id.loginButton:
                // Login uses fixed credentials; the reply is handled under UserNetworking.LOGIN or
                // WRONG_CREDENTIALS.
                userNet.loginJSON("tester@example.com", "PASSWORD_PLACEHOLDER");
                break;
            case R.id.getStoresButton:
                storeNet.getStores(user.getAuth_token());
                break;
            case R.id.getProceduresButton:
                // Asks for the procedures of the first store in the user's list, so the login
                // reply must hold at least one store; this is the same store that the LOGIN case
                // selects with index 0.
                storeNet.getProcedures(user.getAuth_token(), user.getUserStore().get(0).getId());
                break;
            case R.id.getServicesButton:
                 // Needs a selected procedure, only set once a PROCEDURES response succeeds.
                 storeNet.getProcedureServices(user.getAuth_token(), user.getSelectedStore().getSelectedProcedure().getId(), user.getSelectedStore().getId());
                break;
            case R.id.getCustomerButton:
                // Both vehicle lookups send the same plate and state, built by searchVehicle.
                customerNet.getVehicle(user.getAuth_token(), searchVehicle());
                break;
            case R.id.getVehicleButton:
                customerNet.getVehicleCarfax(user.getAuth_token(), searchVehicle(), false);
                break;
            case R.id.logoutButton:
                userNet.logout(user.getAuth_token());
                break;
            case R.id.btnTakePicture:
                takePicture();
                break;
            case R.id.btnCreateInspection:
                createInspection();
                break;
        }
    }

    private void createInspection()
    {
        // jsonFromInspections walks the selected procedure's services, so the services reply must
        // have been handled first.
        inspectionNet.createInspection(jsonFromInspections(), user.getAuth_token());
    }

    private void takePicture()
    {
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can handle the capture intent; then nothing
        // starts and base64Image keeps its previous value.
        if(takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Request code that onActivityResult checks to recognise the camera result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    public void onNetworkFinish(int tag, String response)
    {
        // Tags not listed here are ignored. 0 marks a failed request and 500 a server error.
        switch (tag)
        {
            case 0:
                logTest("FAILED REQUEST");
                break;
            case UserNetworking.WRONG_CREDENTIALS:
                logTest("Bad credentials");
                break;
            case UserNetworking.LOGIN:
                logTest("Logged in successfully");
                // A fresh User replaces any earlier one, so a second login drops the stores,
                // procedures and services loaded before it.
                user = new User();
                user.stringToUser(response);
                user.setSelectedStore(0);
                break;
            case StoreNetworking.PROCEDURES:
                logTest("Retrieved Procedure");
                try {
                    // If loading throws ProcedureException, only a toast is shown and the selected
                    // procedure stays as it was.
                    user.getSelectedStore().loadProceduresFromString(response);
                    user.getSelectedStore().setSelectedProcedure(0);
                }
                catch (ProcedureException e)
                {
                    Utilities.showToast(this, "Unable to retrieve procedure");
                }
                break;
            case StoreNetworking.PROCEDURE_SERVICES:
                logTest("Retrieved Services");
                user.getSelectedStore().getSelectedProcedure().loadServicesFromString(response, this);
                // The first two services get test item types and the current picture as their
                // icon, so the reply must hold at least two services. The icon uses whatever
                // base64Image holds at this moment, so take the picture before fetching services.
                Service s1 = user.getSelectedStore().getSelectedProcedure().getServices().get(0);
                Service s2 = user.getSelectedStore().getSelectedProcedure().getServices().get(1);
                s1.setItemType("rec");
                s1.setIcon(base64Format + base64Image);
                s2.setItemType("att");
                s2.setIcon(base64Format + base64Image);
                // The first service becomes the selected one, in the same way the store and
                // procedure were selected at index 0.
                user.getSelectedStore().getSelectedProcedure().setSelectedService(0);
                break;
            case CustomerNetworking.GET_CUSTOMER:
                logTest("Retrieved Customer");
                break;
            case CustomerNetworking.NO_CUSTOMER_FOUND:
                logTest("No Customer Found");
                break;
            case CustomerNetworking.CARFAX_LICENSE_SEARCH:
                logTest("Vehicle Found by license");
                break;
            case CustomerNetworking.CARFAXV_VIN_SEARCH:
                logTest("Vehicle Found by vin");
                break;
            case StoreNetworking.STORES:
                logTest("Retrieved Stores");
                break;
            case 500:
                logTest("Server Error");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            // A capture intent with no output location returns a small thumbnail Bitmap under the
            // "data" extra.
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            // Encoded by Utilities.encodeImage and kept for the next services reply.
            base64Image = Utilities.encodeImage(imageBitmap);
        }
    }

    private void logTest(String log)
    {
        Log.d(TAG, log);
        if(displayToast) Toast.makeText(this, log, Toast.LENGTH_SHORT).show();
    }

    public JSONObject jsonFromInspections()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            // The store and procedure ids and every service_id must be numeric strings; parseInt
            // throws NumberFormatException, which is not caught here.
            jsonObject.put("store_id", Integer.parseInt(user.getSelectedStore().getId()));
            jsonObject.put("procedure_id", Integer.parseInt(user.getSelectedStore().getSelectedProcedure().getId()));
            jsonObject.put("vehicle_id", 1);
            jsonObject.put("mileage", "100");


            JSONArray jsonArray = new JSONArray();
            // One array entry per service, in list order.
            for(Service s : user.getSelectedStore().getSelectedProcedure().getServices())
            {
                JSONObject json = new JSONObject();
                json.put("service_id", Integer.parseInt(s.getService_id()));
                try
                {
                    int qty = Integer.parseInt(s.getQty());
                    // Negative and unparsable quantities are sent as 0, and so is null, which
                    // parseInt rejects with NumberFormatException. For example, "-2" gives 0,
                    // "abc" gives 0 and "3" gives 3.
                    if(qty <= -1)
                    {
                        json.put("qty", 0);
                    }
                    else
                        json.put("qty", qty);
                }catch (NumberFormatException e)
                {
                    json.put("qty", 0);
                }
                // Every service is sent with status 1.
                json.put("status", 1);
                json.put("comment", s.getChosenComment());
                json.put("item_type", s.getItemType());
                json.put("icon", s.getPhoto());
                jsonArray.put(json);
            }
            jsonObject.put("inspections_services_attributes", jsonArray);

        }catch (JSONException e)
        {
            // A JSONException is only logged, and the object is returned with whatever keys were
            // put before the failure.
            Log.d("jsonFromInspections", e.getMessage(), e);
        }

        return jsonObject;
    }

    private JSONObject getCustSearchParams()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("license", "y393zp");
            jsonObject.put("license_plate_state", "UT");
        }catch (JSONException e)
        {
            Log.d("searchCustomerVin", e.getMessage(), e);
        }
        return jsonObject;
    }

    // A vehicle with the plate and state of getCustSearchParams.
    private Vehicle searchVehicle()
    {
        // The parameters are rebuilt on each call, so every search sends the same fixed plate and
        // state.
        JSONObject params = getCustSearchParams();
        Vehicle vehicle = new Vehicle();
        vehicle.setLicense(params.optString(Vehicle.LICENSE));
        vehicle.setLicenseState(params.optString(Vehicle.LICENSE_STATE));
        return vehicle;
    }
}
