/*
 * Builds a timetable grid for the stored student, with a small info list above it showing the
 * student's name and the current term and year. onCreateView clears the table, fills the info list
 * right away from the activity's student and starts a LoadData task. The task reads STUDENTID and
 * TOKEN from shared preferences, fetches schedule JSON through WebService, caches it under
 * SCHEDULE_DATA and parses it into schedules. Its onPostExecute appends one header row and one row
 * per period to the table. Pull-to-refresh clears the table and reloads after 200 ms if the
 * network is available.
 */
package brivedor.com.sschool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.HomeInfoListAdapter;
import brivedor.com.model.NavDrawerItem;
import brivedor.com.model.Schedule;
import brivedor.com.model.Student;
import brivedor.com.util.LanguageUtil;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Page Xem Thời khóa biểu
 */
public class ScheduleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private TableLayout tb;
	private ProgressDialog pDialog;
	public Context context;
	/**
	 * Stays null until a load runs, which is why onPostExecute checks for null as well as for
	 * empty.
	 */
	public List<Schedule> schedules;
	private SharedPreferences sharedPreferences;
	public RootActivity main;
	private SwipeRefreshLayout swipeLayout;
	private ListView mInfoList;
	private LinearLayout divi;
	private HomeInfoListAdapter homeAdapter;
	private ArrayList<NavDrawerItem> navDrawerItems;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);

		context = rootView.getContext();
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_green_dark, android.R.color.holo_red_dark,
				android.R.color.holo_blue_dark, android.R.color.holo_orange_dark);
		mInfoList = (ListView) rootView.findViewById(R.id.listInfo);
		main = (RootActivity) getActivity();
		tb = (TableLayout) rootView.findViewById(R.id.tbSchedule);
		// Starting from an empty table matters because onPostExecute only appends rows.
		tb.removeAllViews();
		setHasOptionsMenu(true);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		bindData();
		// Runs synchronously and dereferences main.stu, so the activity must hold a student before
		// this fragment is created.
		bindInfoList();
		return rootView;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.findItem(R.id.menu_search);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

	
	public void bindInfoList() {
		navDrawerItems = new ArrayList<NavDrawerItem>();
		Student student = main.stu;
		navDrawerItems.add(new NavDrawerItem(student.studentName, R.drawable.ic_pupil));	
		// For term T and year N, the label reads as the localized term text, T, the localized year
		// text, then "N - N+1".
		navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("TKB_Hoc_ki", "TKB Học kì", main)+" " + student.currentTerm + " "+StringUtil.GetResource("Nam_hoc", "Năm học", main)+" "
				+ student.currentYear+" - "+ (student.currentYear+1), R.drawable.ic_term));
		
		homeAdapter = new HomeInfoListAdapter(context, navDrawerItems);
		mInfoList.setAdapter(homeAdapter);
	}

	public void bindData() {
		LoadData loadData = new LoadData();
		loadData.execute();
	}

	private class LoadData extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
			pDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			WebService service = new WebService();
			String studentId = sharedPreferences.getString("STUDENTID", "");
			String token = sharedPreferences.getString("TOKEN", "");
			// An empty student id skips the fetch and leaves schedules unchanged.
			if (!"".equals(studentId)) {
				// the cached value is not reused; data is always fetched
				sharedPreferences.getString("SCHEDULE_DATA", "");
				String jsonStr = service.getScheduleJsonString(studentId, token, main);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The raw string is cached before parsing, so unparseable responses are stored
				// too.
				editor.putString("SCHEDULE_DATA", jsonStr);
				editor.commit();
				try {
					schedules = StringUtil.toScheduleResultJson(jsonStr);
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure gives an empty list, and onPostExecute then adds no rows.
					schedules = new ArrayList<Schedule>();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (schedules == null || schedules.size() == 0) {
				hidePDialog();
				swipeLayout.setRefreshing(false);
				return;
			}
			TableRow tr;
			TextView rowTextView;

			tr = new TableRow(context);

			tr.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			tr.setBackgroundColor(getResources().getColor(R.color.table_row));
			tr.setPadding(10, 10, 10, 10);
			ArrayList<String> arrDateOffWeek = LanguageUtil.getDayOfWeek(main); 
			// The column count comes from the first schedule's parts. Index -1 adds the leading
			// period-label cell, so 6 parts give 7 cells: the label plus days 0 to 5.
			// arrDateOffWeek must have at least that many entries.
			for (int i = -1; i < schedules.get(0).schedulePart.size(); i++) {
				rowTextView = new TextView(context);

				rowTextView.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
				rowTextView.setTextColor(getResources().getColor(R.color.list_item_title));
				rowTextView.setPadding(10, 10, 10, 10);
				if(i==-1){
					rowTextView.setText(StringUtil.GetResource("Tiet", "Tiết", main));
				}
				else {
					rowTextView.setText(arrDateOffWeek.get(i));
				}
				tr.addView(rowTextView);
			}
			tb.addView(tr);
			// Each schedule becomes one row, and even indices use the alternate color so rows 0,
			// 2, 4 are shaded alike. Cell -1 shows the period number, and the following cells show
			// subject names in part order.
			for (int t = 0; t < schedules.size(); t++) {
				tr = new TableRow(context);
				tr.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
				tr.setPadding(10, 10, 10, 10);
				if (t % 2 == 0)
					tr.setBackgroundColor(getResources().getColor(R.color.table_alt_row));
				else
					tr.setBackgroundColor(getResources().getColor(R.color.table_row));

				Schedule schedule = schedules.get(t);
				for (int i = -1; i < schedule.schedulePart.size(); i++) {
					rowTextView = new TextView(context);

					rowTextView.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
					rowTextView.setTextColor(getResources().getColor(R.color.list_item_title));
					rowTextView.setPadding(10, 10, 10, 10);
					if(i==-1){
						rowTextView.setText(String.valueOf(schedule.part));
					}
					else {
						rowTextView.setText(schedule.schedulePart.get(i).subjectName);
					}
					tr.addView(rowTextView);
				}
				tb.addView(tr);
			}
			hidePDialog();
			swipeLayout.setRefreshing(false);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

	}

	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				OSUtil util = new OSUtil();
				if (util.IsNetworkAvailable(context)) {
					// Rows are removed here because onPostExecute appends without clearing, and
					// the grid would otherwise be drawn twice.
					tb.removeAllViews();
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("SCHEDULE_DATA", "");
					editor.commit();
					bindData();
				} else {
					Toast.makeText(context, 
							StringUtil.GetResource("Khong_the_tai_du_lieu_do_mat_ket_noi_internet",
									"Không thể tải dữ liệu do mất kết nối internet", main), Toast.LENGTH_SHORT).show();
					// No task is started in this branch, so the spinner must be stopped here.
					swipeLayout.setRefreshing(false);
				}
			}
		}, 200);
	}

}
