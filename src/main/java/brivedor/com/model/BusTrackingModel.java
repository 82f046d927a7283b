/*
 * Carries one tracking record for a student, with coordinates and check time held as strings and
 * two int type codes.
 */
package brivedor.com.model;

public class BusTrackingModel {
    public String StudentId;
    public String StudentName;
    public String ClassId;
    public String ClassName;
    public String SchoolId;
    public String TrackerId;
    public String Lat;
    public String Lng;
    public String CheckTime;
    public int Type;
    public int TrackerType;
}
