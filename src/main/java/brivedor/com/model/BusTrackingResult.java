/*
 * Wraps a list of BusTrackingModel records in the field ret.
 */
package brivedor.com.model;

import java.util.ArrayList;

public class BusTrackingResult {
    public ArrayList<BusTrackingModel> ret;
}
