/*
 * Holds one mark as a string together with an isNew flag.
 */
package brivedor.com.model;

public class MarkValue {
    public String Mark;
    public boolean isNew;
}
