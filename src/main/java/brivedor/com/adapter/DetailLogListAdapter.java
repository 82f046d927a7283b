package brivedor.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import brivedor.com.model.DetailSmsLog;

import java.util.List;

/**
 * Adapter for the recipients of one sending log (the shared info row): name and department, phone
 * with the channel type and SMS count, and the error text in red on the right when there is one. getItem returns the DetailSmsLog,
 * whose Message the screen shows on a tap.
 */
public class DetailLogListAdapter extends InfoListAdapter<DetailSmsLog> {

    public DetailLogListAdapter(Context context, List<DetailSmsLog> logItems) {
        super(context, logItems);
    }

    @Override
    protected void bind(DetailSmsLog m, TextView txtName, TextView txtPhone, TextView txtError) {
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
    }
}
