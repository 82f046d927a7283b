/*
 * Shows students in a checkable list. Each Student's selected flag drives its checkbox, and a
 * SparseBooleanArray of checked positions is kept alongside it for getSelectedIds. getView
 * inflates a row once, caches its views in a StudentHolder and attaches one checkbox listener.
 * Each bind then sets the phone, the indexed name, the tag, the checked state and the header or
 * normal styling. The listener updates both the model flag and the array, and may redraw the list.
 */
package brivedor.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import brivedor.com.model.Student;
import brivedor.com.sschool.R;

import java.util.List;

/**
 * Adapter for student rows with checkboxes. Row 0 with id "all" is a header that checks or
 * unchecks every row, as in StaffListAdapter. Selection is kept in mSelectedItemsIds, keyed by
 * position.
 */
public class StudentListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each Student's isSelected is what its checkbox shows. mSelectedItemsIds mirrors it by
     * position.
     */
    public List<Student> studentItems;

    private SparseBooleanArray mSelectedItemsIds;

    public StudentListAdapter(Context context, List<Student> studentItems) {
        this.context = context;
        this.studentItems = studentItems;
        this.mSelectedItemsIds = new SparseBooleanArray();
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
        final TextView studentName, studentPhone;

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_check, null);

            studentName = (TextView) convertView.findViewById(R.id.studentName);
            studentPhone = (TextView) convertView.findViewById(R.id.studentPhone);
            studentChecked = (CheckBox) convertView.findViewById(R.id.chkStudent);
            // This list has no notes column. The view is hidden once at inflation and stays hidden
            // when the row is recycled.
            convertView.findViewById(R.id.tvNotes).setVisibility(View.GONE);
            convertView.setTag(new StudentHolder(studentName, studentPhone, studentChecked));

            studentChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int getPosition = (Integer) buttonView.getTag();
                    // Taken from the model before it is updated, so the header can see whether its
                    // own flag really changed.
                    boolean wasSelected = studentItems.get(getPosition).isSelected();
                    studentItems.get(getPosition).setSelected(isChecked);
                    selectView(getPosition, isChecked);
                    // the first row checks or unchecks every row, when its own state changes (not
                    // when a recycled view is bound to it)
                    if (getPosition == 0 && wasSelected != isChecked) {
                        for (int i = 0; i < studentItems.size(); i++) {
                            studentItems.get(i).setSelected(isChecked);
                            selectView(i, isChecked);
                        }
                    }
                    // The list is redrawn after any header toggle and after any uncheck. Checking
                    // a normal row changes only that row, whose checkbox already shows the new
                    // state.
                    if (getPosition == 0 || !isChecked) {
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            StudentHolder mHolder = (StudentHolder) convertView.getTag();
            studentChecked = mHolder.studentChecked;
            studentName = mHolder.studentName;
            studentPhone = mHolder.studentPhone;
        }

        Student fi = studentItems.get(position);
        studentPhone.setText(fi.studentPhone);
        // Set before setChecked, since setChecked fires the listener when the state changes and
        // the listener reads this tag.
        studentChecked.setTag(position);
        // Bound from the model flag, not from mSelectedItemsIds.
        studentChecked.setChecked(fi.isSelected());

        // The header row gets a blue background, white text and a white checkbox. Both branches
        // restyle because views are recycled.
        if (position == 0 && fi.id == "all") {
            studentName.setText(fi.studentName);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.blue_color));
            studentName.setTextColor(Color.WHITE);
            studentPhone.setTextColor(Color.WHITE);
            studentChecked.setButtonDrawable(R.drawable.custom_checkbox_white);
        } else {
            // Example: an index of 3 puts "3. " before the name. The header shows its name with no
            // index.
            studentName.setText(fi.index + ". " + fi.studentName);
            // Resource 0 removes the blue background that a recycled header view may still carry.
            convertView.setBackgroundResource(0);
            studentName.setTextColor(Color.BLACK);
            studentPhone.setTextColor(Color.BLACK);
            studentChecked.setButtonDrawable(R.drawable.custom_checkbox);
        }
        return convertView;
    }

    private static class StudentHolder {
        private TextView studentName;
        private TextView studentPhone;
        private CheckBox studentChecked;

        public StudentHolder(TextView name, TextView phone, CheckBox checkBox) {
            this.studentName = name;
            this.studentPhone = phone;
            this.studentChecked = checkBox;
        }
    }

    /**
     * Changes only mSelectedItemsIds, not the Student flag that the checkbox is bound from.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
    }

    /**
     * Returns the adapter's own array, not a copy made for the caller.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
}
