package Models;

/**
 * Public-field holder for vehicle details and status, with the owner as a nested UserModelPopup.
 */
public class VehicleModelPopup {
    public int id,user_id;
    public Integer year;
    public String vin, license, description, make, model, engine_size,license_plate_state,license_expiration_date,name,status;
    public UserModelPopup user;
}
