/*
 * Builds a two-tab host in code and returns it as the fragment's view. Each tab's fragment is
 * created with no arguments. No current tab is set, so the first tab added is the one shown first.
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
 * Feedback screen of parents and teachers: tab 0 the conversation list, tab 1 the staff a new
 * conversation can be started with.
 */
public class TabCommentFragment extends Fragment {
    private FragmentTabHost mTabHost;
    private RootActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // setup has to run before addTab; tab fragments live in realtabcontent under this
        // fragment's child fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        main = (RootActivity) getContext();

        // Adding order fixes the positions: conversations at 0, staff at 1.
        mTabHost.addTab(mTabHost.newTabSpec("conversation").setIndicator(
                StringUtil.GetResource("Danh_sach_phan_hoi", "Danh sách phản hồi", main)),
                ConversationFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("staff").setIndicator(
                StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main)),
                ListStaffConversationFragment.class, null);
        return mTabHost;
    }
}
