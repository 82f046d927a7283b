/*
 * Shows each subject of a term as one list row. getView reuses a recycled row or inflates
 * list_item_mark, reads the Marks at that position and writes its name and four labelled marks.
 * getItem returns that Marks object.
 */
package brivedor.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import brivedor.com.model.Marks;
import brivedor.com.sschool.R;

import java.util.List;

/**
 * Adapter for a term's marks: one row per subject with HS1, HS2, THIHK and TBHK.
 */
public class MarkListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's own list, read on each call, so rows added to it appear after
     * notifyDataSetChanged.
     */
    private List<Marks> markItems;

    public MarkListAdapter(Context context, List<Marks> markItems) {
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
        // The id is the row position, so it changes when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_mark, null);
        }

        // All five texts are set on every bind, so a recycled row never shows another subject's
        // marks.
        Marks m = markItems.get(position);
        ((TextView) convertView.findViewById(R.id.txtName)).setText(m.Name);
        ((TextView) convertView.findViewById(R.id.txtHS1)).setText("HS1: " + m.HS1);
        ((TextView) convertView.findViewById(R.id.txtHS2)).setText("HS2: " + m.HS2);
        ((TextView) convertView.findViewById(R.id.txtTHIHK)).setText("THIHK: " + m.THIHK);
        ((TextView) convertView.findViewById(R.id.txtTBHK)).setText("TBHK: " + m.TBHK);
        return convertView;
    }
}
