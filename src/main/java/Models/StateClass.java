/*
 * Provides a fixed table of states, provinces and other regions for the USA, Canada and Mexico,
 * each with a country label, initials and a display name, and looks entries up in it. get_States
 * builds the table. Both lookups rebuild it on every call and scan it in order, returning the
 * entry that matches both the country and the given name or initials. Because initials repeat
 * across countries, the country must match too. GetFullStateName falls back to the current user's
 * country, then to "USA", when none is given.
 */
package Models;

import cherry.android.com.cherry.AppController;

import java.util.ArrayList;
import java.util.List;

public class StateClass
{
    /**
     * Display name, matched exactly by GetStateInitials.
     */
    public final String Name;
    /**
     * Short code, not unique by itself: "CA", "HI" and "NL" each appear under two countries.
     */
    public final String Initials;
    /**
     * Country label as stored in the table, "USA", "CANADA" or "MEXICO", compared
     * case-sensitively.
     */
    public final String Country;



    /**
     * Arguments come in country, initials, name order, unlike the field declarations.
     */
    public StateClass(String Country, String Initials, String Name)
    {
        this.Name = Name;
        this.Initials = Initials;
        this.Country = Country;

    }


    /**
     * Returns a new mutable list on each call, so a caller may change it without affecting later
     * calls. Each country and initials pair appears once, as does each country and name pair, so a
     * lookup finds at most one match.
     */
    public static List<StateClass> get_States()
    {
        List<StateClass> States = new ArrayList();

        // Example: GetStateInitials("USA", "Government") returns "U.S".
        States.add(new StateClass("USA", "U.S","Government"));
        States.add(new StateClass("USA", "AK","Alaska"));
        States.add(new StateClass("USA", "AL","Alabama"));
        States.add(new StateClass("USA", "AR","Arkansas"));
        States.add(new StateClass("USA", "AS","American Samoa"));
        States.add(new StateClass("USA", "AZ","Arizona"));
        States.add(new StateClass("USA", "CA","California"));
        States.add(new StateClass("USA", "CO","Colorado"));
        States.add(new StateClass("USA", "CT","Connecticut"));
        States.add(new StateClass("USA", "DC","District of Columbia"));
        States.add(new StateClass("USA", "DE","Delaware"));
        States.add(new StateClass("USA", "FL","Florida"));
        States.add(new StateClass("USA", "GA","Georgia"));
        States.add(new StateClass("USA", "GU","Guam"));
        States.add(new StateClass("USA", "HI","Hawaii"));
        States.add(new StateClass("USA", "IA","Iowa"));
        States.add(new StateClass("USA", "ID","Idaho"));
        States.add(new StateClass("USA", "IL","Illinois"));
        States.add(new StateClass("USA", "IN","Indiana"));
        States.add(new StateClass("USA", "KS","Kansas"));
        States.add(new StateClass("USA", "KY","Kentucky"));
        States.add(new StateClass("USA", "LA","Louisiana"));
        States.add(new StateClass("USA", "MA","Massachusetts"));
        States.add(new StateClass("USA", "MD","Maryland"));
        States.add(new StateClass("USA", "ME","Maine"));
        States.add(new StateClass("USA", "MI","Michigan"));
        States.add(new StateClass("USA", "MN","Minnesota"));
        States.add(new StateClass("USA", "MO","Missouri"));
        States.add(new StateClass("USA", "MS","Mississippi"));
        States.add(new StateClass("USA", "MT","Montana"));
        States.add(new StateClass("USA", "NC","North Carolina"));
        States.add(new StateClass("USA", "ND","North Dakota"));
        States.add(new StateClass("USA", "NE","Nebraska"));
        States.add(new StateClass("USA", "NH","New Hampshire"));
        States.add(new StateClass("USA", "NJ","New Jersey"));
        States.add(new StateClass("USA", "NM","New Mexico"));
        States.add(new StateClass("USA", "NV","Nevada"));
        States.add(new StateClass("USA", "NY","New York"));
        States.add(new StateClass("USA", "OH","Ohio"));
        States.add(new StateClass("USA", "OK","Oklahoma"));
        States.add(new StateClass("USA", "OR","Oregon"));
        States.add(new StateClass("USA", "PA","Pennsylvania"));
        States.add(new StateClass("USA", "PR","Puerto Rico"));
        States.add(new StateClass("USA", "RI","Rhode Island"));
        States.add(new StateClass("USA", "SC","South Carolina"));
        States.add(new StateClass("USA", "SD","South Dakota"));
        States.add(new StateClass("USA", "TN","Tennessee"));
        States.add(new StateClass("USA", "TX","Texas"));
        States.add(new StateClass("USA", "UT","Utah"));
        States.add(new StateClass("USA", "VA","Virginia"));
        States.add(new StateClass("USA", "VI","Virgin Islands"));
        States.add(new StateClass("USA", "VT","Vermont"));
        States.add(new StateClass("USA", "WA","Washington"));
        States.add(new StateClass("USA", "WI","Wisconsin"));
        States.add(new StateClass("USA", "WV","West Virginia"));
        States.add(new StateClass("USA", "WY","Wyoming"));

        States.add(new StateClass("CANADA", "AB","Alberta"));
        States.add(new StateClass("CANADA", "BC","British Columbia"));
        States.add(new StateClass("CANADA", "MB","Manitoba"));
        States.add(new StateClass("CANADA", "NB","New Brunswick"));
        States.add(new StateClass("CANADA", "NL","Newfoundland and Labrador"));
        States.add(new StateClass("CANADA", "NT","Northwest Territories"));
        States.add(new StateClass("CANADA", "NS","Nova Scotia"));
        States.add(new StateClass("CANADA", "NU","Nunavut"));
        States.add(new StateClass("CANADA", "PE","Prince Edward Island"));
        States.add(new StateClass("CANADA", "SK","Saskatchewan"));
        States.add(new StateClass("CANADA", "ON","Ontario"));
        States.add(new StateClass("CANADA", "QC","Quebec"));
        States.add(new StateClass("CANADA", "YT","Yukon"));

        States.add(new StateClass("MEXICO", "AG","Aguascalientes"));
        States.add(new StateClass("MEXICO", "BN","Baja California"));
        States.add(new StateClass("MEXICO", "BS","Baja California Sur"));
        States.add(new StateClass("MEXICO", "CM","Campeche"));
        States.add(new StateClass("MEXICO", "CP","Chiapas"));
        States.add(new StateClass("MEXICO", "CH","Chihuahua"));
        States.add(new StateClass("MEXICO", "CA","Coahuila"));
        States.add(new StateClass("MEXICO", "CL","Colima"));
        States.add(new StateClass("MEXICO", "DF","Federal District"));
        States.add(new StateClass("MEXICO", "DU","Durango"));
        States.add(new StateClass("MEXICO", "GT","Guanajuato"));
        States.add(new StateClass("MEXICO", "GR","Guerrero"));
        States.add(new StateClass("MEXICO", "HI","Hidalgo"));
        States.add(new StateClass("MEXICO", "JA","Jalisco"));
        States.add(new StateClass("MEXICO", "MX","M\u00e9xico"));
        States.add(new StateClass("MEXICO", "MC","Michoac\u00e1n"));
        States.add(new StateClass("MEXICO", "MR","Morelos"));
        States.add(new StateClass("MEXICO", "NA","Nayarit"));
        States.add(new StateClass("MEXICO", "NL","Nuevo Le\u00f3n"));
        States.add(new StateClass("MEXICO", "OA","Oaxaca"));
        States.add(new StateClass("MEXICO", "PU","Puebla"));
        States.add(new StateClass("MEXICO", "QE","Quer\u00e9taro"));
        States.add(new StateClass("MEXICO", "QR","Quintana Roo"));
        States.add(new StateClass("MEXICO", "SL","San Luis Potos\u00ed"));
        States.add(new StateClass("MEXICO", "SI","Sinaloa"));
        States.add(new StateClass("MEXICO", "SO","Sonora"));
        States.add(new StateClass("MEXICO", "TB","Tabasco"));
        States.add(new StateClass("MEXICO", "TM","Tamaulipas"));
        States.add(new StateClass("MEXICO", "TL","Tlaxcala"));
        States.add(new StateClass("MEXICO", "VE","Veracruz"));
        States.add(new StateClass("MEXICO", "YU","Yucat\u00e1n"));
        States.add(new StateClass("MEXICO", "ZA","Zacatecas"));


        return States;
    }

    /**
     * Returns the initials for an exact, case-sensitive country and name match, or null when
     * nothing matches, including when the country or name is null. Example: ("MEXICO", "Hidalgo")
     * gives "HI", while ("USA", "hawaii") gives null.
     */
    public static String GetStateInitials(String country, String name)
    {

        List<StateClass> States = get_States();

        for(StateClass state :  States)
        {
            if (state.Name.equals(name) & state.Country.equals(country))
            {
                return state.Initials;
            }
        }
        return null;
    }


    /**
     * Returns "initials - name" for a country and initials pair, or null when none matches. A null
     * or "null" country is replaced by the current user's country when that is set and not "null",
     * otherwise by "USA". Example: (null, "CA") gives "CA - Coahuila" for a user whose country is
     * "MEXICO", and "CA - California" when the user has no country.
     */
    public static String GetFullStateName(String country, String initials)
    {
        if(country == null || country.equals("null"))
        {
            if(AppController.getCurrentUser().getCountry() != null	&& !(AppController.getCurrentUser().getCountry().equals("null")))
            {
                // The user's country must be spelled as in the table; a value such as "Canada"
                // matches nothing, so the result is null.
                country = AppController.getCurrentUser().getCountry();
            }
            else
            {
                country = "USA";
            }

        }
        List<StateClass> States = get_States();

        for (StateClass stateClass : States)
        {
            if(stateClass.Initials.equals(initials) & stateClass.Country.equals(country))
            {
                return stateClass.Initials + " - " + stateClass.Name;
            }
        }
        return null;
    }


}
