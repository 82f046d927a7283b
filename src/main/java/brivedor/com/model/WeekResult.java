/*
 * Holds a list of WeekModel entries and an int named selected.
 */
package brivedor.com.model;

import java.util.ArrayList;

public class WeekResult {
    public ArrayList<WeekModel> source;
    public int selected;
}
