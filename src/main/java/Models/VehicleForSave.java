package Models;

/**
 * Plain public-field holder for vehicle id, identifiers, description, mileage and year.
 */
public class VehicleForSave {
    public Integer id;
    public String vin, license, make, description, mileage, model, license_expiration_date, license_plate_state;
    public int year;
}
