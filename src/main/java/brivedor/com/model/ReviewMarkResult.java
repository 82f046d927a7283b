/*
 * Wraps a list of ReviewMarkModel entries in the field ret.
 */
package brivedor.com.model;

import java.util.ArrayList;

public class ReviewMarkResult {
    public ArrayList<ReviewMarkModel> ret;
}
