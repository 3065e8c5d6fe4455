/*
 * Mirrors a customer as the server's JSON uses it, with public fields named after the keys so that
 * Gson can fill and write them directly. It carries contact data, license fields, the customer's
 * vehicles and messages, plus a separate vehicles_attributes list for saving. get_last_vehicle
 * picks one vehicle from the list. GetTestCustomers builds a fixed pair of customers without any
 * network call.
 */
package Models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CustomerGsonAux {
    /**
     * Final and starts empty; callers add to it and never replace it.
     */
    public final List<VehicleForSave> vehicles_attributes = new ArrayList<>();
    public String phone;
    public String email;
    public List<Vehicle> vehicles = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public String full_name;
    public String id;
    public String license;
    public String state;
    public  String country;
    public String license_expiration_date;
    public String license_plate_state;
    public Integer store_id;
    /**
     * Returns the vehicle with the highest id; for ids 3, 7 and 5 it returns 7. The first of equal
     * ids wins because the comparison is strict. Ids of 0 or below are never chosen, and an empty
     * list gives null.
     */
    public Vehicle get_last_vehicle(){
        int last_id = 0;
        Vehicle retval = null;
        for (Vehicle vehicle : this.vehicles) {
            if (last_id < vehicle.id){
                last_id = vehicle.id;
                retval = vehicle;
            }
        }
        return retval;
    }

    /**
     * Returns two customers, each with a name, phone, one vehicle without an id and messages from
     * Message.GetTestMessages called with 1 and 6; ctx is only passed through.
     */
    public static List<CustomerGsonAux> GetTestCustomers(Context ctx){
        List<CustomerGsonAux> customers = new ArrayList<>();
        {
            CustomerGsonAux customer = new CustomerGsonAux();
            customer.full_name = "Frodo Baggins";
            customer.phone = "(801)-555-9999";
            customer.messages = Message.GetTestMessages(1, ctx);
            Vehicle vehicle = new Vehicle();
            vehicle.setLicense("1234567");
            vehicle.setLicenseState("SH");
            vehicle.make = "Nissan";
            vehicle.model = "Sentra";
            vehicle.year = 2005;
            customer.vehicles.add(vehicle);
            customers.add(customer);

            customer = new CustomerGsonAux();
            customer.full_name = "Sauron";
            customer.phone = "(801)-555-6666";
            customer.messages = Message.GetTestMessages(6, ctx);
            vehicle = new Vehicle();
            vehicle.setLicense("666 666");
            vehicle.setLicenseState("MO");
            vehicle.make = "Dodge";
            vehicle.model = "Plymouth";
            vehicle.year = 1992;
            customer.vehicles.add(vehicle);
            customers.add(customer);


        }
        return customers;
    }

}
