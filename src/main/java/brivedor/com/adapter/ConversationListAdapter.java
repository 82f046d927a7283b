package brivedor.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import brivedor.com.model.Conversation;

import java.util.List;

/**
 * Adapter for feedback conversations: chat partner, last message and its date. A conversation
 * with unseen feedback (seens > 0) is drawn bold and black, a seen one normal and gray, as in
 * SMSListAdapter.
 */
public class ConversationListAdapter extends InfoListAdapter<Conversation> {

    private int userType;

    public ConversationListAdapter(Context context, List<Conversation> conversationItems, int userType) {
        super(context, conversationItems);
        this.userType = userType;
    }

    @Override
    protected void bind(Conversation m, TextView txtName, TextView txtContent, TextView txtDate) {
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
    }
}
