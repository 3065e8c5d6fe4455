/*
 * Plain field holder for a procedure's id, name, description and csv_ids text.
 */
package Models;

public class ProcedureAux {
    public int id;
    public String name;
    public String description;
    public String csv_ids;
}
