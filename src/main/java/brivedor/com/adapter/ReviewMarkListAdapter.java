package brivedor.com.adapter;

import android.content.Context;
import android.widget.TextView;

import brivedor.com.model.ReviewMark;

import java.util.List;

/**
 * Adapter for a student's review marks: the review text (Second) over its time (First). A tap
 * shows the rest in a dialog, so getItem returns the ReviewMark.
 */
public class ReviewMarkListAdapter extends InfoListAdapter<ReviewMark> {

    public ReviewMarkListAdapter(Context context, List<ReviewMark> markItems) {
        super(context, markItems);
    }

    @Override
    protected void bind(ReviewMark m, TextView txtText, TextView txtTime, TextView txtRight) {
        txtText.setText(m.Second);
        txtTime.setText(m.First);
        txtRight.setText("");
    }
}
