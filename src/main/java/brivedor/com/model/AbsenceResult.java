/*
 * Wraps a list of AbsenceModel entries in a single field named ret.
 */
package brivedor.com.model;

import java.util.ArrayList;

public class AbsenceResult {
    public ArrayList<AbsenceModel> ret;
}
