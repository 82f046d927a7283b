/*
 * Builds a four-tab host in code and returns it as the fragment's view. Every tab is an
 * AbsenceFragment, and the titles array sets both the tab count and their order.
 */
package brivedor.com.sschool;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import brivedor.com.RootActivity;
import brivedor.com.util.StringUtil;

/**
 * Hosts four AbsenceFragment tabs: "index" 0 lists every absence, 1, 2 and 3 only the absences of
 * that kind (the codes of TeacherAbsenceFragment's dialog: 1 Nghi_co_phep, 2 Nghi_khong_phep,
 * 3 Den_muon).
 */
public class TabStudentAbsenceFragment extends Fragment {
    private FragmentTabHost mTabHost;
    private RootActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // setup must run before addTab; tab fragments go into realtabcontent under the child
        // fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        main = (RootActivity) getContext();

        // The position of each label here is also the index its tab receives. Moving a label
        // changes which absence kind that tab filters on.
        String[] titles = new String[]{StringUtil.GetResource("Tat_ca", "All", main),
                StringUtil.GetResource("Nghi_co_phep", "Nghỉ có phép", main),
                StringUtil.GetResource("Nghi_khong_phep", "Nghỉ không phép", main),
                StringUtil.GetResource("Den_muon", "Late", main)};
        // Unlike the review and term hosts, this loop starts at 0, so the index equals the tab
        // position: i = 2 gives tag absence2, index 2 and the Nghi_khong_phep title.
        for (int i = 0; i < titles.length; i++) {
            Bundle arg = new Bundle();
            arg.putInt("index", i);
            mTabHost.addTab(mTabHost.newTabSpec("absence" + i).setIndicator(titles[i]),
                    AbsenceFragment.class, arg);
        }
        return mTabHost;
    }
}
