package brivedor.com.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * The current language code and the localized label lists used as tab and column titles.
 * Labels come from the cached language resources through StringUtil.GetResource.
 */
public class LanguageUtil {

    /**
     * Returns the code stored under CURRENT_LANGUAGE ("cam" or "en"), "cam" when none is stored.
     */
    public static String getCurrentLanguage(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return preferences.getString("CURRENT_LANGUAGE", "cam");
    }

    /**
     * Session titles in tab index order: 0 whole day, 1 morning, 2 afternoon.
     */
    public static ArrayList<String> getAbsenceTypeSortArray(Activity activity) {
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(StringUtil.GetResource("Ca_ngay", "Cả ngày", activity));
        arr.add(StringUtil.GetResource("Buoi_sang", "Buổi sáng", activity));
        arr.add(StringUtil.GetResource("Buoi_chieu", "Buổi chiều", activity));
        return arr;
    }

    /**
     * Check in/out tab titles: 0 checked list, 1 not yet checked list, 2 scanner.
     */
    public static ArrayList<String> getCheckTypeSortArray(Activity activity) {
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(StringUtil.GetResource("Da_check", "Đã check", activity));
        arr.add(StringUtil.GetResource("Chua_check", "Chưa check", activity));
        arr.add(StringUtil.GetResource("Quet_ma", "Quét mã", activity));
        return arr;
    }

    /**
     * Review type titles, entry ReviewType - 1: 1 week, 2 month, 3 day.
     */
    public static ArrayList<String> getReviewTypeArray(Activity activity) {
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(StringUtil.GetResource("Tuan", "Tuần", activity));
        arr.add(StringUtil.GetResource("Thang", "Tháng", activity));
        arr.add(StringUtil.GetResource("Ngay", "Ngày", activity));
        return arr;
    }

    /**
     * Day names heading the schedule columns, Monday first.
     */
    public static ArrayList<String> getDayOfWeek(Activity activity) {
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(StringUtil.GetResource("Thu_2", "Thứ 2", activity));
        arr.add(StringUtil.GetResource("Thu_3", "Thứ 3", activity));
        arr.add(StringUtil.GetResource("Thu_4", "Thứ 4", activity));
        arr.add(StringUtil.GetResource("Thu_5", "Thứ 5", activity));
        arr.add(StringUtil.GetResource("Thu_6", "Thứ 6", activity));
        arr.add(StringUtil.GetResource("Thu_7", "Thứ 7", activity));
        arr.add(StringUtil.GetResource("Chu_nhat", "Chủ nhật", activity));
        return arr;
    }
}
