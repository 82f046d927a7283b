package brivedor.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import brivedor.com.model.Conversation;
import brivedor.com.sschool.R;

import java.util.List;

/**
 * Adapter for feedback conversations: chat partner, last message and its date. A conversation
 * with unseen feedback (seens > 0) is drawn bold and black, a seen one normal and gray, as in
 * SMSListAdapter.
 */
public class ConversationListAdapter extends BaseAdapter {

    private Context context;
    private List<Conversation> conversationItems;
    private int userType;

    public ConversationListAdapter(Context context, List<Conversation> conversationItems, int userType) {
        this.context = context;
        this.conversationItems = conversationItems;
        this.userType = userType;
    }

    @Override
    public int getCount() {
        return conversationItems.size();
    }

    @Override
    public Object getItem(int position) {
        return conversationItems.get(position);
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
        TextView txtContent = (TextView) convertView.findViewById(R.id.txtSubtitle);
        TextView txtDate = (TextView) convertView.findViewById(R.id.txtRight);

        Conversation m = conversationItems.get(position);

        // Both branches set typeface and colour because a recycled row keeps its last styling.
        if (m.seens > 0) {
            txtName.setTypeface(null, Typeface.BOLD);
            txtContent.setTypeface(null, Typeface.BOLD);
            txtContent.setTextColor(Color.BLACK);
        } else {
            txtName.setTypeface(null, Typeface.NORMAL);
            txtContent.setTypeface(null, Typeface.NORMAL);
            txtContent.setTextColor(Color.GRAY);
        }

        txtName.setText(m.getChatPartnerName(context));
        txtContent.setText(m.lastContent);
        txtDate.setText(m.lastDate);
        return convertView;
    }
}
