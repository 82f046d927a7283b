package brivedor.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import brivedor.com.RootActivity;
import brivedor.com.model.ChatMessage;
import brivedor.com.sschool.R;

import java.util.List;

/**
 * Adapter for a conversation's messages. Own messages (getIsme) sit on the right in a blue bubble,
 * the others on the left in a gray one; each bubble shows sender, message and date.
 */
public class ChatAdapter extends BaseAdapter {

    private Context context;
    private List<ChatMessage> chatMessages;
    private RootActivity main;

    public ChatAdapter(Context context, List<ChatMessage> chatMessages, RootActivity main) {
        this.context = context;
        this.chatMessages = chatMessages;
        this.main = main;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends to the list given to the constructor; the caller calls notifyDataSetChanged.
     */
    public void add(ChatMessage message) {
        chatMessages.add(message);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_chat, null);
        }

        LinearLayout row = (LinearLayout) convertView.findViewById(R.id.chatRow);
        LinearLayout bubble = (LinearLayout) convertView.findViewById(R.id.chatBubble);
        TextView txtSender = (TextView) convertView.findViewById(R.id.txtSender);
        TextView txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);

        ChatMessage m = chatMessages.get(position);

        // Both branches set alignment and colour because a recycled row keeps its previous ones.
        if (m.getIsme()) {
            row.setGravity(Gravity.END);
            bubble.setGravity(Gravity.END);
            bubble.setBackgroundColor(Color.parseColor("#BBDEFB"));
        } else {
            row.setGravity(Gravity.START);
            bubble.setGravity(Gravity.START);
            bubble.setBackgroundColor(Color.parseColor("#E0E0E0"));
        }

        txtSender.setText(m.getFromuserName());
        txtMessage.setText(m.getMessage());
        txtDate.setText(m.getDate());
        // The local echo has an empty date; hide the line instead of leaving a gap.
        txtDate.setVisibility(m.getDate() == null || m.getDate().equals("") ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
