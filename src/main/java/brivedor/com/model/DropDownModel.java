/*
 * Holds an Id and Name string pair.
 */
package brivedor.com.model;

public class DropDownModel {
    public String Id;
    public String Name;
}
