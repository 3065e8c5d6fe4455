/*
 * Collects customer and vehicle details for the inspection held by AppController, filling them
 * from that inspection at start and writing them back on save. Leaving the vin or license field,
 * or picking a plate state, starts a vehicle lookup through searchCarfax. on_NetworkFinish or
 * onNetworkError then fills or clears the vehicle fields and, in both cases, chains a customer
 * search whose result is applied through fillFieldsFromCustomer. The fields old_state, old_license
 * and old_vin hold the values of the last search or fill, so a search runs again only when one of
 * them changes. carfax_found and carfax_found_license record whether the last lookup found the
 * vehicle, and they decide which fields a later customer fill keeps.
 */
package cherry.android.com.cherry;

import Models.Customer;
import Models.CustomerGsonAux;
import Models.StateClass;
import Models.Vehicle;

import Networking.ResultError;

import Utils.CustomerSpinners;
import Utils.LoadingPanel;
import Utils.Utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FindCustomerActivity extends SearchStateDelegateActivity implements View.OnClickListener, SearchStateDelegateActivity.SearchStateInterface {
    /**
     * Set true only when a license lookup returns data; while true, a reset through
     * fillFieldsFromCustomer(null) keeps the license, plate state and country/state fields.
     */
    public boolean carfax_found_license;
    EditText fullNameEdit, yearEdit, makeEdit, modelEdit, mileageEdit, descriptionEdit, vinEdit, licenseEdit, phoneEdit, emailEdit;
    ImageView vinScan;
    CustomerSpinners customerSpinners;
    /**
     * Id of the matched customer, or null when none is matched; saveDataIntoCurrentInspection
     * copies it into the inspection's customer.
     */
    public String customer_id = null;
    /**
     * String form of the stored vehicle's id; null means the entered vehicle is saved without an
     * id. A lookup fill, an invalid vin and clearVehicleFields all reset it.
     */
    public String vehicle_id = null;
    /**
     * Values of the last search or fill, with the license and vin held in upper case; the focus
     * listeners compare against them so an unchanged value does not start a new search.
     */
    public String old_state = "";
    public String old_license = "";
    public String old_vin = "";
    /**
     * True after a vehicle lookup returned data, or after loadFromCustomer; a customer fill then
     * keeps the vehicle fields, and the home item may finish the screen.
     */
    public boolean carfax_found;

    /**
     * Shows the loading panel and requests a vehicle lookup built from the current vin, license
     * and plate state. The panel stays up until on_NetworkFinish or onNetworkError hides it.
     */
    public void searchCarfax(boolean is_vin) {
        if(!is_vin) {
            LoadingPanel.Show(FindCustomerActivity.this, "Searching for customer with matching license and state...");
        }
        else {
            LoadingPanel.Show(FindCustomerActivity.this, "Searching for customer with matching vin...");
        }
        Customer.getVehicleCarfax(this, getVehicleParams(), is_vin);
    }

    /**
     * Must run after setContentView, because every findViewById here reads the inflated layout;
     * selectedState is not declared in this class and is assigned here.
     */
    private void initViews() {
        fullNameEdit = findViewById(R.id.fullName);
        yearEdit = findViewById(R.id.year);
        makeEdit = findViewById(R.id.make);
        modelEdit = findViewById(R.id.model);
        mileageEdit = findViewById(R.id.mileage);
        descriptionEdit = findViewById(R.id.description);
        selectedState = findViewById(R.id.selected_state);
        vinScan = findViewById(R.id.vinScan);
        emailEdit = findViewById(R.id.email);
        // The scan icon may be absent from the layout, so its click listener is attached only when
        // the view is found.
        if (vinScan != null) {
            vinScan.setOnClickListener(this);
        }
        vinEdit = findViewById(R.id.vin);
        // On losing focus, the vin is upper-cased and a vin lookup runs only when it differs from
        // old_vin. old_vin is updated before the request, so leaving the field again unchanged
        // does nothing. An invalid vin instead clears vehicle_id, so saving cannot link the entry
        // to the earlier stored vehicle.
        vinEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    vinEdit.setText(vinEdit.getText().toString().toUpperCase());

                    if (!getVehicleParams().getVin().toUpperCase().equals(old_vin)) {
                        if (Vehicle.ValidVin(true, vinEdit.getText().toString())) {
                            old_vin = vinEdit.getText().toString();
                            searchCarfax(true);
                        } else {
                            Toast.makeText(FindCustomerActivity.this, "vin must be 17 characters long to be valid", Toast.LENGTH_LONG).show();
                            vehicle_id = null;
                        }
                    }
                }
            }
        });
        licenseEdit = findViewById(R.id.license);
        // old_vin and old_state are overwritten with the current field values before the test, so
        // for text without surrounding spaces only a changed license starts a search. validate
        // must also pass, which needs a license, a plate state and an accepted vin.
        licenseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    licenseEdit.setText(licenseEdit.getText().toString().toUpperCase());
                    old_vin = vinEdit.getText().toString().toUpperCase();
                    old_state = selectedState.getText().toString();

                    if (validate()) {
                        if (!getVehicleParams().getLicenseState().equals(old_state)
                                | !getVehicleParams().getLicense().toUpperCase().equals(old_license)
                                | !getVehicleParams().getVin().toUpperCase().equals(old_vin)
                                ) {
                            // Recorded before the request, so the same license is not searched
                            // twice in a row.
                            old_license = licenseEdit.getText().toString().toUpperCase();
                            searchCarfax(false);
                        }
                    }
                }
            }
        });
        phoneEdit = findViewById(R.id.phone);

        // Reformats the phone number on every edit and moves the cursor. onTextChanged rewrites
        // the text and computes phoneEditIndex, then afterTextChanged applies that index as the
        // selection.
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable e) {
                // With empty text no formatting took place, so the cursor simply goes to position
                // 0.
                if (phoneEdit.getText().toString().length() == 0) {
                    phoneEdit.setSelection(0);
                } else {
                    // Indexes 0, 4 and 9 sit just before the characters that the deletion rules
                    // below treat as separators, so the cursor is moved past them; any index above
                    // 14 is held at 14.
                    if (phoneEditIndex == 0) {
                        phoneEdit.setSelection(1);
                    }
                    else if (phoneEditIndex == 4) {
                        phoneEdit.setSelection(6);
                    }
                    else if (phoneEditIndex == 9) {
                        phoneEdit.setSelection(10);
                    }
                    else if (phoneEditIndex > 14) {
                        phoneEdit.setSelection(14);
                    }
                    else {
                        phoneEdit.setSelection(phoneEditIndex);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Returning here skips both the reformat and the update of phoneEditIndex, so
                // afterTextChanged sees the empty text and puts the cursor at 0.
                if (phoneEdit.getText().toString().length() == 0) {
                    return;
                }

                // setText below would call this watcher again and recurse, so the watcher is
                // detached until the new text is in place.
                phoneEdit.removeTextChangedListener(this);

                String phoneTxt = Customer.unformatPhone(phoneEdit.getText().toString());
                // removed keeps the count the user actually deleted, because before is raised
                // below to include the extra digit dropped; the gap between the two shifts the
                // cursor.
                int removed = before;

                // deleting a separator also deletes the digit before it; only a single deleted
                // character is taken as one, the digits of a longer deletion are already gone
                if (before == 1 && start == 9) {
                    // txtLeft is the digit count after the removal; the tail from index 6 onwards
                    // is appended only when digits remain past that point, and with fewer than six
                    // digits none is removed.
                    int txtLeft = phoneTxt.length() - before;
                    // Example: digits 1234567890 with one character deleted at index 9 give
                    // txtLeft 9 and fPart 12345, then 7890 is appended, giving 123457890 (the 6 is
                    // dropped) and before becomes 2.
                    String fPart = phoneTxt.substring(0, Math.min(6 - before, phoneTxt.length()));
                    if (txtLeft > 6) {
                        fPart += phoneTxt.substring(6, phoneTxt.length());
                    }

                    phoneTxt = fPart;

                    before++;
                } else if (before == 1 && (start == 4 || start == 5)) {
                    // Example: digits 1234567890 with one character deleted at index 4 give fPart
                    // 12 plus 4567890, giving 124567890 (the 3 is dropped). before becomes 2, or 3
                    // when the deletion was at index 5.
                    int txtLeft = phoneTxt.length() - before;
                    String fPart = phoneTxt.substring(0, Math.min(3 - before, phoneTxt.length()));
                    if (txtLeft > 3) {
                        fPart += phoneTxt.substring(3, phoneTxt.length());
                    }

                    phoneTxt = fPart;

                    before++;
                    if (start == 5) {
                        before++;
                    }
                }

                // At most ten digits are kept, so any digit typed beyond the tenth is dropped
                // before formatting.
                if (phoneTxt.length() > 10) {
                    phoneTxt = phoneTxt.substring(0,10);
                }

                phoneTxt = Customer.formatPhone(phoneTxt);

                phoneEdit.setText(phoneTxt);
                // The watcher is attached again only after setText, so the text this method wrote
                // does not trigger it.
                phoneEdit.addTextChangedListener(this);

                // The cursor target is recorded here and applied in afterTextChanged. A deletion
                // moves it back by the digits the separator rules also removed; typing at index 0
                // moves it forward one place past the leading character.
                phoneEditIndex = start + count;
                // Example: a single deletion at index 9 gives before 2 and removed 1, so the index
                // becomes 9 - 2 + 1 = 8; at index 5, before is 3 and the index becomes 3.
                if (before > 0) {
                    phoneEditIndex += -before + removed;
                } else if (start == 0) {
                    phoneEditIndex += 1;
                }
            }
        });

        // Gaining focus opens the state picker, unless the loading panel is showing. The current
        // license and vin are stored as the last searched values before the picker opens.
        selectedState.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!LoadingPanel.dialog.isShowing()) {
                        old_license = licenseEdit.getText().toString().toUpperCase();
                        old_vin = vinEdit.getText().toString().toUpperCase();

                        startSearchStateActivity();
                    }

                }
            }
        });

        // CustomerSpinners is given the root view, so it depends on the layout being set first;
        // later calls read and set the customer country and state through it.
        customerSpinners = new CustomerSpinners(this, getWindow().getDecorView().getRootView());
    }

    /**
     * Removes the literal text null from the ids and from every text field, turns empty ids into
     * null, and sets the country to USA when it is missing, empty or null. The match is
     * case-sensitive and removes the substring wherever it occurs in the text.
     */
    private void supressNullTextByEmpty() {
        if (vehicle_id != null) {
            if (vehicle_id.equals("")) {
                vehicle_id = null;
            } else {
                vehicle_id = vehicle_id.replace("null", "");
            }
        }

        if (customer_id != null) {
            if (customer_id.equals("")) {
                customer_id = null;
            } else {
                customer_id = customer_id.replace("null", "");
            }
        }

        vinEdit.getText().toString().replace("null", "");
        vinEdit.setText(vinEdit.getText().toString().replace("null", ""));
        fullNameEdit.setText(fullNameEdit.getText().toString().replace("null", ""));
        phoneEdit.setText(phoneEdit.getText().toString().replace("null", ""));
        emailEdit.setText(emailEdit.getText().toString().replace("null", ""));
        if (customerSpinners.getCustCountry() == null) {
            customerSpinners.setCustCountry("USA");
        } else if (customerSpinners.getCustCountry().equals("null") | customerSpinners.getCustCountry().equals("")) {
            customerSpinners.setCustCountry("USA");
        }
        if (customerSpinners.getCustState() == null) {
            customerSpinners.setCustState(null);
        } else if (customerSpinners.getCustState().equals("null") | customerSpinners.getCustState().equals("")) {
            customerSpinners.setCustState(null);
        }
        licenseEdit.setText(licenseEdit.getText().toString().replace("null", ""));
        selectedState.setText(selectedState.getText().toString().replace("null", ""));
        makeEdit.setText(makeEdit.getText().toString().replace("null", ""));
        modelEdit.setText(modelEdit.getText().toString().replace("null", ""));
        yearEdit.setText(yearEdit.getText().toString().replace("null", ""));
        descriptionEdit.setText(descriptionEdit.getText().toString().replace("null", ""));

        // Every fill path ends here, so the keyboard is hidden once the fields are settled.
        hideKeyboard();

    }

    /**
     * Applies a chosen customer record, or resets when given null. When a lookup already found the
     * vehicle, only vehicle_id and mileage are taken, from the first of the customer's vehicles
     * whose vin or license matches case-insensitively. Otherwise the customer's last vehicle
     * supplies vin, make, model, year and description.
     */
    public void fillFieldsFromCustomer(final CustomerGsonAux customer) {
        if (customer != null) {

            if (carfax_found) {
                for(Vehicle vehicle : customer.vehicles) {
                    if(vinEdit.getText().toString().equalsIgnoreCase(vehicle.getVin()) || licenseEdit.getText().toString().equalsIgnoreCase(vehicle.license)) {
                        vehicle_id = Integer.toString(vehicle.id);
                        mileageEdit.setText(vehicle.mileage);
                        break;
                    }
                }
            } else  if (customer.get_last_vehicle() != null) {
                vinEdit.setText(customer.get_last_vehicle().vin);
                vehicle_id = Integer.toString(customer.get_last_vehicle().id);
                makeEdit.setText(customer.get_last_vehicle().make);
                modelEdit.setText(customer.get_last_vehicle().model);
                // A year of zero or less leaves the year field as it was.
                if (customer.get_last_vehicle().year > 0) {
                    yearEdit.setText(String.valueOf(customer.get_last_vehicle().year));
                }
                descriptionEdit.setText(customer.get_last_vehicle().description);
            }

            customer_id = customer.id;
            // If a different name (ignoring case) was already typed, a dialog asks which one to
            // keep. Only choosing the found name also replaces the phone and email. The dialog
            // does not block, so the lines below run before the choice is made.
            if (customer.full_name.length() > 0) {
                if ((fullNameEdit.getText().toString().length() > 0) && (!fullNameEdit.getText().toString().equalsIgnoreCase(customer.full_name))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FindCustomerActivity.this);
                    builder.setMessage("Customer search has found a different name on the account for this vehicle than the currently entered customer name. Which customer name do you wish to use?");
                    builder.setPositiveButton(customer.full_name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            fullNameEdit.setText(customer.full_name);
                            phoneEdit.setText(Customer.formatPhone(customer.phone));
                            emailEdit.setText(customer.email);
                        }
                    });
                    builder.setNegativeButton(fullNameEdit.getText().toString(), null);
                    builder.show();
                } else {
                    fullNameEdit.setText(customer.full_name);
                    phoneEdit.setText(Customer.formatPhone(customer.phone));
                    emailEdit.setText(customer.email);
                }
            }

            licenseEdit.setText(customer.license);

            // A missing or empty country falls back to USA; the state is set only when present, so
            // otherwise the current selection stays.
            if (customer.country != null && !customer.country.equals("")) {
                customerSpinners.setCustCountry(customer.country);
            } else {
                customerSpinners.setCustCountry("USA");
            }

            if (customer.state != null && !customer.state.equals("")) {
                customerSpinners.setCustState(customer.state);
            }

            if (licenseEdit.getText().toString().equals("")) {
                licenseEdit.setText(customer.license);
            }
            // The stored plate state initials are turned into a full state name for the selected
            // country. If that throws, the field keeps its text and a message is logged only when
            // the field is empty.
            if (!customer.license_plate_state.equals("")) {
                try {
                    selectedState.setText(StateClass.GetFullStateName(customerSpinners.getCustCountry(), customer.license_plate_state));
                } catch (Exception e) {
                    if (selectedState.getText().toString().equals("")) {
                        Log.d("StateSearchError", "State not found by country / initials");
                    }
                }
            }

            // Marks the filled values as already searched, so leaving the fields unchanged starts
            // no new lookup.
            old_state = selectedState.getText().toString();
            old_license = licenseEdit.getText().toString().toUpperCase();
            old_vin = vinEdit.getText().toString().toUpperCase();

            supressNullTextByEmpty();
        } else {
            // Vehicle fields are cleared only when no lookup found the vehicle, and plate fields
            // only when the license lookup found nothing; the ids are always cleared. The country
            // set to an empty value here becomes USA in supressNullTextByEmpty.
            if (!carfax_found) {
                vinEdit.setText("");
                makeEdit.setText("");
                modelEdit.setText("");
                yearEdit.setText("");
                descriptionEdit.setText("");
            }
            vehicle_id = null;

            customer_id = null;

            if (!carfax_found_license) {
                licenseEdit.setText("");
                selectedState.setText("");
                customerSpinners.setCustCountry("");
                customerSpinners.setCustState("");
            }

            supressNullTextByEmpty();
        }
    }

    /**
     * Returns the customer with the largest numeric id, keeping the first of equal ids. Ids of
     * zero or below are never chosen, and an empty list gives null. Example: ids 7, 12 and 9
     * return the customer with id 12. An id that is not a number throws NumberFormatException.
     */
    public CustomerGsonAux getLastCustomer(List<CustomerGsonAux> customers) {
        int lastCustomerId = 0;
        CustomerGsonAux last = null;
        for (CustomerGsonAux customer : customers) {
            if(lastCustomerId < Integer.parseInt(customer.id)) {
                lastCustomerId = Integer.parseInt(customer.id);
                last = customer;
            }
        }
        return last;
    }

    /**
     * Reads the make, model, year, engine description and vin from the lookup JSON. getString
     * throws on a missing key, so fields set before that key stay filled, while vehicle_id and the
     * old_* values are updated only when every key is present.
     */
    public void fillFieldsFromCarfaxResponse(String response) {
        try {
            JSONObject carfaxResponse = new JSONObject(response);

            //Parsing of json object
            makeEdit.setText(carfaxResponse.getString("MakeName"));
            modelEdit.setText(carfaxResponse.getString("ModelName"));
            yearEdit.setText(carfaxResponse.getString("Year"));
            descriptionEdit.setText(carfaxResponse.getString("EngineDescription"));
            vinEdit.setText(carfaxResponse.getString("vin"));

            // The looked-up vehicle counts as unsaved until a customer fill finds it among that
            // customer's vehicles and sets the id.
            vehicle_id = null;

            old_state = selectedState.getText().toString();
            old_license = licenseEdit.getText().toString().toUpperCase();
            old_vin = vinEdit.getText().toString().toUpperCase();

        } catch (JSONException e) {
            Log.d("ErrorTryParseReponse", e.getMessage(), e);
        }
    }

    /**
     * Writes the fields into the selected inspection, creating its vehicle first if there is none,
     * and then closes the screen. Only a vin that Vehicle.ValidVin accepts gets this far;
     * otherwise vehicle_id is cleared, a toast is shown and the screen stays open.
     */
    public void saveDataIntoCurrentInspection() {

        if(Vehicle.ValidVin(true, vinEdit.getText().toString())) {

            if (AppController.getSelectedInspection().getVehicle() == null) {
                AppController.getSelectedInspection().setVehicle(new Vehicle());
            }

            AppController.getSelectedInspection().getCustomer().setId(customer_id);

            if (!Utilities.isNullEmptyOrWhiteSpace(vehicle_id)) {
                // An id of 0 is stored as no id, matching loadFromCustomer, which reads 0 back as
                // null.
                if (!vehicle_id.equals("0")) {
                    AppController.getSelectedInspection().getVehicle().setVehicleId(Integer.parseInt(vehicle_id));

                } else {
                    AppController.getSelectedInspection().getVehicle().setVehicleId(null);

                }

            } else {
                // A lookup, an invalid vin or a new customer cleared the id: the vehicle is no
                // longer the stored one.
                AppController.getSelectedInspection().getVehicle().setVehicleId(null);
            }

            AppController.getSelectedInspection().getCustomer().setFullName(fullNameEdit.getText().toString());
            // The formatted text from the field is passed as it is; the model method takes care of
            // reading the formatted form.
            AppController.getSelectedInspection().getCustomer().setPhoneFromFormatted(phoneEdit.getText().toString());
            AppController.getSelectedInspection().getCustomer().setEmail(emailEdit.getText().toString());
            AppController.getSelectedInspection().getCustomer().setState(customerSpinners.getCustState());
            AppController.getSelectedInspection().getCustomer().setCountry(customerSpinners.getCustCountry());
            AppController.getSelectedInspection().getVehicle().setMileage(mileageEdit.getText().toString());
            AppController.getSelectedInspection().getVehicle().setVin(vinEdit.getText().toString());
            AppController.getSelectedInspection().getVehicle().setLicense(licenseEdit.getText().toString());
            AppController.getSelectedInspection().getVehicle().setLicenseState(selectedState.getText().toString());
            AppController.getSelectedInspection().getVehicle().setMake(makeEdit.getText().toString());
            AppController.getSelectedInspection().getVehicle().setModel(modelEdit.getText().toString());
            // A blank year is stored as 0, which loadFromCustomer shows as an empty field.
            if (!Utilities.isNullEmptyOrWhiteSpace(yearEdit.getText().toString())) {
                AppController.getSelectedInspection().getVehicle().setYear(Integer.parseInt(yearEdit.getText().toString()));
            } else {
                AppController.getSelectedInspection().getVehicle().setYear(0);
            }
            AppController.getSelectedInspection().getVehicle().setDescription(descriptionEdit.getText().toString());

            hideKeyboard();
            finish();
        } else {
            vehicle_id = null;
            Toast.makeText(this, "Invalid vin, vin must be 17 characters long or empty", Toast.LENGTH_LONG).show();
        }



    }

    /**
     * Copies the selected inspection's vehicle and customer into the fields; it needs initViews to
     * have run. The old_* values stay empty here, so the first time the vin field loses focus with
     * a valid loaded vin a lookup runs. carfax_found is set so later customer fills keep the
     * loaded vehicle fields and the home item can close the screen.
     */
    private void loadFromCustomer() {
        customer_id = AppController.getSelectedInspection().getCustomer().getId();

        if(AppController.getSelectedInspection().getVehicle() != null) {
            if(AppController.getSelectedInspection().getVehicle().getVehicleId()  != null) {
                // A stored id of 0 is treated as no vehicle id.
                int vehicleId = AppController.getSelectedInspection().getVehicle().getVehicleId();
                if (vehicleId == 0) {
                    vehicle_id = null;
                } else {
                    vehicle_id = AppController.getSelectedInspection().getVehicle().getVehicleId().toString();
                }
            }
            vinEdit.setText(AppController.getSelectedInspection().getVehicle().getVin());
            licenseEdit.setText(AppController.getSelectedInspection().getVehicle().getLicense());

            if (AppController.getSelectedInspection().getVehicle().getYear() != null) {
                int year = AppController.getSelectedInspection().getVehicle().getYear();
                if (year != 0) {
                    yearEdit.setText(AppController.getSelectedInspection().getVehicle().getYear().toString());
                }
            }
            AppController.getSelectedInspection().getVehicle();
            makeEdit.setText(AppController.getSelectedInspection().getVehicle().getMake());
            modelEdit.setText(AppController.getSelectedInspection().getVehicle().getModel());
            if (AppController.getSelectedInspection().getVehicle().getMileage() != null && AppController.getSelectedInspection().getVehicle().getMileage().length() > 0) {
                mileageEdit.setText(AppController.getSelectedInspection().getVehicle().getMileage());
            }
            descriptionEdit.setText(AppController.getSelectedInspection().getVehicle().getDescription());
            selectedState.setText(AppController.getSelectedInspection().getVehicle().getLicenseState());
        }
        fullNameEdit.setText(AppController.getSelectedInspection().getCustomer().getFullName());
        phoneEdit.setText(Customer.formatPhone(AppController.getSelectedInspection().getCustomer().getPhone()));
        emailEdit.setText(AppController.getSelectedInspection().getCustomer().getEmail());
        String country = AppController.getSelectedInspection().getCustomer().getCountry();
        // A missing country defaults to USA, while a missing state leaves the spinner's current
        // selection.
        if (country == null) {
            country = "USA";
        }
        customerSpinners.setCustCountry(country);

        String state = AppController.getSelectedInspection().getCustomer().getState();
        if (state != null) {
            customerSpinners.setCustState(state);
        }

        carfax_found = true;
    }

   /**
    * Any exception, for example when no view has focus, is ignored, so hiding the keyboard never
    * stops the caller.
    */
   private void hideKeyboard() {
       try {
           InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
           imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
       }
       catch (Exception ex) {
       }
   }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_findcustomer, menu);
        return true;
    }

    /**
     * The save item saves, and the screen closes only if the vin is accepted. Any other item
     * closes the screen only when carfax_found is true, or else shows a toast; in both cases the
     * result of the superclass handler is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            hideKeyboard();
            saveDataIntoCurrentInspection();
            return true;
        }
        else
        {
            if(carfax_found) {
                hideKeyboard();
                finish();
            } else {
                Toast.makeText(this, "A vehicle with a valid vin is reqiured", Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The order matters: setContentView must come before initViews, and initViews before
     * loadFromCustomer, which writes into the bound views and spinners. HideLoad then closes any
     * loading panel that may still be showing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //set title from customer name
        if (AppController.getSelectedInspection().getCustomer().getFullName() == null || AppController.getSelectedInspection().getCustomer().getFullName().equals("")) {
            getSupportActionBar().setTitle("New Customer");
        } else {
            getSupportActionBar().setTitle(AppController.getSelectedInspection().getCustomer().getFullName());
        }

        // Keeps the soft keyboard hidden when the screen opens, even though an edit field may take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_find_customer);
        initViews();
        loadFromCustomer();
        LoadingPanel.HideLoad();
    }

    /**
     * Requires a non-blank license and plate state and a vin accepted by Vehicle.ValidVin.
     */
    @Override
    public boolean validate() {
        return validState() && Vehicle.ValidVin(true, vinEdit.getText().toString());
    }

    private boolean validState() {
        return !licenseEdit.getText().toString().trim().equals("") && !selectedState.getText().toString().trim().equals("");
    }

    /**
     * Only the id is cleared; the typed name, phone and email stay, so a save stores them without
     * an id.
     */
    public void clearCustomerFields() {
        customer_id = null;
    }

    /**
     * The vin, license and mileage are kept, so a new search can still use them.
     */
    public void clearVehicleFields() {
        vehicle_id = null;
        modelEdit.setText("");
        makeEdit.setText("");
        yearEdit.setText("");
        descriptionEdit.setText("");
    }

    /**
     * Builds a new Vehicle used only as search input; the vin and license are trimmed, the plate
     * state is not.
     */
    public Vehicle getVehicleParams() {
        Vehicle vehicle = new Vehicle();
        vehicle.setVin(vinEdit.getText().toString().trim());
        vehicle.setLicense(licenseEdit.getText().toString().trim());
        vehicle.setLicenseState(selectedState.getText().toString());
        return vehicle;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vinScan) {
            scanVIN();
        }
    }

    /**
     * Dispatches a successful response by caller. Each vehicle lookup, found or not, goes on to a
     * customer search using the values now in the fields. A response of [] or one containing an
     * errors key counts as not found.
     */
    @Override
    public void on_NetworkFinish(Utilities.RequestType type, Utilities.ApiCalled caller, String data) {
        LoadingPanel.HideLoad();
        switch (caller) {
            case GetCarfaxLicense_Details:
                carfax_found = false;
                carfax_found_license = false;
                // The license lookup sets both flags; the vin lookup below sets only carfax_found,
                // so after a vin match a customer reset still clears the license fields.
                if (data.equals("[]") || data.contains("\"errors\":")) {
                    Utilities.showToast(FindCustomerActivity.this, "Vehicle data not found");
                } else {
                    Utilities.showToast(FindCustomerActivity.this, "Vehicle data found");
                    carfax_found = true;
                    carfax_found_license = true;
                    fillFieldsFromCarfaxResponse(data);
                }

                LoadingPanel.Show(FindCustomerActivity.this, "searching for customer info ...");
                // The fields may have just been filled by the lookup, so the customer search uses
                // the updated vin.
                Customer.getCustomerDetails(FindCustomerActivity.this, getVehicleParams().getLicense(), getVehicleParams().getVin(), false);
                break;
            case GetCarfaxVin_Details:
                carfax_found = false;
                carfax_found_license = false;
                if (data.equals("[]") || data.contains("\"errors\":")) {
                    Utilities.showToast(FindCustomerActivity.this, "Vehicle data not found");
                } else {
                    Utilities.showToast(FindCustomerActivity.this, "Vehicle data found");
                    carfax_found = true;
                    fillFieldsFromCarfaxResponse(data);
                }

                LoadingPanel.Show(FindCustomerActivity.this, "searching for customer info ...");
                // The last argument is true here and false after a license lookup.
                Customer.getCustomerDetails(FindCustomerActivity.this, getVehicleParams().getLicense(), getVehicleParams().getVin(), true);
                break;
            case GetCustomer_Details:
                setTitle("Frequent customer");
                if (data.equals("[]")) {
                    Utilities.showToast(FindCustomerActivity.this, "Customer data not found");
                    fillFieldsFromCustomer(null);
                } else {
                    try {
                        final List<CustomerGsonAux> customersTmp = new Gson()
                                .fromJson(data,
                                        new TypeToken<List<CustomerGsonAux>>() {
                                        }.getType());

                        // An empty list not written exactly as [] falls through with no fill and
                        // no toast.
                        if (customersTmp.size() > 0) {
                            final List<CustomerGsonAux> customers = new ArrayList<CustomerGsonAux>();

                            for (CustomerGsonAux customer : customersTmp) {
                                // Customers with a blank name are dropped; a missing name throws
                                // and ends in the request error toast.
                                if (customer.full_name.trim().length() > 0) {
                                    customers.add(customer);
                                }
                            }

                            if (customers.size() > 0) {
                                Utilities.showToast(FindCustomerActivity.this, "Customer data found");
                                // The names list is one longer than the customer list, and its
                                // last entry starts a new customer. Example: two customers give A,
                                // B, New Customer, and picking position 2 resets through
                                // fillFieldsFromCustomer(null).
                                String customersNames[] = new String[customers.size() + 1];
                                for (CustomerGsonAux customer : customers) {
                                    customersNames[customers.indexOf(customer)] = customer.full_name;
                                }
                                customersNames[customers.size()] = "New Customer";
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        this);
                                builder.setTitle("Select Customer").setItems(
                                        customersNames, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == customers.size()) {
                                                    fillFieldsFromCustomer(null);
                                                } else {
                                                    CustomerGsonAux customer = customers.get(which);

                                                    fillFieldsFromCustomer(customer);
                                                }
                                            }
                                        });
                                builder.create().show();
                            } else {
                                fillFieldsFromCustomer(null);
                                Utilities.showToast(FindCustomerActivity.this, "Customer data not found");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utilities.showToast(FindCustomerActivity.this, "Customer request error");
                    }
                }
                break;
            default:
                break;
        }

        // The state picker opens only when the field gains focus, so focus is cleared here so that
        // a later tap can open the picker again.
        if (selectedState.isFocused()){
            selectedState.clearFocus();
        }
    }

    /**
     * A 401 or 403 error shows a toast and returns at once, so no customer search follows and no
     * field changes. A 500 error shows the server message and leaves the text empty, so the later
     * toast reads just Vehicle or Customer.
     */
    @Override
    public void onNetworkError(Utilities.ApiCalled caller, ResultError resultError) {
        LoadingPanel.HideLoad();

        Log.d("SearchErrorCode", Integer.toString(resultError.code));
        Log.d("SearchError", resultError.message);

        String response;

        switch (resultError.code) {
            case 401:
            case 403:
                Utilities.showToast(FindCustomerActivity.this, "Unauthorized user");
                return;
            case 500:
                Utilities.showToast(FindCustomerActivity.this, "Request error -" + resultError.message);
                response = "";
                break;
            case 404:
                response = "Not found";
                break;
            default:
                response = "request error";
                break;
        }

        // A failed lookup clears the vehicle fields and both flags but still runs the customer
        // search, passing false when a license is entered and true otherwise.
        switch (caller) {
            case GetCarfaxLicense_Details:
            case GetCarfaxVin_Details:
                Utilities.showToast(FindCustomerActivity.this, "Vehicle " + response);
                clearVehicleFields();

                carfax_found = false;
                carfax_found_license = false;
                LoadingPanel.Show(FindCustomerActivity.this, "searching for customer info ...");
                if (!licenseEdit.getText().toString().equals("")) {
                    Customer.getCustomerDetails(FindCustomerActivity.this, getVehicleParams().getLicense(), getVehicleParams().getVin(), false);
                } else {
                    Customer.getCustomerDetails(FindCustomerActivity.this, getVehicleParams().getLicense(), getVehicleParams().getVin(), true);
                }
                break;
            case GetCustomer_Details:
                Utilities.showToast(FindCustomerActivity.this, "Customer " + response);
                // A failed customer search clears only the customer id.
                clearCustomerFields();
                break;
            case GET_PROCEDURE_SERVICES:
                Utilities.showToast(FindCustomerActivity.this, "Services " + response);

                break;
            default:
                break;
        }
    }

    /**
     * Request code 1 is the scan started by scanVIN. The first run of 17 vin characters (digits
     * and letters other than I, O and Q) found in the barcode is used; with no match, the raw text
     * is cut to 17 characters.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("robin","onActivityResult");
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String barcode = data.getStringExtra("key");
                Log.e("robin","onActivityResult barcode=" + barcode);
                Pattern p = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
                Matcher m = p.matcher(barcode);
                if (m.find()) {
                    barcode = m.group();
                }

                // just in case
                if (barcode.length() > 17) {
                    barcode = barcode.substring(0, 17);
                }

                // Setting the text does not go through the vin focus listener, so the lookup is
                // started here directly when the vin is accepted.
                vinEdit.setText(barcode);

                if (Vehicle.ValidVin(true, vinEdit.getText().toString())) {
                    LoadingPanel.Show(FindCustomerActivity.this, "Searching for vin...");
                    searchCarfax(true);
                } else {
                    Toast.makeText(FindCustomerActivity.this, "vin must be 17 characters long to be valid", Toast.LENGTH_LONG).show();
                    vehicle_id = null;
                }
            }
        }
    }

    /**
     * Starts the state picker without a request code, after recording this activity in
     * AppController.past_activity.
     */
    protected void startSearchStateActivity() {
        AppController.past_activity = FindCustomerActivity.this;
        startActivity(new Intent(this, SearchStateActivity.class));
    }

    protected void scanVIN() {
        startActivityForResult(new Intent(FindCustomerActivity.this, ScanningActivity.class), 1);
    }

    /**
     * Runs a license lookup only when the plate state field differs from old_state. The field is
     * compared, not the argument, and old_state is then set to the argument.
     */
    @Override
    public void searchStateCarfax(String state) {
        if (!getVehicleParams().getLicenseState().equals(old_state))
        {
            old_state = state;
            searchCarfax(false);
        }
    }

    /**
     * Cursor target computed in onTextChanged and applied in afterTextChanged; it starts at 0.
     */
    private int phoneEditIndex;
}
