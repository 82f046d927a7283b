/*
 * Holds an entry's name, id and four mark fields, all kept as strings.
 */
package brivedor.com.model;

public class Marks {

    public String Name;
    public String Id;
    public String HS1;
    public String HS2;
    public String THIHK;
    public String TBHK;
}
