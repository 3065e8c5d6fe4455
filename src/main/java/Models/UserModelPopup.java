/*
 * Plain public-field holder for a user's id, name, address, email and role.
 */
package Models;

public class UserModelPopup {
    public int id;
    public String country,first_name,last_name,address,city,state,zipcode,gender,email,role;

}
