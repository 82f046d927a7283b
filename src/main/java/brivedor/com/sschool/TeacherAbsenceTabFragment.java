/*
 * Builds a tab host whose three tabs each run TeacherAbsenceFragment with their own index argument
 * and a title from LanguageUtil. The tab host, not the inflated layout, is returned as this
 * fragment's view, and the child fragment manager holds the tab fragments.
 */
package brivedor.com.sschool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import brivedor.com.RootActivity;
import brivedor.com.util.LanguageUtil;

import java.util.ArrayList;

/**
 * Hosts three tabs that all use TeacherAbsenceFragment. Each tab passes "index" 0, 1 or 2, which
 * becomes that fragment's session (whole day, morning or afternoon).
 */
public class TeacherAbsenceTabFragment extends Fragment {

    private FragmentTabHost mTabHost;
    private Context context;
    private SharedPreferences sharedPreferences;
    private RootActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout serves only to get a Context; that view is not returned.
        context = inflater.inflate(R.layout.activity_test, container, false).getContext();

        // Child fragments are placed in the realtabcontent container.
        mTabHost = new FragmentTabHost(getActivity());
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        main = (RootActivity)getContext();

        // The list must hold at least three titles, read by index for the three tabs in order.
        ArrayList<String> listTitle = LanguageUtil.getAbsenceTypeSortArray(main);

        Bundle arg1 = new Bundle();
        arg1.putInt("index", 0);
        mTabHost.addTab(mTabHost.newTabSpec("fragmentb").setIndicator(listTitle.get(0)),
                TeacherAbsenceFragment.class, arg1);

        Bundle arg2 = new Bundle();
        arg2.putInt("index", 1);
        mTabHost.addTab(mTabHost.newTabSpec("fragmentc").setIndicator(listTitle.get(1)),
                TeacherAbsenceFragment.class, arg2);

        Bundle arg3 = new Bundle();
        arg3.putInt("index", 2);
        mTabHost.addTab(mTabHost.newTabSpec("fragmentd").setIndicator(listTitle.get(2)),
                TeacherAbsenceFragment.class, arg3);

        return mTabHost;
    }

    public void bindInfoList()
    {
    }


}
