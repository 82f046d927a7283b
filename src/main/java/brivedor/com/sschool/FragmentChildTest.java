/*
 * Fragment that inflates the schedule layout and records its view's context; it reads an "index"
 * argument when it creates its view.
 */
package brivedor.com.sschool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.HomeInfoListAdapter;
import brivedor.com.model.NavDrawerItem;
import brivedor.com.model.Schedule;

import java.util.ArrayList;
import java.util.List;

public class FragmentChildTest extends Fragment {
	public RootActivity main;
	/**
	 * Assigned from the inflated view in onCreateView, so it is null before then.
	 */
	public Context context;
	private SwipeRefreshLayout swipeLayout;
	private ProgressDialog pDialog;
	private SharedPreferences sharedPreferences;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private HomeInfoListAdapter homeAdapter;
	private ListView mInfoList;
	private LinearLayout divi;
	private TableLayout tb;

	/**
	 * Public so that other code can assign the schedule list directly.
	 */
	public List<Schedule> schedules;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_schedule, container,
				false);
		context = rootView.getContext();
		// Requires an arguments Bundle to have been set on this fragment, and "index" falls back
		// to 0 when that key is absent.
		getArguments().getInt("index", 0);
		
		return rootView;
	}
}
