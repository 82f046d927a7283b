/*
 * Shows class rows in a checkable list and records the checked positions in a SparseBooleanArray
 * that getSelectedIds exposes to the screen. getView inflates a row once, caches its views in a
 * ClassHolder and attaches the checkbox and row listeners. Each later bind refreshes the texts,
 * the checkbox tag and state, and the header or normal styling. The checkbox listener and
 * selectView keep the array in step with taps. The row click hands control to ListStudentFragment
 * through fields on the RootActivity.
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

import brivedor.com.RootActivity;
import brivedor.com.model.iClasses;
import brivedor.com.sschool.ListStudentFragment;
import brivedor.com.sschool.R;

import java.util.List;

/**
 * Adapter for class rows with checkboxes: name, homeroom teacher and student count. Row 0 with id
 * "all" is a header that checks or unchecks every row. A tap on any other row opens that class's
 * students in manager mode.
 */
public class ClassListAdapter extends BaseAdapter {

    private Context context;
    public List<iClasses> classItems;

    /**
     * Holds checked positions only. selectView stores true or deletes the key, so get returns
     * false for a row that was never checked or has been unchecked.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * The row click writes class_detail_type, logId and the title on this activity before it swaps
     * fragments.
     */
    public RootActivity main;

    public ClassListAdapter(Context context, List<iClasses> classItems, RootActivity main) {
        this.context = context;
        this.classItems = classItems;
        this.mSelectedItemsIds = new SparseBooleanArray();
        this.main = main;
    }

    @Override
    public int getCount() {
        return classItems.size();
    }

    @Override
    public Object getItem(int position) {
        return classItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckBox classChecked;
        final TextView className, teacherName, studentCount;

        // A fresh view gets its holder and listeners here. A recycled view takes them from its
        // tag, so listeners are never added twice.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_check, null);

            className = (TextView) convertView.findViewById(R.id.studentName);
            teacherName = (TextView) convertView.findViewById(R.id.studentPhone);
            studentCount = (TextView) convertView.findViewById(R.id.tvNotes);
            classChecked = (CheckBox) convertView.findViewById(R.id.chkStudent);
            convertView.setTag(new ClassHolder(className, teacherName, studentCount, classChecked));

            // The listeners are attached once per inflated view, so the position comes from the
            // checkbox tag set at bind time.
            classChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag holds the position of the row this view was last bound to, not the
                    // position it had when it was inflated.
                    int getPosition = (Integer) buttonView.getTag();
                    // Read before selectView so the header can tell a real toggle from a bind that
                    // restores the same state.
                    boolean wasSelected = mSelectedItemsIds.get(getPosition);
                    selectView(getPosition, isChecked);
                    // the first row checks or unchecks every row, when its own state changes (not
                    // when a recycled view is bound to it)
                    if (getPosition == 0 && wasSelected != isChecked) {
                        // Example: with three rows, checking the header puts true for positions 0,
                        // 1 and 2. notifyDataSetChanged then rebinds every visible row so its
                        // checkbox shows the new state.
                        for (int i = 0; i < classItems.size(); i++) {
                            selectView(i, isChecked);
                        }
                        notifyDataSetChanged();
                    }
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does not capture the row's position. It reads it through the
                    // holder's checkbox tag, which each bind updates.
                    int getPosition = (Integer) ((ClassHolder) v.getTag()).classChecked.getTag();
                    iClasses fi = classItems.get(getPosition);
                    // The header row opens nothing when tapped.
                    if (fi.id == "all") {
                        return;
                    }
                    // ListStudentFragment loads by main.logId when class_detail_type is "manager".
                    main.class_detail_type = "manager";
                    main.logId = fi.id;
                    main.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, new ListStudentFragment()).commit();
                    main.setTitle(fi.name);
                }
            });
        } else {
            ClassHolder mHolder = (ClassHolder) convertView.getTag();
            classChecked = mHolder.classChecked;
            className = mHolder.className;
            teacherName = mHolder.teacherName;
            studentCount = mHolder.studentCount;
        }

        iClasses fi = classItems.get(position);
        className.setText(fi.name);
        teacherName.setText(fi.homeroomTeacher);
        // The tag must be set before setChecked, because setChecked fires the listener when the
        // state changes and the listener reads the position from this tag.
        classChecked.setTag(position);
        classChecked.setChecked(mSelectedItemsIds.get(position));

        // The header row gets a blue background, white text and a white checkbox. Both branches
        // restyle because views are recycled.
        if (position == 0 && fi.id == "all") {
            // The header has no count of its own, so the text is cleared rather than left over
            // from a recycled row.
            studentCount.setText("");
            convertView.setBackgroundColor(context.getResources().getColor(R.color.blue_color));
            className.setTextColor(Color.WHITE);
            teacherName.setTextColor(Color.WHITE);
            classChecked.setButtonDrawable(R.drawable.custom_checkbox_white);
        } else {
            studentCount.setText(String.valueOf(fi.studentCount));
            // Resource 0 removes the blue background that a recycled header view may still carry.
            convertView.setBackgroundResource(0);
            className.setTextColor(Color.BLACK);
            teacherName.setTextColor(Color.BLACK);
            classChecked.setButtonDrawable(R.drawable.custom_checkbox);
        }
        return convertView;
    }

    /**
     * Caches the row's views so a recycled row skips findViewById.
     */
    private static class ClassHolder {
        private TextView className;
        private TextView teacherName;
        private TextView studentCount;
        private CheckBox classChecked;

        public ClassHolder(TextView name, TextView teacher, TextView count, CheckBox checkBox) {
            this.className = name;
            this.teacherName = teacher;
            this.studentCount = count;
            this.classChecked = checkBox;
        }
    }

    /**
     * Changes only the entry for one position. The checkbox catches up when getView next binds
     * that row.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
    }

    /**
     * Returns the adapter's own array, so later taps change what the caller holds.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
}
