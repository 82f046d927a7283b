/*
 * Binds each SendingLog to a list_sending_log row. A pending log shows a sending notice, and a
 * finished one shows its successful count over its total. Any log with failures is marked with a
 * red sender name and the ic_detail icon; the others get the color_08C name and the green icon.
 * Label text comes from StringUtil.GetResource, given a key, default text and the RootActivity
 * taken from the context. Selected positions are tracked in a SparseBooleanArray, and every change
 * redraws the list.
 */
package brivedor.com.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brivedor.com.RootActivity;
import brivedor.com.model.SendingLog;
import brivedor.com.sschool.R;
import brivedor.com.util.StringUtil;

import java.util.List;

public class SendingLogListAdapter extends BaseAdapter {

    private Context context;
    private List<SendingLog> logItems;
    private ImageView imgFlip;

    private LayoutInflater inflater;

    private SparseBooleanArray mSelectedItemsIds;
    private RootActivity main;

    public SendingLogListAdapter(Context context, List<SendingLog> logItems) {
        this.context = context;
        this.logItems = logItems;

        mSelectedItemsIds = new SparseBooleanArray();
        // The context passed in must be a RootActivity, or construction throws ClassCastException.
        main = (RootActivity)context;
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
            convertView = mInflater.inflate(R.layout.list_sending_log, null);

        }

        TextView txtSenderName = (TextView) convertView
                .findViewById(R.id.txtSenderName);
        TextView txtContent = (TextView) convertView
                .findViewById(R.id.txtContent);

        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDateSent);
        ImageView imgStatus = (ImageView) convertView.findViewById(R.id.imgUserType);

        SendingLog m = logItems.get(position);

        if(m.isPending){
            txtContent.setText(StringUtil.GetResource("Dang_gui_tin","Đang gửi tin",main));
        }else {
            // Successes are the sum of ott and normal. For ott 3, normal 2 and all 6, the row
            // shows the label followed by " : 5/6".
            txtContent.setText(StringUtil.GetResource("So_tin_thanh_cong","Số tin thành công",main) + " : " + (m.ott + m.normal) + "/" + (m.all));
        }

        txtSenderName.setText(m.senderName);
        // Any nonzero failed count, a negative one included, takes the red branch.
        boolean hasFailed = (m.failed != 0);
        if (hasFailed) {
            imgStatus.setImageResource(R.drawable.ic_detail);
            txtSenderName.setTextColor(this.context.getResources().getColor(R.color.color_red));
        } else {
            imgStatus.setImageResource(R.drawable.ic_detail_green);
            txtSenderName.setTextColor(this.context.getResources().getColor(R.color.color_08C));
        }

        txtDate.setText(m.dateSent);
        return convertView;
    }

    public void toggleSelection(int position) {
        // An unstored position reads as false, so toggling switches between stored and removed.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // The array is replaced, so an array returned earlier by getSelectedIds is not updated.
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
