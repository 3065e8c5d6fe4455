/*
 * Checks the dashboard after login: the selected store's procedure list, the completion percentage
 * with its color and progress bar, and an admin's list of stores. Tests change the store through
 * the spinner and poll the views, because each change reloads from the server. procedures lays out
 * the RecyclerView at a fixed size so that its rows exist as children, and other tests reuse it
 * before clicking a row.
 */
package cherry.android.com.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DashboardTest extends AppTest {

    @Test
    public void showsTheStoresProceduresAndCompletionAndReloadsOnAnotherStore() {
        DashboardActivity dashboard = login("tester@example.com", "PASSWORD_PLACEHOLDER");
        assertEquals(List.of("Full Inspection", "Quick Check"), procedures(dashboard));
        // two of the store's three inspections were submitted
        assertCompletion(dashboard, "67%", R.color.yellow_A700);

        ((Spinner) dashboard.findViewById(R.id.storeSpinner)).setSelection(1);
        // Waiting for the single procedure and the closed dialog together keeps the list from
        // being read during the reload.
        waitUntil(() -> procedures(dashboard).size() == 1 && !dashboard.progressDialog.isShowing());
        assertEquals(List.of("Full Inspection"), procedures(dashboard));
        // the store has no inspections: no completion to show
        waitUntil(() -> dashboard.findViewById(R.id.llCompletion).getVisibility() == View.GONE);
    }

    @Test
    public void completionIsRedOrGreenByValue() {
        DashboardActivity dashboard = login("tech@example.com", "tech-pass");
        assertCompletion(dashboard, "100%", R.color.green_A700);

        ((Spinner) dashboard.findViewById(R.id.storeSpinner)).setSelection(1);
        waitUntil(() -> "0%".equals(((TextView) dashboard.findViewById(R.id.tvCompletionPercent)).getText().toString()));
        assertCompletion(dashboard, "0%", R.color.red_A700);
    }

    @Test
    public void anAdminChoosesAmongAllStores() {
        DashboardActivity dashboard = login("admin@example.com", "admin-pass");
        Spinner stores = dashboard.findViewById(R.id.storeSpinner);
        // The count of five is polled, and the first store stays selected while the list grows.
        waitUntil(() -> stores.getAdapter().getCount() == 5);
        assertEquals("Main Street", stores.getSelectedItem());
        assertFalse(dashboard.progressDialog.isShowing());
    }

    /**
     * Checks the text, the color resolved from its resource, and that the progress bar holds the
     * same number without the percent sign, so 67% gives 67.
     */
    private static void assertCompletion(DashboardActivity dashboard, String text, int color) {
        waitUntil(() -> dashboard.findViewById(R.id.llCompletion).getVisibility() == View.VISIBLE);
        TextView percent = dashboard.findViewById(R.id.tvCompletionPercent);
        assertEquals(text, percent.getText().toString());
        assertEquals(ContextCompat.getColor(dashboard, color), percent.getCurrentTextColor());
        assertEquals(Integer.parseInt(text.replace("%", "")), ((ProgressBar) dashboard.findViewById(R.id.pbCompletion)).getProgress());
    }

    static List<String> procedures(DashboardActivity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.listInspecitonTypes);
        // Without a measure and layout pass in the test, the RecyclerView has no child rows; 480
        // by 800 pixels leaves room for every procedure row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.inspectionTypeName)).getText().toString());
        }
        return names;
    }
}
