/*
 * Holds one Key and Value string pair.
 */
package brivedor.com.model;

public class ResourceLanguage {
    public String Key;
    public String Value;
}
