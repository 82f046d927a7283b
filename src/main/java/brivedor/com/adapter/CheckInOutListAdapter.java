package brivedor.com.adapter;

import android.content.Context;
import android.widget.TextView;

import brivedor.com.model.BusTrackingModel;

import java.util.List;

/**
 * Adapter for bus check-in/out rows: student name, class name and the check time (empty when the
 * student has not been checked yet).
 */
public class CheckInOutListAdapter extends InfoListAdapter<BusTrackingModel> {

    public CheckInOutListAdapter(Context context, List<BusTrackingModel> studentItems) {
        super(context, studentItems);
    }

    @Override
    protected void bind(BusTrackingModel m, TextView txtName, TextView txtClass, TextView txtTime) {
        txtName.setText(m.StudentName);
        txtClass.setText(m.ClassName);
        txtTime.setText(m.CheckTime);
    }
}
