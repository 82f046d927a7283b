/*
 * Builds a three-tab host for bus check-in and check-out: two CheckInOutFragment tabs with index 1
 * and 2, then the BusTracking scanner with index 3. Each tab receives the checktype value this
 * fragment was given, and the tab titles are taken in order from LanguageUtil.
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

public class BusTrackingTabFragment extends Fragment {
    private FragmentTabHost mTabHost;

    private Context context;
    private SharedPreferences sharedPreferences;
    private RootActivity main;

    public BusTrackingTabFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_test, container, false);

        // The tab host is created in code and returned as the fragment's view in place of the
        // inflated layout.
        mTabHost = new FragmentTabHost(getActivity());
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        main = (RootActivity) getContext();
        // Must hold at least three titles, read at positions 0, 1 and 2.
        ArrayList<String> tabTitles = LanguageUtil.getCheckTypeSortArray(main);
        // Requires arguments; a missing "checktype" key falls back to 0.
        int checkType = getArguments().getInt("checktype", 0);
        Bundle arg1Bundle = new Bundle();


        arg1Bundle.putInt("index", 1);
        arg1Bundle.putInt("checktype", checkType);
        mTabHost.addTab(mTabHost.newTabSpec("fragmenta").setIndicator(tabTitles.get(0)),
                CheckInOutFragment.class, arg1Bundle);

        // A fresh Bundle for each tab keeps each tab's index separate from the others.
        arg1Bundle = new Bundle();

        arg1Bundle.putInt("index", 2);
        arg1Bundle.putInt("checktype", checkType);
        mTabHost.addTab(mTabHost.newTabSpec("fragmentb").setIndicator(tabTitles.get(1)),
                CheckInOutFragment.class, arg1Bundle);

        arg1Bundle = new Bundle();

        arg1Bundle.putInt("index", 3);
        arg1Bundle.putInt("checktype", checkType);
        mTabHost.addTab(mTabHost.newTabSpec("fragmentc").setIndicator(tabTitles.get(2)),
                BusTracking.class, arg1Bundle);

        setHasOptionsMenu(true);

        return mTabHost;
    }


    public void bindInfoList() {

    }

}
