package brivedor.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brivedor.com.model.MediaAttachmentModal;
import brivedor.com.sschool.R;

import java.util.List;

/**
 * Adapter for the attachments picked for a media message: thumbnail and file name. The caller adds
 * to the list it passed in and then calls notifyDataSetChanged.
 */
public class AttachmentListAdapter extends BaseAdapter {

    private Context context;
    private List<MediaAttachmentModal> attItems;

    public AttachmentListAdapter(Context context, List<MediaAttachmentModal> attItems) {
        this.context = context;
        this.attItems = attItems;
    }

    @Override
    public int getCount() {
        return attItems.size();
    }

    @Override
    public Object getItem(int position) {
        return attItems.get(position);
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
            convertView = mInflater.inflate(R.layout.list_item_attachment, null);
        }

        ImageView imgAtt = (ImageView) convertView.findViewById(R.id.imgAttachment);
        TextView txtFileName = (TextView) convertView.findViewById(R.id.txtFileName);

        MediaAttachmentModal m = attItems.get(position);
        // Image may be null, which clears a recycled thumbnail.
        imgAtt.setImageBitmap(m.Image);
        txtFileName.setText(m.FileName);
        return convertView;
    }
}
