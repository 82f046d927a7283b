package brivedor.com.model;

import java.util.ArrayList;

/**
 * Pairs an int part number with its list of ScheduleInfo entries.
 */
public class Schedule {
    public int part;
    public ArrayList<ScheduleInfo> schedulePart;
}
