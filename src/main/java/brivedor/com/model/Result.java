/*
 * Holds an int ret code and a string in the field mesage.
 */
package brivedor.com.model;

public class Result {

    public int ret;
    public String mesage;

}
