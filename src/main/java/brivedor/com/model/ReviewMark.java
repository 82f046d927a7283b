/*
 * Holds an int review type and four string values named First to Fourth.
 */
package brivedor.com.model;

public class ReviewMark {
    public int ReviewType;
    public String First;
    public String Second;
    public String Third;
    public String Fourth;
}
