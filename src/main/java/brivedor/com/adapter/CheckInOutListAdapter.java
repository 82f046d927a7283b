package brivedor.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import brivedor.com.model.BusTrackingModel;
import brivedor.com.sschool.R;

import java.util.List;

/**
 * Adapter for bus check-in/out rows: student name, class name and the check time (empty when the
 * student has not been checked yet).
 */
public class CheckInOutListAdapter extends BaseAdapter {

    private Context context;
    private List<BusTrackingModel> studentItems;

    public CheckInOutListAdapter(Context context, List<BusTrackingModel> studentItems) {
        this.context = context;
        this.studentItems = studentItems;
    }

    @Override
    public int getCount() {
        return studentItems.size();
    }

    @Override
    public Object getItem(int position) {
        return studentItems.get(position);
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

        TextView txtName = (TextView) convertView.findViewById(R.id.txtTitle);
        TextView txtClass = (TextView) convertView.findViewById(R.id.txtSubtitle);
        TextView txtTime = (TextView) convertView.findViewById(R.id.txtRight);

        BusTrackingModel m = studentItems.get(position);
        txtName.setText(m.StudentName);
        txtClass.setText(m.ClassName);
        txtTime.setText(m.CheckTime);
        return convertView;
    }
}
