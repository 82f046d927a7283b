/*
 * Builds a two-tab host in code instead of inflating a layout and returns it as the fragment's
 * view. Both tabs are MarkFragment, differing only in the term number passed to them.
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
 * The student's scores: one MarkFragment per term ("index" 1 and 2, sent as Term), opening on the
 * student's current term.
 */
public class StudentScoresFragment extends Fragment {
    private FragmentTabHost mTabHost;
    private RootActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // setup must come before any addTab. Tab fragments are placed in realtabcontent through
        // the child fragment manager, so this fragment owns them.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        main = (RootActivity) getContext();

        // The loop counts from 1, so one number feeds the tag, the title suffix and the argument:
        // i = 2 gives tag term2, title "... 2" and index 2.
        for (int i = 1; i <= 2; i++) {
            Bundle arg = new Bundle();
            arg.putInt("index", i);
            mTabHost.addTab(mTabHost.newTabSpec("term" + i).setIndicator(
                    StringUtil.GetResource("Hoc_ki", "Học kì", main) + " " + i), MarkFragment.class, arg);
        }
        // Tab positions are zero-based, so term 2 is tab 1. Any other currentTerm leaves the first
        // tab selected.
        if (main.stu.currentTerm == 2)
            mTabHost.setCurrentTab(1);
        return mTabHost;
    }
}
