package brivedor.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import brivedor.com.RootActivity;
import brivedor.com.model.Absence;
import brivedor.com.util.StringUtil;

import java.text.DateFormatSymbols;
import java.util.List;

/**
 * Adapter for a student's absence rows: day name and date, the session (DayType 0 whole day,
 * 1 morning, 2 afternoon) and the kind (Absence 1 excused, 2 unexcused, 3 late) in the colours of
 * StudentAbsenceListAdapter.
 */
public class AbsenceListAdapter extends InfoListAdapter<Absence> {

    private RootActivity main;

    /**
     * context must be a RootActivity or the cast throws; main is used for localized strings.
     */
    public AbsenceListAdapter(Context context, List<Absence> absenceItems) {
        super(context, absenceItems);
        main = (RootActivity) context;
    }

    @Override
    protected void bind(Absence fi, TextView txtDate, TextView txtSession, TextView txtKind) {
        // DayOfWeek follows Calendar.DAY_OF_WEEK (1 Sunday .. 7 Saturday), the index of getWeekdays().
        txtDate.setText(new DateFormatSymbols().getWeekdays()[fi.DayOfWeek] + ", "
                + String.format("%02d/%02d/%d", fi.Day, fi.Month, fi.Year));

        if (fi.DayType == 1) {
            txtSession.setText(StringUtil.GetResource("Buoi_sang", "Buổi sáng", main));
        } else if (fi.DayType == 2) {
            txtSession.setText(StringUtil.GetResource("Buoi_chieu", "Buổi chiều", main));
        } else {
            txtSession.setText(StringUtil.GetResource("Ca_ngay", "Cả ngày", main));
        }

        // Every branch sets text and colour because a recycled row keeps its previous ones.
        if (fi.Absence == 1) {
            txtKind.setText(StringUtil.GetResource("Nghi_co_phep", "Nghỉ có phép", main));
            txtKind.setTextColor(Color.GREEN);
        } else if (fi.Absence == 2) {
            txtKind.setText(StringUtil.GetResource("Nghi_khong_phep", "Nghỉ không phép", main));
            txtKind.setTextColor(Color.RED);
        } else if (fi.Absence == 3) {
            txtKind.setText(StringUtil.GetResource("Den_muon", "Late", main));
            txtKind.setTextColor(Color.parseColor("#f47742"));
        } else {
            txtKind.setText(StringUtil.GetResource("Khong_nghi", "Not absence", main));
            txtKind.setTextColor(Color.GRAY);
        }
    }
}
