/*
 * Builds a three-tab host in code and returns it as the fragment's view. Every tab is a
 * ReviewMarkFragment that differs only in its review type number.
 */
package brivedor.com.sschool;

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
 * Hosts the student's review marks: one ReviewMarkFragment per review type, "index" 1 week,
 * 2 month, 3 day, titled by LanguageUtil.getReviewTypeArray (entry type-1).
 */
public class TabFragment extends Fragment {
    private FragmentTabHost mTabHost;
    private RootActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // Tabs can only be added after setup, which ties their fragments to realtabcontent and the
        // child fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        main = (RootActivity) getContext();

        // Fetched once for all tabs. It must hold at least three entries, because get(i - 1) runs
        // for i up to 3.
        ArrayList<String> listTitle = LanguageUtil.getReviewTypeArray(main);
        for (int i = 1; i <= 3; i++) {
            Bundle arg = new Bundle();
            // i = 3 gives tag review3, index 3 and title entry 2, the day label. The tab position
            // is always index - 1.
            arg.putInt("index", i);
            mTabHost.addTab(mTabHost.newTabSpec("review" + i).setIndicator(listTitle.get(i - 1)),
                    ReviewMarkFragment.class, arg);
        }
        return mTabHost;
    }
}
