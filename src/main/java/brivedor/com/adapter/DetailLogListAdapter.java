package brivedor.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import brivedor.com.model.DetailSmsLog;
import brivedor.com.sschool.R;

import java.util.List;

/**
 * Adapter for the recipients of one sending log (the shared info row): name and department, phone
 * with the channel type and SMS count, and the error text in red on the right when there is one. getItem returns the DetailSmsLog,
 * whose Message the screen shows on a tap.
 */
public class DetailLogListAdapter extends BaseAdapter {

    private Context context;
    private List<DetailSmsLog> logItems;

    public DetailLogListAdapter(Context context, List<DetailSmsLog> logItems) {
        this.context = context;
        this.logItems = logItems;
    }

    @Override
    public int getCount() {
        return logItems.size();
    }

    @Override
    public Object getItem(int position) {
        return logItems.get(position);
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
        TextView txtPhone = (TextView) convertView.findViewById(R.id.txtSubtitle);
        TextView txtError = (TextView) convertView.findViewById(R.id.txtRight);

        DetailSmsLog m = logItems.get(position);
        txtName.setText(m.Name + " - " + m.Department);
        txtPhone.setText(m.Phone + "   " + m.Type + "   SMS: " + m.SMSCount);

        // Both branches set the visibility because a recycled row keeps the last one.
        if (m.ErrorText != null && !m.ErrorText.equals("")) {
            txtError.setText(m.ErrorText);
            txtError.setTextColor(Color.RED);
            txtError.setVisibility(View.VISIBLE);
        } else {
            txtError.setVisibility(View.GONE);
        }
        return convertView;
    }
}
