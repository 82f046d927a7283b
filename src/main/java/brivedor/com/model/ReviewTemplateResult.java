/*
 * Wraps a list of ReviewTemplateModel entries in the field ret.
 */
package brivedor.com.model;

import java.util.ArrayList;

public class ReviewTemplateResult {
    public ArrayList<ReviewTemplateModel> ret;
}
