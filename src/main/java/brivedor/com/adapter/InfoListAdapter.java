package brivedor.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import brivedor.com.sschool.R;

import java.util.List;

/**
 * Base for the adapters over the shared info row (R.layout.list_item_info): holds the context and
 * the items, inflates the row and hands its title, subtitle and right TextViews to bind. getItem
 * returns the item itself. A recycled row keeps its last texts and styling, so bind sets them all.
 */
public abstract class InfoListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> items;

    public InfoListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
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

        bind(items.get(position),
                (TextView) convertView.findViewById(R.id.txtTitle),
                (TextView) convertView.findViewById(R.id.txtSubtitle),
                (TextView) convertView.findViewById(R.id.txtRight));
        return convertView;
    }

    /** Fills the row's three TextViews for item. */
    protected abstract void bind(T item, TextView title, TextView subtitle, TextView right);
}
