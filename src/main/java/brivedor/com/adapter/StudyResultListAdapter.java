package brivedor.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import brivedor.com.RootActivity;
import brivedor.com.model.StudyResult;
import brivedor.com.sschool.R;
import brivedor.com.util.StringUtil;

import java.util.ArrayList;

/**
 * Adapter for the study results on the home screen, one row per term (the shared info row): the
 * term as title, ability (HL), conduct (HK), title (DH) and rank (XH) below it, the average (TBM)
 * on the right.
 */
public class StudyResultListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<StudyResult> studyItems;
    private RootActivity main;

    /**
     * context must be a RootActivity or the cast throws; main is used to look up localized strings.
     */
    public StudyResultListAdapter(Context context, ArrayList<StudyResult> studyItems) {
        this.context = context;
        this.studyItems = studyItems;
        main = (RootActivity) context;
    }

    @Override
    public int getCount() {
        return studyItems.size();
    }

    @Override
    public Object getItem(int position) {
        return studyItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_info, null);
        }

        TextView txtTerm = (TextView) convertView.findViewById(R.id.txtTitle);
        TextView txtResult = (TextView) convertView.findViewById(R.id.txtSubtitle);
        TextView txtAverage = (TextView) convertView.findViewById(R.id.txtRight);

        StudyResult m = studyItems.get(position);
        txtTerm.setText(StringUtil.GetResource("Hoc_ki", "Học kì", main) + " " + m.Term);
        txtResult.setText("HL: " + m.HL + "   HK: " + m.HK + "   DH: " + m.DH + "   XH: " + m.XH);
        txtAverage.setText("TBM: " + m.TBM);
        return convertView;
    }
}
