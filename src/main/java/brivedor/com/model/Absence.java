/*
 * Holds absence data for one calendar day as nullable Integer fields.
 */
package brivedor.com.model;

public class Absence {
    public Integer Day;
    public Integer DayType;
    public Integer Absence;
    public Integer DayOfWeek;
    public Integer Month;
    public Integer Year;

    // empty constructor
    public Absence(){

    }
}
