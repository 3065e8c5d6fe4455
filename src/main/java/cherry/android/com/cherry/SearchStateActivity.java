/*
 * Lets the user pick a state or province from USA, Canada and Mexico lists, plus up to three
 * recent picks kept in shared preferences as a JSON array, each list shown as one section of a
 * SeparatedListAdapter. onCreate reads the calling screen from AppController.past_activity, which
 * must be a SearchStateDelegateActivity implementing SearchStateInterface, and its selectedState
 * field receives the chosen text. Typing in the action-bar SearchView filters every section at
 * once. A tap saves the pick to the recent list, fills the caller's field, finishes this screen
 * and asks the caller to run its search if validate() passes.
 */
package cherry.android.com.cherry;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchStateActivity extends AppCompatActivity implements SearchView.OnQueryTextListener
{


    /**
     * Preference key under which the recent picks are stored as one JSON string array.
     */
    public static final String RECENT_STATES = "RECENT_STATES";
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_CAPTION = "caption";

    private ListView addJournalEntryItem;
    protected SeparatedListAdapter adapter;
    /**
     * Stays null when no recent list has ever been saved, so every use checks for null and no MOST
     * RECENT section is added.
     */
    protected ArrayAdapter<String>listadapter_recent = null;
    protected ArrayAdapter<String> listadapter_usa;
    protected ArrayAdapter<String> listadapter_canada;
    protected ArrayAdapter<String> listadapter_mexico;

    public TextView selected_text;
    public SearchStateDelegateActivity.SearchStateInterface searchStateDelegate;

    /**
     * Set only by a list tap, and onBackPressed blocks back until it is true.
     */
    public boolean item_selected = false;

    public Map<String, ?> createItem(String title, String caption)
    {
        // Builds a fresh map holding the title under ITEM_TITLE and the caption under
        // ITEM_CAPTION.
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        return item;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // selected_text belongs to the calling activity, so its focus is dropped when this screen
        // goes away; it is null when no delegate was found in onCreate.
        if (selected_text !=null)
            selected_text.clearFocus();
    }

    @Override
    public void onBackPressed()
    {
        // Back only closes the screen after a state was tapped; the close menu item, by contrast,
        // finishes without a choice.
        if (item_selected)
            finish();
        else
            Toast.makeText(this, "Please, choose a state", Toast.LENGTH_SHORT).show();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu;
        // this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_findstate, menu);

        menu.findItem(R.id.action_close).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                finish();
                return true;
            }
        });

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        // If the search item has no SearchView action view, no listener is set and the lists are
        // never filtered.
        if (null != searchView) {
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onQueryTextSubmit(String s) {
        // Both branches pass the query to every section's filter, and an empty query restores each
        // full list.
        if (!s.equals("")) {
            if (listadapter_recent != null) listadapter_recent.getFilter().filter(s);
            listadapter_usa.getFilter().filter(s);
            listadapter_canada.getFilter().filter(s);
            listadapter_mexico.getFilter().filter(s);


        } else {
            if (listadapter_recent != null) listadapter_recent.getFilter().filter("");
            listadapter_usa.getFilter().filter("");
            listadapter_canada.getFilter().filter("");
            listadapter_mexico.getFilter().filter("");


        }
        if (listadapter_recent != null) listadapter_recent.notifyDataSetChanged();
        listadapter_usa.notifyDataSetChanged();
        listadapter_canada.notifyDataSetChanged();
        listadapter_mexico.notifyDataSetChanged();


        // Returning false lets the SearchView carry on with its default handling of the submit.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Same filtering as onQueryTextSubmit, run on every keystroke so the sections narrow while
        // the user types.
        if (!s.equals(""))
        {
            if (listadapter_recent != null) listadapter_recent.getFilter().filter(s);
            listadapter_usa.getFilter().filter(s);
            listadapter_canada.getFilter().filter(s);
            listadapter_mexico.getFilter().filter(s);




        }
        else
        {
            if (listadapter_recent != null) listadapter_recent.getFilter().filter("");
            listadapter_usa.getFilter().filter("");
            listadapter_canada.getFilter().filter("");
            listadapter_mexico.getFilter().filter("");

        }
        if (listadapter_recent != null) listadapter_recent.notifyDataSetChanged();
        listadapter_usa.notifyDataSetChanged();
        listadapter_canada.notifyDataSetChanged();
        listadapter_mexico.notifyDataSetChanged();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getIntent().getExtras();
        setTitle("Search State");

        // If past_activity is null there is no delegate, and selected_text stays null.
        searchStateDelegate = (SearchStateDelegateActivity.SearchStateInterface)AppController.past_activity;

        if (null != searchStateDelegate)
            selected_text = ((SearchStateDelegateActivity)searchStateDelegate).selectedState;

        setContentView(R.layout.activity_search_state);

        adapter = new SeparatedListAdapter(this);

        // Check for most recent
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The null default means a missing key leaves listadapter_recent null.
        String jsonFromMemory = prefs.getString(RECENT_STATES, null);

        if (null != jsonFromMemory)
        {
            List<String> recentList = JSONStringToList(jsonFromMemory);
            String[] recentArray = recentList.toArray(new String[recentList.size()]);
            listadapter_recent = new ArrayAdapter<String>(this,
                    R.layout.list_item, recentArray);
        }

        listadapter_usa = new ArrayAdapter<String>(this,
                R.layout.list_item, getResources().getStringArray(R.array.usa_states_array));

        listadapter_canada = new ArrayAdapter<String>(this,
                R.layout.list_item, getResources().getStringArray(R.array.canada_state_array));

        listadapter_mexico = new ArrayAdapter<String>(this,
                R.layout.list_item, getResources().getStringArray(R.array.mexico_state_array));


        // Must run after all four adapters are built, because each section is registered with its
        // adapter object.
        addSections();

        // get reference to the ListView
        ListView mainListView = findViewById(R.id.list_states);

        // here, we are setting the adapter to be our
        // separatedListAdapter, which displays the states
        // within their country sections
        mainListView.setAdapter(adapter);

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Set first so that a back press is allowed from now on.
                item_selected = true;
                selected_text.clearFocus();

                // i is a position in the combined sectioned adapter, so the text is read from
                // adapter rather than from one country list.
                String item = (String)adapter.getItem(i);
                // Saved before the screen finishes, so the next opening shows this pick first
                // under MOST RECENT.
                addItemToRecent(item);

                selected_text.setText(item);

                // End this search Activity
                ((SearchStateActivity)adapterView.getContext()).finish();

                //Now do the Carfax search
                if (searchStateDelegate.validate())
                    searchStateDelegate.searchStateCarfax(item);
            }
        });


    }

    /**
     * The order of the addSection calls is the order of the sections on screen, with recent picks
     * on top when present.
     */
    protected void addSections()
    {
        // The first parameter is the text
        // that will be displayed as the section header
        if (listadapter_recent !=null)
            adapter.addSection("MOST RECENT", listadapter_recent);

        adapter.addSection("USA", listadapter_usa);

        adapter.addSection("CANADA", listadapter_canada);

        adapter.addSection("MEXICO", listadapter_mexico);


    }

    private void addItemToRecent(String item)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The empty default is not valid JSON, so JSONStringToList catches the error and the first
        // save starts from an empty list.
        List<String> recentList = JSONStringToList(prefs.getString(RECENT_STATES, ""));

        // A repeat pick is moved, not duplicated: with [A, B, C] and a tap on C, C is removed from
        // index 2 and reinserted, giving [C, A, B].
        if (recentList.contains(item))
        {
            int index = recentList.indexOf(item);

            // Move to front of list unless already there
            if (index != 0)
            {
                recentList.remove(index);
                recentList.add(0, item);
            }
        }

        else
        {
            recentList.add(0, item);

            // Keeps only the first three entries: [A, B, C] plus a new D becomes [D, A, B, C],
            // then index 3 is removed, giving [D, A, B].
            for (int i = recentList.size()-1;i>=3;i--)
                recentList.remove(i);
        }

        // Now write to memory -> just re-write
        JSONArray mJSONArray = new JSONArray(recentList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(RECENT_STATES, mJSONArray.toString());
        editor.commit();
    }

    /**
     * Parses a JSON array into strings; optString turns non-string elements into text, and
     * unparsable input is logged and yields an empty list.
     */
    private List<String> JSONStringToList(String json)
    {
        ArrayList<String> list = new ArrayList<String>();

        try
        {
            JSONArray arr = new JSONArray(json);

            for (int i=0;i<arr.length();i++)
                list.add(arr.optString(i));
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return list;
    }

}
