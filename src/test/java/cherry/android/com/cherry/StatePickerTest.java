/*
 * Tests SearchStateActivity, which opens when the find-customer screen's state field gains focus.
 * The tests check its list order, its refusal to close on back before a pick, search filtering,
 * the value returned to the caller and a MOST RECENT section of the last three picks. The pick,
 * click and rows helpers read and click the picker's ListView through its adapter, so they work on
 * the filtered list as it stands.
 */
package cherry.android.com.cherry;

import static cherry.android.com.cherry.FindCustomerTest.findCustomer;
import static cherry.android.com.cherry.FindCustomerTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class StatePickerTest extends AppTest {

    @Test
    public void thePickFillsTheStateIsRememberedAndLooksThePlateUp() {
        FindCustomerActivity find = findCustomer();
        // A typed licence makes the later state pick start a plate look-up.
        type(find, R.id.license, "EV3000");
        find.findViewById(R.id.selected_state).requestFocus();
        SearchStateActivity picker = waitForStart(find, SearchStateActivity.class);
        List<Object> rows = rows(picker);
        assertEquals(List.of("USA", "U.S - Government"), rows.subList(0, 2));
        // Country headers sit at fixed places in the full list: CANADA at 57 and MEXICO at 71.
        assertEquals("CANADA", rows.get(57));
        assertEquals("MEXICO", rows.get(71));

        picker.onBackPressed();
        // Back without a pick shows a toast and leaves the picker open.
        assertEquals("Please, choose a state", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        ((SearchView) picker.findViewById(R.id.action_search)).setQuery("que", false);
        waitUntil(() -> rows(picker).size() == 5);
        // The query "que" keeps the three country headers and one matching state under two of
        // them, five rows in all.
        assertEquals(List.of("USA", "CANADA", "QC - Quebec", "MEXICO", "QE - Quer\u00e9taro"), rows(picker));
        click(picker, "QC - Quebec");
        assertTrue(picker.isFinishing());
        assertEquals("QC - Quebec", texts(find, R.id.selected_state));
        // With licence and state both set, the pick starts the plate look-up that fills make, VIN
        // and model.
        waitUntil(() -> texts(find, R.id.make).equals("Tesla"));
        assertEquals("5YJ3E1EA7KF123456 Model 3", texts(find, R.id.vin, R.id.model));

        FindCustomerTest.dialog("Select Customer").dismiss();
        find.findViewById(R.id.selected_state).requestFocus();
        // Reopened, the list begins with MOST RECENT holding the picked state, ahead of the USA
        // section.
        assertEquals(List.of("MOST RECENT", "QC - Quebec", "USA"), rows(waitForStart(find, SearchStateActivity.class)).subList(0, 3));
    }

    @Test
    public void theThreeNewestPicksAreKeptAndARepeatMovesToTheFront() {
        FindCustomerActivity find = findCustomer();
        // The list after each pick: TX; CA, TX; QC, CA, TX; TX, QC, CA; NY, TX, QC. The repeat
        // moves TX to the front, and the fourth distinct pick drops CA.
        for (String state : new String[]{"TX - Texas", "CA - California", "QC - Quebec", "TX - Texas", "NY - New York"}) {
            pick(find, R.id.selected_state, state);
        }
        find.findViewById(R.id.selected_state).requestFocus();
        List<Object> rows = rows(waitForStart(find, SearchStateActivity.class));
        assertEquals(List.of("MOST RECENT", "NY - New York", "TX - Texas", "QC - Quebec", "USA"), rows.subList(0, 5));
    }

    /**
     * Opens the picker from the caller's state field and picks the state.
     */
    static void pick(Activity caller, int field, String state) {
        caller.findViewById(field).requestFocus();
        click(waitForStart(caller, SearchStateActivity.class), state);
    }

    static void click(SearchStateActivity picker, String state) {
        // The position is that of the adapter item, so the click selects the state as the list
        // shows it now.
        int position = rows(picker).indexOf(state);
        ((ListView) picker.findViewById(R.id.list_states)).performItemClick(null, position, position);
    }

    static List<Object> rows(SearchStateActivity picker) {
        ListView list = picker.findViewById(R.id.list_states);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        return rows;
    }
}
