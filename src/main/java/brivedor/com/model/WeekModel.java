/*
 * Pairs a Text string with an int Value.
 */
package brivedor.com.model;

public class WeekModel {

    public String Text;
    public int Value;
}
