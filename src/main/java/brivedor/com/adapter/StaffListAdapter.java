/*
 * Binds staff to list_staff rows, each with a checkbox. A first row with id "all" acts as a header
 * that checks or clears every row. Each other row shows its online state from a Firebase Realtime
 * Database ValueEventListener. getView inflates a row once, caches its views in a StaffHolder kept
 * as the view's tag, and on every bind removes the presence listener left from the row the view
 * showed before. Checkbox changes update both the Staff selected flag and mSelectedItemsIds. The
 * RootActivity's UserType decides whether checkboxes are shown.
 */
package brivedor.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import brivedor.com.RootActivity;
import brivedor.com.model.Staff;
import brivedor.com.sschool.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StaffListAdapter extends BaseAdapter {

    private Context context;
    public List<Staff> staffItems;

    private LayoutInflater inflater;

    /**
     * Maps each selected position to true; cleared positions are deleted, so size() counts the
     * selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;
    public RootActivity main;

    public StaffListAdapter(Context context, List<Staff> staffItems, RootActivity main) {
        this.context = context;
        this.staffItems = staffItems;
        this.mSelectedItemsIds = new SparseBooleanArray();
        this.main = main;
    }

    @Override
    public int getCount() {
        return staffItems.size();
    }

    @Override
    public Object getItem(int position) {
        return staffItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckBox staffChecked;
        final TextView staffName;

        final TextView staffPhone;
        final ImageView imgOnline;
        final RelativeLayout layoutOnline;

        // Views are looked up once per inflation and cached in a StaffHolder set as the tag. The
        // listener is attached only once per view and serves every position the view is later
        // bound to. That is why it reads the position from the checkbox tag instead of capturing
        // it.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_staff, null);

            imgOnline = (ImageView) convertView.findViewById(R.id.imgUserType);
            staffName = (TextView) convertView.findViewById(R.id.staffName);

            staffPhone = (TextView) convertView.findViewById(R.id.staffPhone);
            staffChecked = (CheckBox) convertView.findViewById(R.id.chkStaff);
            layoutOnline = (RelativeLayout) convertView.findViewById(R.id.layoutOnline);
            convertView.setTag(new StaffHolder(staffName, staffPhone, staffChecked, imgOnline, layoutOnline));

            staffChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int getPosition = (Integer) buttonView.getTag();  // Here we get the position that we have set for the checkbox using setTag.
                    // Binding a recycled view also fires this with the row's own state; only a real
                    // change of the header row checks or clears every row.
                    boolean wasSelected = staffItems.get(getPosition).isSelected();
                    if (isChecked) {

                        staffItems.get(getPosition).setSelected(true);
                        // selectView never redraws on its own. For a single row the checkbox
                        // already shows the new state, so the list is redrawn only when the header
                        // changes every row.
                        selectView(getPosition, true);
                        // the first row selects every row
                        if (getPosition == 0 && !wasSelected) {
                            // The loop includes position 0 again; storing an already stored
                            // position just overwrites it.
                            for (int i = 0; i < staffItems.size(); i++) {
                                staffItems.get(i).setSelected(true);
                                selectView(i, true);
                            }
                            notifyDataSetChanged();
                        }
                    } else {                                   // Set the value of checkbox to maintain its state.
                        staffItems.get(getPosition).setSelected(false);
                        selectView(getPosition, false);
                        if (getPosition == 0 && wasSelected) {
                            for (int i = 0; i < staffItems.size(); i++) {
                                staffItems.get(i).setSelected(false);
                                selectView(i, false);
                            }
                        }
                        // Unchecking always redraws, whether it is a single row or the header.
                        notifyDataSetChanged();
                    }
                }

            });
        } else {
            StaffHolder mHolder = (StaffHolder) convertView.getTag();
            staffChecked = mHolder.getCheckBox();
            staffName = mHolder.getTextViewName();
            staffPhone = mHolder.getTextViewPhone();
            imgOnline = mHolder.getImageOnline();
            layoutOnline = mHolder.getLayoutOnline();
        }


        Staff fi = staffItems.get(position);
        staffName.setText(fi.name);
        staffPhone.setText(fi.phone);
        // The tag must be set before setChecked. setChecked can fire the listener, which reads the
        // position from this tag, so in the reverse order it would update the row this view showed
        // before.
        staffChecked.setTag(position);
        staffChecked.setChecked(fi.isSelected());
        // layoutOnline can be null when the inflated layout lacks that view, which is why every
        // use checks it.
        if(layoutOnline != null){
            layoutOnline.setVisibility(View.VISIBLE);
        }
        imgOnline.setVisibility(View.VISIBLE);

        if (fi.isSelected()) {
            Log.d("STUDENT",fi.name);
        }

        // A recycled view still listens to the presence of the row it showed before.
        StaffHolder holder = (StaffHolder) convertView.getTag();
        // Removing the stored listener stops callbacks that would otherwise set another staff
        // member's online icon on this reused view.
        if (holder.presenceRef != null) {
            holder.presenceRef.removeEventListener(holder.presenceListener);
            holder.presenceRef = null;
        }

        // Only position 0 with id "all" is styled as the header: blue background, white text, a
        // white checkbox drawable and a hidden presence area. No presence listener is registered
        // for it.
        if (position == 0 && fi.id == "all") {
            staffName.setText(fi.name);
            staffPhone.setText(fi.phone);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.blue_color));
            staffName.setTextColor(Color.WHITE);
            staffPhone.setTextColor(Color.WHITE);
            staffChecked.setButtonDrawable(R.drawable.custom_checkbox_white);

            if(layoutOnline != null && fi.id == "all"){
                if(fi.id=="all"){
                    layoutOnline.setVisibility(View.INVISIBLE);
                }
                else {
                    layoutOnline.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            if(layoutOnline != null){
                layoutOnline.setVisibility(View.VISIBLE);
            }

            // A non-empty value other than the string "null" shows the online icon, and anything
            // else shows offline. The listener stays registered and fires again on every change at
            // that path, until the view is bound to another row.
            holder.presenceRef = FirebaseDatabase.getInstance().getReference("users").child(fi.id).child("connections").child(fi.id);
            // addValueEventListener returns the listener, which is kept with its reference so the
            // next bind of this view can remove it.
            holder.presenceListener = holder.presenceRef
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Object data = dataSnapshot.getValue();
                            if (data != null && !"null".equals(data) && !"".equals(data)) {
                                //user is online
                                imgOnline.setImageResource(R.drawable.st_online);
                            } else {
                                // user is offline
                                imgOnline.setImageResource(R.drawable.st_offline);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });

            // This replaces the plain name set earlier: a name N with type T shows as "N - T".
            staffName.setText(fi.name + " - " + fi.type);
            // Clears a blue header background that a reused view may still carry; the text colors
            // and checkbox drawable below are reset for the same reason.
            convertView.setBackgroundResource(0);

            staffName.setTextColor(Color.BLACK);
            staffPhone.setTextColor(Color.BLACK);
            staffChecked.setButtonDrawable(R.drawable.custom_checkbox);
        }

        // For main.UserType 3 or 12 the checkbox is made invisible, so it still keeps its layout
        // space, narrowed to a width of 5 pixels.
        if(main.UserType == 3 || main.UserType == 12) {
            staffChecked.setVisibility(View.INVISIBLE);
            staffChecked.setWidth(5);
        }

        return convertView;
    }

    private static class newHolder {
        protected TextView txtName;
        protected TextView txtPhone;
        protected CheckBox checkbox;
    }

    private static class StaffHolder {
        private TextView staffName;
        private TextView staffPhone;
        private CheckBox staffChecked;
        private ImageView imgOnline;
        private RelativeLayout layoutOnline;
        /**
         * Set only while a non-header row is bound; presenceRef is null when no listener is
         * registered for this view.
         */
        private DatabaseReference presenceRef;
        private ValueEventListener presenceListener;

        public StaffHolder(TextView name, TextView phone, CheckBox checkBox, ImageView imgOnline, RelativeLayout layoutOnline) {
            this.staffChecked = checkBox;
            this.staffName = name;
            this.staffPhone = phone;
            this.imgOnline = imgOnline;
            this.layoutOnline = layoutOnline;
        }

        public RelativeLayout getLayoutOnline()
        {return layoutOnline;

        }
        public CheckBox getCheckBox() {
            return this.staffChecked;
        }

        public void setCheckBox(CheckBox staffChecked) {
            this.staffChecked = staffChecked;
        }

        public TextView getTextViewName() {
            return this.staffName;
        }

        public ImageView getImageOnline() {
            return this.imgOnline;
        }

        public void setTextViewName(TextView staffName) {
            this.staffName = staffName;
        }

        public TextView getTextViewPhone() {
            return this.staffPhone;
        }

        public void setTextViewPhone(TextView staffPhone) {
            this.staffPhone = staffPhone;
        }
    }

    public void toggleSelection(int position) {
        // An unstored position reads as false, so the first toggle selects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Only the position array is replaced; the Staff selected flags stay set, and getView
        // draws checkboxes from those flags.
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

    /**
     * Returns midnight of the given day in the default time zone. month follows Calendar's
     * zero-based numbering, so 0 means January. Out-of-range values roll over, because a Calendar
     * is lenient by default.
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
