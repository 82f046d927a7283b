/*
 * Checks AbsenceModel.getAbsenceType for each Value it may hold: null and empty give 0, and P, NP
 * and L give 1, 2 and 3.
 */
package brivedor.com.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbsenceModelTest {

    @Test
    public void absenceTypeFollowsTheDialogOrder() {
        String[] values = {null, "", "P", "NP", "L"};
        int[] expected = {0, 0, 1, 2, 3};
        AbsenceModel model = new AbsenceModel();
        for (int i = 0; i < values.length; i++) {
            model.Value = values[i];
            assertEquals(expected[i], model.getAbsenceType());
        }
    }
}
