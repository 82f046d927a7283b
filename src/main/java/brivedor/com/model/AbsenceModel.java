package brivedor.com.model;

/**
 * One student's attendance for a day and session, filled by Gson from GetListAbsenceByClass.
 * Value is "" (or null) when present, "P" excused, "NP" unexcused and "L" late.
 */
public class AbsenceModel {
    public String StudentId;
    public String StudentName;
    public String Index;
    public String Value;

    boolean selected = false;

    public boolean isSelected(){
        return selected;
    }
    public void setSelected(boolean isSelected){
        selected = isSelected;
    }

    /**
     * Returns the code of the absence dialog: 0 not absent, 1 excused, 2 unexcused, 3 late, and
     * -1 (no preselection) for any other value.
     */
    public int getAbsenceType(){
        if (Value == null || Value.equals(""))
            return 0;
        if (Value.equals("P"))
            return 1;
        if (Value.equals("NP"))
            return 2;
        if (Value.equals("L"))
            return 3;
        return -1;
    }
}
