package brivedor.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import brivedor.com.model.ReviewMark;
import brivedor.com.sschool.R;

import java.util.List;

/**
 * Adapter for a student's review marks: the review text (Second) over its time (First). A tap
 * shows the rest in a dialog, so getItem returns the ReviewMark.
 */
public class ReviewMarkListAdapter extends BaseAdapter {

    private Context context;
    private List<ReviewMark> markItems;

    public ReviewMarkListAdapter(Context context, List<ReviewMark> markItems) {
        this.context = context;
        this.markItems = markItems;
    }

    @Override
    public int getCount() {
        return markItems.size();
    }

    @Override
    public Object getItem(int position) {
        return markItems.get(position);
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

        TextView txtText = (TextView) convertView.findViewById(R.id.txtTitle);
        TextView txtTime = (TextView) convertView.findViewById(R.id.txtSubtitle);
        TextView txtRight = (TextView) convertView.findViewById(R.id.txtRight);

        ReviewMark m = markItems.get(position);
        txtText.setText(m.Second);
        txtTime.setText(m.First);
        txtRight.setText("");
        return convertView;
    }
}
