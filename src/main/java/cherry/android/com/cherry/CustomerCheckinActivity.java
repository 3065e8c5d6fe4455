/*
 * Android screen that collects the customer, vehicle and pre-greet service choices for the
 * inspection held by AppController. On creation it binds the views, ties each default PreGreetItem
 * to a checkbox or radio button, and fills the fields from that inspection. Leaving the plate
 * field or picking a state starts a Carfax lookup by license, and a typed or scanned VIN starts
 * one by VIN. on_NetworkFinish and onNetworkError chain a license lookup into a customer details
 * query whose result fills name, phone and email. foundVehicle, customer_id, old_state/old_license
 * and the carfax flags are shared across these steps, and Complete writes everything back to the
 * inspection and closes the screen.
 */
package cherry.android.com.cherry;

import Models.Customer;
import Models.CustomerGsonAux;
import Models.PreGreetItem;
import Models.SelectedPreGreetItem;
import Models.Vehicle;

import Networking.ResultError;

import Utils.LoadingPanel;
import Utils.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCheckinActivity extends SearchStateDelegateActivity implements View.OnClickListener, SearchStateDelegateActivity.SearchStateInterface {

	private TextView tvVehicleInfo;
	private EditText etCustomerName, etCustomerPhone, etCustomerEmail, etPlateNumber, etCustomerMileage;
	private TextView tvPreviousChoice, tvSignatureUpgradeDesc;
	private TextView tvConventionalPrice, tvSyntheticBlendPrice, tvHighMileagePrice, tvFullSyntheticPrice, tvUltraFullSyntheticPrice;
    private RadioButton rbConventional, rbSyntheticBlend, rbHighMileage, rbFullSynthetic, rbUltraFullSynthetic;
	private TextView tvSignatureUpgradePrice, tvRotateTiresPrice, tvWipersPrice, tvPastDuePrice, tvCleanerPrice, tvEngineProtectionPrice;
	private AppCompatCheckBox cbSignatureUpgrade, cbRotateTires, cbWipers, cbPastDue, cbCleaner, cbEngineProtection;
	private Button bComplete;
	/**
	 * Set by on_NetworkFinish and onNetworkError. carfax_found is true after any Carfax hit, and
	 * carfax_found_license only after a hit from a license lookup. fillFieldsFromCustomer(null)
	 * reads them to decide whether to keep the vehicle info, plate and state.
	 */
	public boolean carfax_found_license;
	public boolean carfax_found;
	/**
	 * Null marks a customer that will need to be created. It is set from the inspection, from a
	 * chosen customer, or cleared for a new one, and saveData stores it on the inspection's
	 * customer.
	 */
	public String customer_id=null;
	/**
	 * Last state and uppercased plate the fields were synced to. Lookups compare against them so
	 * that leaving a field unchanged does not query again.
	 */
	public String old_state="";
	public String old_license="";
	/**
	 * Vehicle being checked in. It is built from a Carfax response, merged from a customer's last
	 * vehicle, or created to hold a VIN; an id of null flags that it must be created. saveData
	 * stores it on the inspection.
	 */
	public Vehicle foundVehicle;
	private TextView tvCorrectVehicle;
	/**
	 * Filled by setupFields, each entry bound to one widget. It must exist before loadFromCustomer
	 * and fillFieldsFromCustomer look items up in it.
	 */
	private List<PreGreetItem> preGreetItems;
	/**
	 * Cursor position computed in onTextChanged and applied in the afterTextChanged call that
	 * follows the rewrite.
	 */
	private int phoneEditIndex;


	/**
	 * Must run before loadFromCustomer, because it calls setupFields, which creates preGreetItems
	 * and binds their widgets. Besides finding the views, it installs the phone formatter, the
	 * plate and state lookups, the oil radio exclusivity and the upgrade visibility.
	 */
	private void initViews()
	{
		RelativeLayout headerTemplate = findViewById(R.id.headerRelativeLayout);
		final TextView headerTitle = findViewById(R.id.headerTextView);
		etPlateNumber = findViewById(R.id.etPlateNumber);
		// selectedState is not declared in this class. It is assigned here and read by the focus
		// listeners, validState, getVehicleParams and saveData.
		selectedState = findViewById(R.id.etPlateState);
		tvVehicleInfo = findViewById(R.id.tvVehicleInfo);
		etCustomerName = findViewById(R.id.etCustomerName);
		etCustomerPhone = findViewById(R.id.etCustomerPhone);
		etCustomerEmail = findViewById(R.id.etCustomerEmail);
		etCustomerMileage = findViewById(R.id.etCustomerMileage);
		tvPreviousChoice = findViewById(R.id.tvPreviousChoice);
		LinearLayout llConventional = findViewById(R.id.llConventional);
		rbConventional = findViewById(R.id.rbConventional);
		tvConventionalPrice = findViewById(R.id.tvConventionalPrice);
		LinearLayout llSyntheticBlend = findViewById(R.id.llSyntheticBlend);
		rbSyntheticBlend = findViewById(R.id.rbSyntheticBlend);
		tvSyntheticBlendPrice = findViewById(R.id.tvSyntheticBlendPrice);
		LinearLayout llHighMileage = findViewById(R.id.llHighMileage);
		rbHighMileage = findViewById(R.id.rbHighMileage);
		tvHighMileagePrice = findViewById(R.id.tvHighMileagePrice);
		LinearLayout llFullSynthetic = findViewById(R.id.llFullSynthetic);
		rbFullSynthetic = findViewById(R.id.rbFullSynthetic);
		tvFullSyntheticPrice = findViewById(R.id.tvFullSyntheticPrice);
		LinearLayout llUltraFullSynthetic = findViewById(R.id.llUltraFullSynthetic);
		rbUltraFullSynthetic = findViewById(R.id.rbUltraFullSynthetic);
		tvUltraFullSyntheticPrice = findViewById(R.id.tvUltraFullSyntheticPrice);
		LinearLayout llSignatureUpgrade = findViewById(R.id.llSignatureUpgrade);
		cbSignatureUpgrade = findViewById(R.id.cbSignatureUpgrade);
		tvSignatureUpgradePrice = findViewById(R.id.tvSignatureUpgradePrice);
		tvSignatureUpgradeDesc = findViewById(R.id.tvSignatureUpgradeDesc);
		LinearLayout llRotateTires = findViewById(R.id.llRotateTires);
		cbRotateTires = findViewById(R.id.cbRotateTires);
		tvRotateTiresPrice = findViewById(R.id.tvRotateTiresPrice);
		LinearLayout llWipers = findViewById(R.id.llWipers);
		cbWipers = findViewById(R.id.cbWipers);
		tvWipersPrice = findViewById(R.id.tvWipersPrice);
		LinearLayout llPastDue = findViewById(R.id.llPastDue);
		cbPastDue = findViewById(R.id.cbPastDue);
		tvPastDuePrice = findViewById(R.id.tvPastDuePrice);
		LinearLayout llCleaner = findViewById(R.id.llCleaner);
		cbCleaner = findViewById(R.id.cbCleaner);
		tvCleanerPrice = findViewById(R.id.tvCleanerPrice);
		LinearLayout llEngineProtection = findViewById(R.id.llEngineProtection);
		cbEngineProtection = findViewById(R.id.cbEngineProtection);
		tvEngineProtectionPrice = findViewById(R.id.tvEngineProtectionPrice);
		bComplete = findViewById(R.id.bComplete);
		tvCorrectVehicle = findViewById(R.id.tvCorrectVehicle);

		// onTextChanged rewrites the whole text in formatted form and stores a cursor index;
		// afterTextChanged then places the cursor so it lands after any inserted formatting
		// characters.
		etCustomerPhone.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (etCustomerPhone.getText().toString().length() == 0)
				{
					etCustomerPhone.setSelection(0);
					return;
				}

				// Index 0 moves to 1, 4 to 6 and 9 to 10, so the cursor skips past formatting
				// characters. Anything beyond 14 is clamped to 14, and other indexes are used as
				// computed.
				if (phoneEditIndex == 0)
				{
					etCustomerPhone.setSelection(1);
					return;
				}

				if (phoneEditIndex == 4)
				{
					etCustomerPhone.setSelection(6);
					return;
				}

				if (phoneEditIndex == 9)
				{
					etCustomerPhone.setSelection(10);
					return;
				}

				if (phoneEditIndex > 14)
				{
					etCustomerPhone.setSelection(14);
					return;
				}

				etCustomerPhone.setSelection(phoneEditIndex);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newPhoneValue = "";

				// An empty field is left as it is, with no reformatting and no cursor index
				// update.
				if (etCustomerPhone.getText().toString().length() == 0)
				{
					return;
				}

				// Removed so that the setText below does not re-enter this watcher; it is added
				// back right after.
				etCustomerPhone.removeTextChangedListener(this);

				newPhoneValue = Models.Customer.unformatPhone(etCustomerPhone.getText().toString());
				// Holds the real deletion count. The separator rules below raise before by the
				// extra digits they drop, and the difference moves the cursor back.
				int removed = before;

				// Only a single deleted character is taken as a separator backspaced over; the
				// digits of a longer deletion are already gone.
				if (before == 1)
				{
					if (start == 9)
					{
						// Deleting the separator at 9 also removes the digit just before it. The
						// indexes here count digits, not text characters. Example: with digits
						// "5551234567" and one character removed at 9, the prefix "55512" plus
						// "4567" gives "555124567". With fewer than six digits none is removed.
						int characters_to_remove = 6 - before;
						int new_phone_length = newPhoneValue.length() - before;

						String remainingPrefix = newPhoneValue.substring(0, Math.min(characters_to_remove, newPhoneValue.length()));

						if (new_phone_length > 6)
						{
							newPhoneValue = remainingPrefix + newPhoneValue.substring(6, newPhoneValue.length());
						}
						else
						{
							newPhoneValue = remainingPrefix;
						}

						before++;
					}
					else if (start == 4 || start == 5)
					{
						int characters_to_remove = 3 - before;
						int new_phone_length = newPhoneValue.length() - before;

						String remainingPrefix = newPhoneValue.substring(0, Math.min(characters_to_remove, newPhoneValue.length()));

						if (new_phone_length > 3)
						{
							newPhoneValue = remainingPrefix + newPhoneValue.substring(3, newPhoneValue.length());
						}
						else
						{
							newPhoneValue = remainingPrefix;
						}

						before++;

						if (start == 5)
						{
							before++;
						}
					}
				}

				// Caps the number at ten digits, so pasting twelve digits keeps the first ten.
				if (newPhoneValue.length() > 10)
				{
					newPhoneValue = newPhoneValue.substring(0, 10);
				}

				etCustomerPhone.setText(Models.Customer.formatPhone(newPhoneValue));
				etCustomerPhone.addTextChangedListener(this);

				// A deletion moves the index back by the digits the separator rules also removed.
				// After removing the character at 9 (before is now 2), the index is 8. Typing at 0
				// moves it one further, past the first separator.
				phoneEditIndex = count + start;
				if (before > 0) // deleting
				{
					phoneEditIndex += (-before + removed);
				}
				else if (start == 0) // inserting at beginning
				{
					phoneEditIndex++;
				}
			}
		});

		// When the plate field loses focus, its text is uppercased. A Carfax search starts only
		// when both plate and state are filled and the plate differs from old_license. old_license
		// is updated first, so leaving the field again without edits does not repeat the lookup.
		etPlateNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					etPlateNumber.setText(etPlateNumber.getText().toString().toUpperCase());
					old_state = selectedState.getText().toString();
					if(validate() &&
							(!selectedState.getText().toString().equals(old_state) | !etPlateNumber.getText().toString().toUpperCase().equals(old_license)))
					{
						old_license = etPlateNumber.getText().toString().toUpperCase();
						searchCarfax();
					}
				}

			}
		});

        // Gaining focus opens the state search screen unless the loading dialog is showing. The
        // current plate is recorded first so the later state-based search does not treat it as
        // changed.
        selectedState.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus && !LoadingPanel.dialog.isShowing())
                {
					old_license = etPlateNumber.getText().toString().toUpperCase();
					startSearchStateActivity();
                }

            }
        });

        setupFields();

		// Makes the five oil radio buttons mutually exclusive: a click clears all five, then
		// checks the one clicked.
		final View.OnClickListener btnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				rbConventional.setChecked(false);
				rbSyntheticBlend.setChecked(false);
				rbHighMileage.setChecked(false);
				rbFullSynthetic.setChecked(false);
				rbUltraFullSynthetic.setChecked(false);
				rb.setChecked(true);
			}
		};

		final View.OnClickListener useBoxClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppCompatCheckBox cb = (AppCompatCheckBox) v;
			}
		};

		rbConventional.setOnClickListener(btnClickListener);
		rbSyntheticBlend.setOnClickListener(btnClickListener);
		rbHighMileage.setOnClickListener(btnClickListener);
		rbFullSynthetic.setOnClickListener(btnClickListener);
		rbUltraFullSynthetic.setOnClickListener(btnClickListener);
		cbSignatureUpgrade.setOnClickListener(useBoxClickListener);
		cbRotateTires.setOnClickListener(useBoxClickListener);
		cbWipers.setOnClickListener(useBoxClickListener);
		cbPastDue.setOnClickListener(useBoxClickListener);
		cbCleaner.setOnClickListener(useBoxClickListener);
		cbEngineProtection.setOnClickListener(useBoxClickListener);
		bComplete.setOnClickListener(this);
		tvCorrectVehicle.setOnClickListener(this);

		// The signature upgrade row and its description are shown only when the current user's
		// selected store allows upgrades.
		if (AppController.getCurrentUser().getSelectedStore().showUpgrade()) {
			llSignatureUpgrade.setVisibility(View.VISIBLE);
			tvSignatureUpgradeDesc.setVisibility(View.VISIBLE);
		}
		else {
			llSignatureUpgrade.setVisibility(View.GONE);
			tvSignatureUpgradeDesc.setVisibility(View.GONE);
		}


	}

	/**
	 * Complete saves and closes. The vehicle info text opens a dialog where a VIN can be typed or
	 * scanned.
	 */
	public void onClick(View v) {
		if(v == bComplete)
		{
			saveData();
		}
		else if(v == tvCorrectVehicle)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(CustomerCheckinActivity.this);
			builder.setTitle("Enter VIN");

			final EditText input = new EditText(CustomerCheckinActivity.this);
			builder.setView(input);

			// The buttons get null listeners here and real ones in onShow. An AlertDialog
			// dismisses on any button click through its own listeners, and replacing them lets OK
			// keep the dialog open when the VIN is invalid.
			builder.setNeutralButton("Scan", null);
			builder.setPositiveButton("OK", null);
			builder.setNegativeButton("Cancel", null);

			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {

					Button checkinButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					checkinButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// On a valid VIN, it is stored on foundVehicle (created if needed),
							// the dialog closes and the Carfax lookup runs with the VIN flag true.
							// Otherwise the input shows an error and the dialog stays open.
							if(Vehicle.ValidVin(false, input.getText().toString()))
							{
								if(foundVehicle == null)
								{
									foundVehicle = new Vehicle();
								}
								foundVehicle.setVin(input.getText().toString());
								dialog.dismiss();
								LoadingPanel.Show(CustomerCheckinActivity.this,"Searching for customer with matching vin...");
								Customer.getVehicleCarfax(CustomerCheckinActivity.this, foundVehicle, true);
							}
							else
							{
								input.setError("vin must be 17 characters long to be valid");
							}
						}
					});

					Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});

					// Scan opens the scanner and closes this dialog; the scanned text arrives in
					// onActivityResult under request code 1.
					Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					neutralButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							scanVIN();
							dialog.dismiss();
						}
					});

				}
			});
			dialog.show();
		}
	}

	/**
	 * Order matters: initViews must bind the widgets and build preGreetItems before
	 * loadFromCustomer fills them. The loading panel is hidden last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppController.functionReport();
		setContentView(R.layout.activity_customer_checkin);
		initViews();
		loadFromCustomer();
		LoadingPanel.HideLoad();
	}

	public boolean validate() {
		return validState();
	}

	/**
	 * Runs a license search only when the current state text differs from old_state, and records
	 * the new state name first.
	 */
	@Override
	public void searchStateCarfax(String stateName) {
		if(!getVehicleParams().getLicenseState().equals(old_state))
		{
			old_state = stateName;
			searchCarfax();
		}
	}

	/**
	 * Both the trimmed plate and the trimmed state text must be non-empty; whitespace alone counts
	 * as empty.
	 */
	private boolean validState() {
		if (!etPlateNumber.getText().toString().trim().equals("") && !selectedState.getText().toString().trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A fresh Vehicle holding the trimmed plate, the state text and foundVehicle's VIN, if any.
	 */
	public Vehicle getVehicleParams() {
		Vehicle params = new Vehicle();
		params.setLicense(etPlateNumber.getText().toString().trim());
		params.setLicenseState(selectedState.getText().toString());
		if (foundVehicle != null) {
			params.setVin(foundVehicle.getVin());
		}
		return params;
	}

	/**
	 * License-based Carfax lookup: the VIN flag is false and the parameters come from the current
	 * fields.
	 */
	public void searchCarfax() {
		LoadingPanel.Show(this, "Searching for customer with matching license and state...");
		Customer.getVehicleCarfax(this, getVehicleParams(),  false);
	}

	/**
	 * The loading panel is hidden first because each branch may start a new request and show it
	 * again. An empty array "[]" or any text containing "errors" counts as not found.
	 */
	public void on_NetworkFinish(Utilities.RequestType requestType, Utilities.ApiCalled calledType, String response) {
		LoadingPanel.HideLoad();
		switch (calledType) {
		// A VIN lookup sets only carfax_found and does not go on to a customer query.
		case GetCarfaxVin_Details:
				carfax_found = false;
				carfax_found_license = false;
				if (response.equals("[]") || response.contains("\"errors\":")) {
					Utilities.showToast(this, "Vehicle data not found");
				} else {
					Utilities.showToast(this, "Vehicle data found");
					carfax_found = true;
					fillFieldsFromCarfaxResponse(response);
				}
			break;
		// After a license lookup, whether or not it found a vehicle, a customer details query
		// always follows with the current plate and VIN.
		case GetCarfaxLicense_Details:
			carfax_found = false;
			carfax_found_license = false;
			if (response.equals("[]") || response.contains("\"errors\":")) {
				Utilities.showToast(this, "Vehicle data not found");
			} else {
				Utilities.showToast(this, "Vehicle data found");
				carfax_found = true;
				carfax_found_license = true;
				fillFieldsFromCarfaxResponse(response);
			}
			LoadingPanel.Show(this, "searching for customer info ...");
			Customer.getCustomerDetails(this, getVehicleParams().getLicense(), getVehicleParams().getVin(), false);
			break;
		// The title is set whatever the result. Customers with a blank full_name are dropped, and
		// the chooser lists the rest with "New Customer" last. With two named customers, names has
		// three entries and choosing index 2 fills the fields as a new customer. An empty parsed
		// list fills nothing.
		case GetCustomer_Details:
			setTitle("Frequent customer");
			if (response.equals("[]")) {
				Utilities.showToast(this, "Customer data not found");
			} else {

                Gson gson = new Gson();
                Type resultType = new TypeToken<List<CustomerGsonAux>>(){}.getType();
                final List<CustomerGsonAux> customers = gson.fromJson(response, resultType);

                if(customers.size() > 0) {

                    final List<CustomerGsonAux> trueCustomers = new ArrayList<CustomerGsonAux>();

                    for (CustomerGsonAux customer : customers) {
                        if(customer.full_name.trim().length() > 0) {
                            trueCustomers.add(customer);
                        }
                    }

                    if(trueCustomers.size() > 0) {
                        Utilities.showToast(this, "Customer data found");

                        String[] names = new String[trueCustomers.size() + 1];
                        for (CustomerGsonAux customer : trueCustomers) {
                            names[trueCustomers.indexOf(customer)] = customer.full_name;
                        }
                        names[trueCustomers.size()] = "New Customer";

                        AlertDialog.Builder customerBuilder = new AlertDialog.Builder(this);
                        customerBuilder.setTitle("Select Customer")
                                .setItems(names, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == trueCustomers.size()) {
                                            fillFieldsFromCustomer(null);
                                        } else {
                                            CustomerGsonAux customer = trueCustomers.get(which);
                                            // Keeps only vehicles tied to this check-in. That is a
                                            // VIN-less vehicle whose license equals the plate text
                                            // exactly, or one whose VIN equals foundVehicle's (none
                                            // when no vehicle was found). All others are removed
                                            // from the customer's list before filling.
                                            for (Iterator<Vehicle> iterator = customer.vehicles.iterator(); iterator.hasNext(); ) {
                                                Vehicle vehicle = iterator.next();
                                                if (vehicle.vin == null) {
                                                    if (vehicle.license != null && vehicle.license.equals(etPlateNumber.getText().toString())) {
                                                        continue;
                                                    }
                                                    iterator.remove();
                                                } else if (foundVehicle == null || !vehicle.vin.equals(foundVehicle.vin)) {
                                                    iterator.remove();
                                                }
                                            }

                                            fillFieldsFromCustomer(customer);
                                        }
                                    }
                                });

                        AlertDialog customerSelection = customerBuilder.create();
                        customerSelection.show();
                    }
                    else {
                        fillFieldsFromCustomer(null);
                        Utilities.showToast(this, "Customer data not found");
                    }
                }
			}
			break;
		default:
			break;
		}
		// Focus is cleared so that the next tap on the state field gains focus again and reopens
		// the state search.
		if(selectedState.isFocused())
		{
			selectedState.clearFocus();
		}
	}


	/**
	 * Maps the status code to a suffix for the toasts. 401 and 403 return right after their toast,
	 * so no per-call handling runs. 500 shows the server message and leaves str_error empty, so a
	 * vehicle failure then also shows "Vehicle " alone.
	 */
	public void onNetworkError(Utilities.ApiCalled calledType, ResultError error) {
		LoadingPanel.HideLoad();
		Log.d("SearchErrorCode", Integer.toString(error.code));
		Log.d("SearchError", error.message);

		String str_error = "";

		switch (error.code) {
		case 404: {
			str_error = "Not found";
			break;
		}
		case 401: {
			Utilities.showToast(this, "Unauthorized user");
			return;
		}
		case 403: {
			Utilities.showToast(this, "Unauthorized user");
			return;
		}
		case 500: {
			Utilities.showToast(this, "Request error -" + error.message);
			break;
		}
		default: {
			str_error = "request error";
			break;
		}
		}

		switch (calledType) {
		// A failed vehicle lookup clears the vehicle id and both flags, then still queries for the
		// customer. The last argument is true only when the plate field is empty.
		case GetCarfaxVin_Details:
		case GetCarfaxLicense_Details:
			Utilities.showToast(this, "Vehicle " + str_error);
			clearVehicleFields();
			carfax_found = false;
			carfax_found_license = false;
			LoadingPanel.Show(this, "searching for customer info ...");
			if (!etPlateNumber.getText().toString().equals("")) {
				Customer.getCustomerDetails(this, getVehicleParams().getLicense(), getVehicleParams().getVin(), false);
			} else {
				Customer.getCustomerDetails(this, getVehicleParams().getLicense(), getVehicleParams().getVin(), true);
			}
			break;
		case GetCustomer_Details:
			Utilities.showToast(this, "Customer " + str_error);
			clearCustomerFields();
			break;
		case GET_PROCEDURE_SERVICES:
			Utilities.showToast(this, "Services " + str_error);
			break;
		default:
			break;
		}

	}

    /**
     * With a customer, its last vehicle is merged into foundVehicle and the name, phone, email, id
     * and plate are copied in. With null, the screen is prepared for a new customer: ids are
     * nulled, and the plate and state are cleared unless they came from a license hit. Either way,
     * literal null text is stripped and the keyboard hidden.
     */
    public void fillFieldsFromCustomer(final CustomerGsonAux customer)
    {
        if(customer != null) {
            if(customer.get_last_vehicle() != null) {
                if(foundVehicle == null) {
                    foundVehicle = new Vehicle();
                }
                foundVehicle.mergeVehicle(customer.get_last_vehicle());
                if (foundVehicle.getMake() != null) {
                    tvVehicleInfo.setText(getVehicleInfoString(foundVehicle));
                    tvVehicleInfo.setVisibility(View.VISIBLE);
                } else {
                    tvVehicleInfo.setVisibility(View.GONE);
                }

                // When lastOil is null, tvPreviousChoice keeps whatever visibility it already had.
                if(foundVehicle.lastOil != null) {
                    PreGreetItem item = PreGreetItem.FindPreGreetItem(preGreetItems, foundVehicle.lastOil);
                    if (item != null) {
                        tvPreviousChoice.setVisibility(View.VISIBLE);
                        tvPreviousChoice.setText(String.format("You previously chose: %s", item.getName()));
                    } else {
                        tvPreviousChoice.setVisibility(View.GONE);
                    }
                }
            }

            customer_id = customer.id;

            // Name, phone and email are copied only when the customer has a name. A different
            // typed name (compared ignoring case) raises a choice: the positive button takes all
            // three account values, and the negative button, labeled with the typed name, keeps
            // the fields as they are.
            if (customer.full_name.length() > 0) {

                if(etCustomerName.getText().toString().length() > 0 && !etCustomerName.getText().toString().equalsIgnoreCase(customer.full_name)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Customer search has found a different name on the account for this vehicle than the currently entered customer name. Which customer name do you wish to use?");
                    builder.setPositiveButton(customer.full_name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            etCustomerName.setText(customer.full_name);
                            etCustomerPhone.setText(Models.Customer.formatPhone(customer.phone));
                            etCustomerEmail.setText(customer.email);
                        }
                    });
                    builder.setNegativeButton(etCustomerName.getText().toString(), null);
                    builder.show();
                }
                else {
                    etCustomerName.setText(customer.full_name);
                    etCustomerPhone.setText(Models.Customer.formatPhone(customer.phone));
                    etCustomerEmail.setText(customer.email);
                }
            }
            etPlateNumber.setText(customer.license);
            if (etPlateNumber.getText().toString().equals("")) {
                etPlateNumber.setText(customer.license);
            }

            // Records the fields as synced, so leaving the plate field afterwards does not start
            // another lookup for the same plate.
            old_state = selectedState.getText().toString();
            old_license = etPlateNumber.getText().toString().toUpperCase();


            supressNullTextByEmpty();
        }
        else {
            if (!carfax_found) {
                tvVehicleInfo.setText("");
                tvVehicleInfo.setVisibility(View.GONE);
            }

            if(foundVehicle != null) {
                foundVehicle.id = null; //Flag that the vehicle will need to be created
            }
            customer_id = null; //Flag that the customer will need to be created

            if (!carfax_found_license) {
                etPlateNumber.setText("");
                selectedState.setText("");
            }
            supressNullTextByEmpty();
        }
    }

	/**
	 * The response must be one JSON object with Year, MakeName, ModelName and vin. A missing key
	 * or a non-object response throws before foundVehicle is replaced, so the error is only logged
	 * and the earlier vehicle and info text stay.
	 */
	public void fillFieldsFromCarfaxResponse(String response) {
		try {
			JSONObject carData = new JSONObject(response);
			String vehicleInfoStr = "Vehicle: ";
			vehicleInfoStr += carData.getString("Year") + " ";
			vehicleInfoStr += carData.getString("MakeName") + " ";
			vehicleInfoStr += carData.getString("ModelName") + " ";
			vehicleInfoStr += carData.getString("vin");
			tvVehicleInfo.setText(vehicleInfoStr);
			tvVehicleInfo.setVisibility(View.VISIBLE);
			// Replaces foundVehicle, so an earlier id or merged data is dropped. Plate and state
			// come from the fields, and the id is nulled so the vehicle will be created.
			foundVehicle = new Vehicle();
			foundVehicle.carfaxToCustomer(response);
			foundVehicle.setLicenseState(selectedState.getText().toString());
			foundVehicle.setLicense(etPlateNumber.getText().toString());
			if(foundVehicle != null) {
                foundVehicle.id = null; //Flag that the vehicle will need to be created
            }

			old_state = selectedState.getText().toString();
			old_license = etPlateNumber.getText().toString().toUpperCase();
		} catch (JSONException e) {
			Log.d("ErrorTryParseReponse", e.getMessage(), e);
		}
	}
	
	/**
	 * Only the id is reset; the visible customer fields keep their text.
	 */
	public void clearCustomerFields() {
		customer_id = null;
	}
	
	public void clearVehicleFields() {
		if(foundVehicle != null) {
            foundVehicle.id = null; //Flag that the vehicle will need to be created
        }
	}

	/**
	 * Fields set from null values can show the word null. Every occurrence of that text is deleted
	 * from the five fields, and an empty customer_id becomes null.
	 */
	private void supressNullTextByEmpty() {
		if(customer_id != null) {
			customer_id = customer_id.equals("") ? null : customer_id.replace("null", "");
		}
		etCustomerName.setText(etCustomerName.getText().toString().replace("null", ""));
		etCustomerEmail.setText(etCustomerEmail.getText().toString().replace("null", ""));
		etCustomerPhone.setText(etCustomerPhone.getText().toString().replace("null", ""));
		etPlateNumber.setText(etPlateNumber.getText().toString().replace("null", ""));
		selectedState.setText(selectedState.getText().toString().replace("null", ""));

		final View view = getCurrentFocus();
		if (view != null) {
			final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	}

	/**
	 * Parts are skipped when missing: a year of 0 and a null model give "Vehicle: " plus make and
	 * VIN only.
	 */
	private String getVehicleInfoString(Vehicle vehicle) {
		String vehicleInfo = "Vehicle: ";
		if (vehicle.getYear() > 0)
			vehicleInfo += vehicle.getYear() + " ";
		if (vehicle.getMake() != null)
			vehicleInfo += vehicle.getMake() + " ";
		if (vehicle.getModel() != null)
			vehicleInfo += vehicle.getModel() + " ";
		if (vehicle.getVin() != null)
			vehicleInfo += vehicle.getVin();
		return vehicleInfo;
	}

	/**
	 * Restores the screen from the inspection: vehicle fields, previous oil choice, vehicle info,
	 * mileage and state, then the customer fields. Finally it checks each pre-greet widget whose
	 * saved value is "1".
	 */
	private void loadFromCustomer() {
		customer_id = AppController.getSelectedInspection().getCustomer().getId();

		if (AppController.getSelectedInspection().getCustomer() != null && AppController.getSelectedInspection().getVehicle() != null) {
			foundVehicle = AppController.getSelectedInspection().getVehicle();
			// An id of 0 is normalised to null, the same marker used elsewhere for a vehicle still
			// to be created.
			if(foundVehicle.getVehicleId() == null || foundVehicle.getVehicleId() ==  0)
			{
				foundVehicle.setVehicleId(null);
			}
			etPlateNumber.setText(foundVehicle.getLicense());
            if (foundVehicle.lastOil != null) {
    			PreGreetItem item = PreGreetItem.FindPreGreetItem(preGreetItems, foundVehicle.lastOil);
    			if (item != null) {
    				tvPreviousChoice.setVisibility(View.VISIBLE);
    				tvPreviousChoice.setText(String.format("You previously chose: %s", item.getName()));
    			}
    			else {
    				tvPreviousChoice.setVisibility(View.GONE);
    			}

			}

			if (foundVehicle.getMake() != null) {
				tvVehicleInfo.setText(getVehicleInfoString(foundVehicle));
				tvVehicleInfo.setVisibility(View.VISIBLE);
			} else {
				tvVehicleInfo.setVisibility(View.GONE);
			}

			if(foundVehicle.getMileage() != null && foundVehicle.getMileage().length() > 0)
			{
				etCustomerMileage.setText(foundVehicle.getMileage());
			}

			selectedState.setText(foundVehicle.getLicenseState());
		}

		if(AppController.getSelectedInspection().getCustomer() != null) {
			etCustomerName.setText(AppController.getSelectedInspection().getCustomer().getFullName());
			etCustomerPhone.setText(Models.Customer.formatPhone(AppController.getSelectedInspection().getCustomer().getPhone()));
			etCustomerEmail.setText(AppController.getSelectedInspection().getCustomer().getEmail());
		}
		for (SelectedPreGreetItem selectedPreGreetItem : AppController.getSelectedInspection().preGreetList) {
			if (selectedPreGreetItem.getValue().equals("1")) {
				PreGreetItem.FindPreGreetItem(preGreetItems, selectedPreGreetItem.getPregreetServiceID()).getSelected().setChecked(true);
			}
		}
	}
	
	/**
	 * Writes the fields back to the inspection, putting an empty Vehicle in place of a null
	 * foundVehicle, then closes the screen.
	 */
	private void saveData() {
		AppController.getSelectedInspection().setVehicle(foundVehicle);

		if (AppController.getSelectedInspection().getVehicle() == null) {
			AppController.getSelectedInspection().setVehicle(new Vehicle());
		}
		

		AppController.getSelectedInspection().getCustomer().setId(customer_id);
		AppController.getSelectedInspection().getCustomer().setFullName(etCustomerName.getText().toString());
		AppController.getSelectedInspection().getCustomer().setPhoneFromFormatted(etCustomerPhone.getText().toString());
		AppController.getSelectedInspection().getCustomer().setState(selectedState.getText().toString());
		AppController.getSelectedInspection().getCustomer().setCountry(AppController.getCurrentUser().getCountry());
		AppController.getSelectedInspection().getCustomer().setEmail(etCustomerEmail.getText().toString());
		AppController.getSelectedInspection().getVehicle().setMileage(etCustomerMileage.getText().toString());
		AppController.getSelectedInspection().getVehicle().setLicense(etPlateNumber.getText().toString());
		AppController.getSelectedInspection().getVehicle().setLicenseState(selectedState.getText().toString());
		// Syncing pre-greet choices never removes entries. Unchecked existing entries become "0",
		// checked items missing from the list are added, and checked entries at "0" return to "1".
		// For example, if item 3 is checked and absent it is appended, and item 5 at "1" but
		// unchecked turns to "0".
		for (SelectedPreGreetItem selectedPreGreetItem : AppController.getSelectedInspection().preGreetList) {
			PreGreetItem item = PreGreetItem.FindPreGreetItem(preGreetItems, selectedPreGreetItem.getPregreetServiceID());
			if (!item.getSelected().isChecked()) {
				selectedPreGreetItem.setValue("0");
			}
		}
		for (PreGreetItem item : preGreetItems) {
			if (item.getSelected().isChecked()) {
				SelectedPreGreetItem selectedPreGreetItem = SelectedPreGreetItem.FindSelectedPreGreetItem(AppController.getSelectedInspection().preGreetList, item.getId());
				if (selectedPreGreetItem == null) {
					selectedPreGreetItem = SelectedPreGreetItem.FromPreGreetItem(item);
					AppController.getSelectedInspection().preGreetList.add(selectedPreGreetItem);
				} else if (selectedPreGreetItem.getValue().equals("0")) {
					selectedPreGreetItem.setValue("1");
				}
			}

		}
		finish();
	}

    /**
     * The state screen is started with no extras; the only link back set here is
     * AppController.past_activity.
     */
    protected void startSearchStateActivity()
	{
		AppController.past_activity = this;
    	startActivity(new Intent(this, SearchStateActivity.class));
	}

	/**
	 * Ids 1 to 11 bind checkboxes and oil radio buttons and show each price; ids outside that
	 * range get no widget. Ids are parsed as integers, so the default items must carry numeric
	 * ids.
	 */
	private void setupFields() {
		preGreetItems = PreGreetItem.getDefaultItems();
		for (PreGreetItem item : preGreetItems) {
			int id = Integer.valueOf(item.getId());
			switch (id) {
			case 1:
				item.setSelected(cbCleaner);
				tvCleanerPrice.setText(item.getFormattedPrice());
				break;
			case 2:
				item.setSelected(cbEngineProtection);
				tvEngineProtectionPrice.setText(item.getFormattedPrice());
				break;
			case 3:
				item.setSelected(cbRotateTires);
				tvRotateTiresPrice.setText(item.getFormattedPrice());
				break;
			case 4:
				item.setSelected(cbSignatureUpgrade);
				tvSignatureUpgradePrice.setText(item.getFormattedPrice());
				tvSignatureUpgradeDesc.setText(item.getDesc());
				break;
			case 5:
				item.setSelected(cbWipers);
				tvWipersPrice.setText(item.getFormattedPrice());
				break;
			case 6:
				item.setSelected(cbPastDue);
				tvPastDuePrice.setText(item.getFormattedPrice());
				break;
			case 7:
				item.setSelected(rbConventional);
                tvConventionalPrice.setText(item.getFormattedPrice());
				break;
			case 8:
                item.setSelected(rbSyntheticBlend);
                tvSyntheticBlendPrice.setText(item.getFormattedPrice());				break;
			case 9:
                item.setSelected(rbHighMileage);
                tvHighMileagePrice.setText(item.getFormattedPrice());				break;
			case 10:
                item.setSelected(rbFullSynthetic);
                tvFullSyntheticPrice.setText(item.getFormattedPrice());
				break;
			case 11:
                item.setSelected(rbUltraFullSynthetic);
                tvUltraFullSyntheticPrice.setText(item.getFormattedPrice());
		        break;
            }
		}
	}

    /**
     * Request code 1 is the value onActivityResult checks for a scan.
     */
    protected void scanVIN()
    {
        Intent myIntent = new Intent(CustomerCheckinActivity.this, ScanningActivity.class);

        CustomerCheckinActivity.this.startActivityForResult(myIntent, 1);
    }

    /**
     * The scanned text comes from the "key" extra. The first run of 17 characters from the VIN
     * alphabet (uppercase, without I, O or Q) is taken. With no such run, the whole text is kept
     * and cut to 17 characters. A valid result goes to a VIN lookup; otherwise a toast is shown.
     */
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("morgan", "onActivityResult");
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            String barcodeVIN = intent.getStringExtra("key");
            Log.e("morgan", "onActivityResult barcode=" + barcodeVIN );
            Pattern vinPattern = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
            Matcher matchesVIN = vinPattern.matcher(barcodeVIN);
            if (matchesVIN.find()){
                barcodeVIN = matchesVIN.group();
            }

            if(barcodeVIN.length() > 17)
            {
                barcodeVIN = barcodeVIN.substring(0, 17);
            }

            if(Vehicle.ValidVin(true, barcodeVIN))
            {
                if(foundVehicle == null)
                {
                    foundVehicle = new Vehicle();
                }
                foundVehicle.setVin(barcodeVIN);
                LoadingPanel.Show(this,"Searching for vin...");
                Customer.getVehicleCarfax(CustomerCheckinActivity.this, foundVehicle, true);
            }
            else
            {
                Toast.makeText(this, "vin must be 17 characters long to be valid", Toast.LENGTH_LONG).show();
            }

        }
    }
}
