package Utils;

import Adapters.NothingSelectedSpinnerAdapter;

import Models.StateClass;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cherry.android.com.cherry.R;

/**
 * The customer's country and state spinners. Both start with an empty choice, for which the
 * getters return null. The states listed are those of the chosen country; a state is read as its
 * initials.
 */
public class CustomerSpinners {
    private static final List<String> COUNTRIES = Arrays.asList("USA", "CANADA", "MEXICO");

    private final Activity activity;
    private final Spinner spCountry;
    private final Spinner spState;
    private List<StateClass> states = new ArrayList<>();
    // The country the state list was built for
    private String statesCountry;

    public CustomerSpinners(Activity activity, View root) {
        this.activity = activity;
        spCountry = root.findViewById(R.id.spCountry);
        spState = root.findViewById(R.id.spState);

        spCountry.setAdapter(createAdapter(COUNTRIES));
        showStates(null);
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A country picked by hand gets its own states, with none chosen
                followCountry();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private NothingSelectedSpinnerAdapter createAdapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_item, activity);
    }

    /**
     * Rebuilds the state list only when the chosen country has changed.
     */
    private void followCountry() {
        String country = getCustCountry();
        if (country == null ? statesCountry != null : !country.equals(statesCountry)) {
            showStates(country);
        }
    }

    private void showStates(String country) {
        statesCountry = country;
        states = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (country != null) {
            for (StateClass state : StateClass.get_States()) {
                if (state.Country.equals(country)) {
                    states.add(state);
                    names.add(state.Initials + " - " + state.Name);
                }
            }
        }
        spState.setAdapter(createAdapter(names));
    }

    /**
     * "USA", "CANADA", "MEXICO", or null when none is chosen.
     */
    public String getCustCountry() {
        int position = spCountry.getSelectedItemPosition();
        return position > 0 ? COUNTRIES.get(position - 1) : null;
    }

    /**
     * Takes the country in any case; null, "" or an unknown country clears the choice. The state
     * list follows the country.
     */
    public void setCustCountry(String country) {
        int position = 0;
        for (int i = 0; i < COUNTRIES.size(); i++) {
            if (COUNTRIES.get(i).equalsIgnoreCase(country)) {
                position = i + 1;
            }
        }
        spCountry.setSelection(position);
        followCountry();
    }

    /**
     * The initials of the chosen state, e.g. "TX", or null when none is chosen.
     */
    public String getCustState() {
        int position = spState.getSelectedItemPosition();
        return position > 0 && position <= states.size() ? states.get(position - 1).Initials : null;
    }

    /**
     * Takes initials, a name or "TX - Texas" of the chosen country's states; null, "" or an unknown
     * state clears the choice. With no country chosen, the state's country is chosen first.
     */
    public void setCustState(String state) {
        if (state == null || state.trim().isEmpty()) {
            selectState(0);
            return;
        }
        // "TX - Texas" gives "TX"
        String key = state.split(" - ")[0].trim();
        if (statesCountry == null) {
            for (StateClass stateClass : StateClass.get_States()) {
                if (matches(stateClass, key)) {
                    setCustCountry(stateClass.Country);
                    break;
                }
            }
        }
        int position = 0;
        for (int i = 0; i < states.size(); i++) {
            if (matches(states.get(i), key)) {
                position = i + 1;
                break;
            }
        }
        selectState(position);
    }

    private static boolean matches(StateClass state, String key) {
        return state.Initials.equalsIgnoreCase(key) || state.Name.equalsIgnoreCase(key);
    }

    private void selectState(int position) {
        if (spState.getCount() > position) {
            spState.setSelection(position);
        }
    }
}
