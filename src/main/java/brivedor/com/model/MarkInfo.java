/*
 * Groups a mark type name with its list of MarkValue entries.
 */
package brivedor.com.model;

import java.util.ArrayList;

public class MarkInfo {
    public String markTypeName;
    public ArrayList<MarkValue> markValues;
}
