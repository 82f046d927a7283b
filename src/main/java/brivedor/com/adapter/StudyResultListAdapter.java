package brivedor.com.adapter;

import android.content.Context;
import android.widget.TextView;

import brivedor.com.RootActivity;
import brivedor.com.model.StudyResult;
import brivedor.com.util.StringUtil;

import java.util.ArrayList;

/**
 * Adapter for the study results on the home screen, one row per term (the shared info row): the
 * term as title, ability (HL), conduct (HK), title (DH) and rank (XH) below it, the average (TBM)
 * on the right.
 */
public class StudyResultListAdapter extends InfoListAdapter<StudyResult> {

    private RootActivity main;

    /**
     * context must be a RootActivity or the cast throws; main is used to look up localized strings.
     */
    public StudyResultListAdapter(Context context, ArrayList<StudyResult> studyItems) {
        super(context, studyItems);
        main = (RootActivity) context;
    }

    @Override
    protected void bind(StudyResult m, TextView txtTerm, TextView txtResult, TextView txtAverage) {
        txtTerm.setText(StringUtil.GetResource("Hoc_ki", "Học kì", main) + " " + m.Term);
        txtResult.setText("HL: " + m.HL + "   HK: " + m.HK + "   DH: " + m.DH + "   XH: " + m.XH);
        txtAverage.setText("TBM: " + m.TBM);
    }
}
