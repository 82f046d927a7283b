/*
 * Binds each SMS to a list_sms row: unread messages show in bold black, read ones in normal gray,
 * with the sender type name, the trimmed content and the received date. Row views are inflated
 * once and reused by the ListView, but the labels are looked up again on every bind. The row icon
 * follows the hosting ListView's checked state. A separate SparseBooleanArray keeps the positions
 * a caller marks through toggleSelection or selectView, and getSelectedIds and getSelectedCount
 * read it back.
 */
package brivedor.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import brivedor.com.model.SMS;
import brivedor.com.sschool.R;

import java.util.List;

public class SMSListAdapter extends BaseAdapter {

    private Context context;
    private List<SMS> smsItems;
    private ImageView imgFlip;

    private LayoutInflater inflater;

    private Animation animation1, animation2;
    private boolean isBackOfCardShowing = true;

    /**
     * Maps each selected position to true; selectView deletes cleared positions, so size() equals
     * the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public SMSListAdapter(Context context, List<SMS> smsItems) {
        this.context = context;
        this.smsItems = smsItems;

        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public int getCount() {
        return smsItems.size();
    }

    @Override
    public Object getItem(int position) {
        return smsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are added to or removed from
        // smsItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_sms, null);

        }

        TextView txtSenderType = (TextView) convertView
                .findViewById(R.id.title);
        TextView txtContent = (TextView) convertView
                .findViewById(R.id.content);

        TextView txtDate = (TextView) convertView.findViewById(R.id.dateSent);
        ImageView imgSenderType = (ImageView) convertView.findViewById(R.id.imgUserType);

        SMS m = smsItems.get(position);

        if (m.isRead == false) {
            txtContent.setTypeface(null, Typeface.BOLD);
            txtContent.setTextColor(Color.BLACK);

            txtSenderType.setTypeface(null, Typeface.BOLD);
            txtSenderType.setTextColor(Color.BLACK);

        } else {
            txtContent.setTypeface(null, Typeface.NORMAL);
            txtContent.setTextColor(Color.GRAY);

            txtSenderType.setTypeface(null, Typeface.NORMAL);
            txtSenderType.setTextColor(Color.GRAY);

        }

        txtSenderType.setText(m.senderTypeName);
        // content must be non-null, because trim() is called on it.
        txtContent.setText(m.content.trim());

        // The parent must be a ListView or this cast throws; the checked state read here comes
        // from the ListView's own choice mode, not from mSelectedItemsIds.
        ListView l = (ListView) parent;
        boolean checked = l.isItemChecked(position);

        if (m.senderType > SMS.Teacher
                && m.senderType != SMS.SchoolManager
                && m.senderType != 100) {
            if (m.senderType == 4
                    || m.senderType == SMS.EducationOfficer
                    || m.senderType == SMS.YouthManager
                    || m.senderType == 15
                    || m.senderType == 16
                    || m.senderType == 18) {
                imgSenderType.setImageResource(R.drawable.ic_more_vert_black_24dp);
            } else if (m.senderType == 5) {
                imgSenderType.setImageResource(R.drawable.ic_more_vert_black_24dp);
            } else if (m.senderType == SMS.Partner)
            {
                imgSenderType.setImageResource(R.drawable.ic_more_vert_black_24dp);
            } else {
                imgSenderType.setImageResource(R.drawable.ic_more_vert_black_24dp);
            }
        } else {
            imgSenderType.setImageResource(R.drawable.ic_more_vert_black_24dp);
        }
        // This runs after the sender-type branch, so a checked row always ends up with the delete
        // drawable, while a reused unchecked row has its icon reset by that branch first.
        if (checked) {
            imgSenderType.setImageResource(R.drawable.st_delete);

        }
        txtDate.setText(m.dateReceived);
        return convertView;
    }

    public void toggleSelection(int position) {
        // A position that was never stored reads as false, so the first toggle selects it and the
        // next one removes it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A new array replaces the old one, so an array obtained earlier from getSelectedIds keeps
        // the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

}
