/*
 * Binds absence records to list_student_absence_student rows, each with a checkbox, a numbered
 * student name and a note for the record's absence value. The check argument, applied during the
 * first inflation, can select or clear every record before any row is bound. Views are cached in a
 * StudentHolder tag, and the checkbox listener reads the row position from the checkbox tag. That
 * listener updates both the AbsenceModel selected flag and mSelectedItemsIds. getSelectedArrIds
 * turns the selected positions into StudentId values.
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
import brivedor.com.model.AbsenceModel;
import brivedor.com.sschool.R;
import brivedor.com.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StudentAbsenceListAdapter extends BaseAdapter {

    private Context context;
    private List<AbsenceModel> studentItems;

    /**
     * 0 means no pending bulk action; getView acts only on 1 or 2 and then resets the field to 0.
     */
    private int checkAll = 0;
    private SparseBooleanArray mSelectedItemsIds;
    private RootActivity main;

    public StudentAbsenceListAdapter(Context context, List<AbsenceModel> studentItems, int check) {
        this.context = context;
        this.studentItems = studentItems;
        this.checkAll = check;

        mSelectedItemsIds = new SparseBooleanArray();
        // The context must be a RootActivity, or the constructor throws ClassCastException.
        main = (RootActivity)context;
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
        final TextView studentName, studentPhone, studentNotes;

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_student_absence_student, null);

            studentName = (TextView) convertView.findViewById(R.id.studentName);
            studentPhone = (TextView) convertView.findViewById(R.id.studentPhone);
            studentChecked = (CheckBox) convertView.findViewById(R.id.chkStudent);
            studentNotes = (TextView) convertView.findViewById(R.id.tvNotes);

            convertView.setTag(new StudentHolder(studentName, studentPhone, studentChecked,studentNotes));

            // 1 selects all rows, 2 clears all rows; applied once
            if(this.checkAll == 1){
                // This runs inside the first getView that inflates, before that row's setChecked
                // below, so the first rows drawn already show the bulk state. Until that call,
                // mSelectedItemsIds is empty even when check is 1.
                for (int i = 0; i < studentItems.size(); i++) {
                    studentItems.get(i).setSelected(true);
                    selectView(i, true);
                }
            }else if(this.checkAll == 2){
                for (int i = 0; i < studentItems.size(); i++) {
                    studentItems.get(i).setSelected(false);
                    selectView(i, false);
                }
            }
            // The reset stops later inflations during scrolling from reapplying the bulk change
            // over choices made since.
            this.checkAll = 0;

            studentChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int getPosition = (Integer) buttonView.getTag();  // Here we get the position that we have set for the checkbox using setTag.
                    // Checking does not redraw, but unchecking does; selectView here never redraws
                    // by itself.
                    if (isChecked) {
                        studentItems.get(getPosition).setSelected(true);
                        selectView(getPosition, true);
                    } else {// Set the value of checkbox to maintain its state.
                        studentItems.get(getPosition).setSelected(false);
                        selectView(getPosition, false);
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            StudentHolder mHolder = (StudentHolder) convertView.getTag();
            studentChecked = mHolder.getCheckBox();
            studentName = mHolder.getTextViewName();
            studentPhone = mHolder.getTextViewPhone();
            studentNotes = mHolder.getTextViewNotes();
        }

        AbsenceModel fi = studentItems.get(position);

        // The tag is set before setChecked, so a listener call fired by setChecked reads this
        // row's position.
        studentChecked.setTag(position);
        studentChecked.setChecked(fi.isSelected());

        // Index 3 with name N shows as "3. N".
        studentName.setText(fi.Index + ". " + fi.StudentName);

        // Clears any background left from an earlier use of a reused view.
        convertView.setBackgroundResource(0);
        if(fi.Value != null && !fi.Value.equals(""))  //If this is not valid, show nothing.
        {
            if(fi.Value.equals("NP"))  //Absent without permission
            {
                studentNotes.setVisibility(View.VISIBLE);
                studentChecked.setVisibility(View.VISIBLE);
                studentNotes.setText(StringUtil.GetResource("Nghi_khong_phep","Nghỉ không phép",main));
                studentNotes.setTextColor(Color.RED);
            }
            else if(fi.Value.equals("P"))  //Absent with permission
            {
                studentNotes.setVisibility(View.VISIBLE);
                studentChecked.setVisibility(View.VISIBLE);
                studentNotes.setText(StringUtil.GetResource("Nghi_co_phep","Nghỉ có phép",main));
                studentNotes.setTextColor(Color.GREEN);
            }
            else if(fi.Value.equals("L"))
            {
                studentNotes.setVisibility(View.VISIBLE);
                studentChecked.setVisibility(View.VISIBLE);
                studentNotes.setText(StringUtil.GetResource("Den_muon","Late",main));
                studentNotes.setTextColor(Color.parseColor("#f47742"));
            }
            else {
                studentNotes.setVisibility(View.VISIBLE);
                studentChecked.setVisibility(View.VISIBLE);
                studentNotes.setText(fi.Value);
                // Any other non-empty code is shown as it is, in the phone label's colors.
                studentNotes.setTextColor(studentPhone.getTextColors());
            }
        }
        else {
            // GONE also frees the note's space in rows without a value.
            studentNotes.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class newHolder {
        protected TextView txtName;
        protected TextView txtPhone;
        protected CheckBox checkbox;
    }

    private static class StudentHolder {
        private TextView studentName;
        private TextView studentPhone;
        private TextView tvComment;
        private TextView tvNotes;
        private CheckBox studentChecked;

        public StudentHolder(TextView name, TextView phone, CheckBox checkBox, TextView notes) {
            this.studentChecked = checkBox;
            this.studentName = name;
            this.studentPhone = phone;
            this.tvNotes = notes;
        }

        public CheckBox getCheckBox() {
            return this.studentChecked;
        }

        public void setCheckBox(CheckBox studentChecked) {
            this.studentChecked = studentChecked;
        }

        public TextView getTextViewName() {
            return this.studentName;
        }

        public TextView getTextViewNotes() {

            return this.tvNotes;
        }

        public TextView getTextViewCommentText() {
            return this.tvComment;
        }

        public void setTextViewName(TextView studentName) {
            this.studentName = studentName;
        }

        public TextView getTextViewPhone() {
            return this.studentPhone;
        }

        public void setTextViewPhone(TextView studentPhone) {
            this.studentPhone = studentPhone;
        }
    }

    public void toggleSelection(int position) {
        // An unstored position reads as false, so toggling switches between stored and removed.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Only the array is replaced; the AbsenceModel selected flags, which getView draws from,
        // stay as they are.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    public ArrayList<String> getSelectedArrIds() {
        ArrayList<String> listIds = new ArrayList<String>();
        for (int i = 0; i < mSelectedItemsIds.size(); i++) {
            // Keys come back in ascending order, so the ids follow list order: selections at 4 and
            // 1 give the StudentId of item 1, then item 4. A stored position past the end of
            // studentItems makes get throw.
            listIds.add(studentItems.get(mSelectedItemsIds.keyAt(i)).StudentId);
        }
        return listIds;
    }

    /**
     * Returns midnight of the given day in the default time zone; month is zero-based as in
     * Calendar, and out-of-range values roll over.
     */
    public static Date getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
