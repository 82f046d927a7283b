/*
 * Shows review marks in a checkable list. Each ReviewMarkModel's selected flag drives its
 * checkbox, and a SparseBooleanArray records the checked positions. The constructor's check value
 * is held in checkAll, applied to every item at the first inflation, then reset. getView caches
 * each row's views in a StudentHolder, attaches a listener that updates both the model and the
 * array, and binds the name, comment, notes and state. getSelectedIds and getSelectedArrIds read
 * the array, and the latter turns positions into Ids.
 */
package brivedor.com.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import brivedor.com.model.ReviewMarkModel;
import brivedor.com.sschool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the teacher's review list: student name, comment text and notes, with a checkbox
 * per row. The checkAll request from the constructor is applied once, as in
 * StudentAbsenceListAdapter.
 */
public class StudentReviewMarkListAdapter extends BaseAdapter {

    private Context context;
    private List<ReviewMarkModel> studentItems;

    /**
     * The pending bulk action; 0 means none is pending.
     */
    private int checkAll = 0;
    private SparseBooleanArray mSelectedItemsIds;

    /**
     * check 1 selects every row, 2 clears every row, and any other value leaves the selection as
     * is.
     */
    public StudentReviewMarkListAdapter(Context context, List<ReviewMarkModel> studentItems, int check) {
        this.context = context;
        this.studentItems = studentItems;
        this.checkAll = check;

        // Starts empty even when check is 1. Rows are only put in at the first inflation.
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public int getCount() {
        return studentItems.size();
    }

    @Override
    public Object getItem(int position) {
        return studentItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckBox studentChecked;
        final TextView studentName, studentComment, studentNotes;

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_check, null);

            studentName = (TextView) convertView.findViewById(R.id.studentName);
            studentComment = (TextView) convertView.findViewById(R.id.studentPhone);
            studentNotes = (TextView) convertView.findViewById(R.id.tvNotes);
            studentChecked = (CheckBox) convertView.findViewById(R.id.chkStudent);
            convertView.setTag(new StudentHolder(studentName, studentComment, studentNotes, studentChecked));

            // 1 selects all rows, 2 clears all rows; applied once
            if (this.checkAll == 1 || this.checkAll == 2) {
                // Example: with check 2 and four items, every item's flag becomes false and keys 0
                // to 3 are deleted before any row is bound.
                for (int i = 0; i < studentItems.size(); i++) {
                    studentItems.get(i).setSelected(this.checkAll == 1);
                    selectView(i, this.checkAll == 1);
                }
            }
            // Reset here so later inflations, which happen as the list scrolls, do not undo the
            // user's toggles.
            this.checkAll = 0;

            studentChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position of the row this view was last bound to.
                    int getPosition = (Integer) buttonView.getTag();
                    studentItems.get(getPosition).setSelected(isChecked);
                    selectView(getPosition, isChecked);
                }
            });
        } else {
            StudentHolder mHolder = (StudentHolder) convertView.getTag();
            studentChecked = mHolder.studentChecked;
            studentName = mHolder.studentName;
            studentComment = mHolder.studentComment;
            studentNotes = mHolder.studentNotes;
        }

        ReviewMarkModel fi = studentItems.get(position);
        // Set before setChecked, since setChecked fires the listener when the state changes and
        // the listener reads this tag.
        studentChecked.setTag(position);
        studentChecked.setChecked(fi.isSelected());

        studentName.setText(fi.StudentName);
        studentComment.setText(fi.CommentText);
        studentNotes.setText(fi.Notes);
        return convertView;
    }

    /**
     * Caches the row's views. The comment and notes go into the layout's phone and notes
     * TextViews.
     */
    private static class StudentHolder {
        private TextView studentName;
        private TextView studentComment;
        private TextView studentNotes;
        private CheckBox studentChecked;

        public StudentHolder(TextView name, TextView comment, TextView notes, CheckBox checkBox) {
            this.studentName = name;
            this.studentComment = comment;
            this.studentNotes = notes;
            this.studentChecked = checkBox;
        }
    }

    /**
     * Only true entries are stored, so size and keyAt cover exactly the checked positions.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * The Id of every selected row, in ascending position order.
     */
    public ArrayList<String> getSelectedArrIds() {
        ArrayList<String> listIds = new ArrayList<String>();
        // SparseBooleanArray keeps its keys sorted, so keyAt walks the positions upward. Example:
        // rows 0 and 2 checked give keys 0 and 2, and the list holds the Id of item 0 and then of
        // item 2.
        for (int i = 0; i < mSelectedItemsIds.size(); i++) {
            // The keys are positions in studentItems, so the list must keep its order between
            // checking and reading.
            listIds.add(studentItems.get(mSelectedItemsIds.keyAt(i)).Id);
        }
        return listIds;
    }
}
