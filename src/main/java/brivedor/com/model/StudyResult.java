/*
 * Holds one term's study results as strings.
 */
package brivedor.com.model;

public class StudyResult {
    public Integer Term;
    public String XH;
    public String HL;
    public String DH;
    public String HK;
    public String TBM;

    // empty constructor
    public StudyResult(){

    }
    // constructor
    public StudyResult(int Term, String HL, String HK, String DH, String TBM, String XH) {
        // Parameters come in the order Term, HL, HK, DH, TBM, XH, which differs from the field
        // order, so callers must follow this list.
        this.Term = Term;
        this.HL = HL;
        this.HK = HK;
        this.DH =  DH;
        this.TBM = TBM;
        this.XH = XH;
    }
}
