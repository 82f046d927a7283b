/*
 * Builds a two-tab host in code and returns it as the fragment's view. Both tabs are the same
 * ListDetailLogFragment class, told apart only by their status argument.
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
 * Delivery details of the sending log main.logId: one ListDetailLogFragment per "log_sms_status",
 * 1 the successful deliveries (OTT or SMS), 2 the failed ones.
 */
public class TabDetailSMSLogFragment extends Fragment {
    private FragmentTabHost mTabHost;
    private RootActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // setup must precede addTab; each tab fragment is owned by the child fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        main = (RootActivity) getContext();

        // Each tab needs its own Bundle. Its status value is the only thing that separates the two
        // tabs, since their class is the same; the tag is just a label.
        Bundle successArgs = new Bundle();
        successArgs.putInt("log_sms_status", 1);
        mTabHost.addTab(mTabHost.newTabSpec("success").setIndicator(
                StringUtil.GetResource("Thanh_cong", "Thành công", main)), ListDetailLogFragment.class, successArgs);

        // Status 2 in the second tab, so the failed deliveries sit at position 1, after the
        // successful ones.
        Bundle failedArgs = new Bundle();
        failedArgs.putInt("log_sms_status", 2);
        mTabHost.addTab(mTabHost.newTabSpec("failed").setIndicator(
                StringUtil.GetResource("That_bai", "Thất bại", main)), ListDetailLogFragment.class, failedArgs);
        return mTabHost;
    }
}
