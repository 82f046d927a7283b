/*
 * Shows the school's staff as a list fetched from a web service, with a search filter,
 * pull-to-refresh and a send action. onCreateView sets up an empty adapter and calls bindData,
 * which starts LoadData. LoadData reads the stored id and token from the default shared
 * preferences, fetches and parses the staff JSON in the background, then puts a header Staff at
 * index 0 and installs a new adapter. The search box and the send action both work through
 * whichever adapter is currently installed, and the send action hands the selection to the
 * activity's sendingSms before switching to SendCustomMessageFragment.
 */
package brivedor.com.sschool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.StaffListAdapter;
import brivedor.com.model.Staff;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

public class ListStaffFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Full list as last loaded, with the header at index 0 after a successful load; LoadData
	 * replaces it and the search filter only reads it.
	 */
	private List<Staff> staffList = new ArrayList<Staff>();
	public Context context;
	public RootActivity main;
	private ProgressDialog pDialog;
	private ListView listView;
	private StaffListAdapter adapter;
	private SharedPreferences sharedPreferences;
	private SwipeRefreshLayout swipeLayout;
	public int ret = 0;
	public String message;
	public String ids;
	/**
	 * Filled from the STUDENTID preference in doInBackground; when empty, onPostExecute leaves the
	 * list untouched.
	 */
	public String teacherId;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		message = "";
		ids = "";
		teacherId = "";

		View rootView = inflater.inflate(R.layout.fragment_list_staff,
				container, false);

		main = (RootActivity) getActivity();

		context = rootView.getContext();

		listView = (ListView) rootView.findViewById(R.id.list_staff);
		// A fresh empty list per view creation, so the list shows nothing until LoadData finishes.
		staffList = new ArrayList<Staff>();
		adapter = new StaffListAdapter(context, staffList, main);
		listView.setAdapter(adapter);

		swipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_green_dark,
				android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
				android.R.color.holo_orange_dark);

		// Must be assigned before bindData, because LoadData reads STUDENTID and TOKEN from it.
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());

		bindData();

		// Without this, onCreateOptionsMenu is not called, so the search listener and send
		// visibility are never set up.
		this.setHasOptionsMenu(true);
		
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_send:

			// The selection comes from the adapter currently installed, which after a search is
			// the filtered one.
			SparseBooleanArray selected = adapter.getSelectedIds();

			// The permission check runs before the selection check, so a user without permission
			// sees this toast even with nothing selected.
			if (!main.stu.allowSendSMS) {
				Toast.makeText(
						context,
						StringUtil
								.GetResource(
										"Ban_khong_co_quyen_gui_tin_nhan_Lien_he_voi_quan_tri_truong_de_duoc_cap_quyen",
										"Bạn không có quyền gửi tin nhắn! Liên hệ với quản trị trường để được cấp quyền",
										main), Toast.LENGTH_LONG).show();
				return true;
			}

			if (selected.size() != 0) {

				// sendingSms carries the selection, type 2 and the adapter's own list, so selected
				// ids match positions in that list rather than in staffList.
				main.sendingSms.selectedIds = selected;
				main.sendingSms.Type = 2;
				main.sendingSms.lstStaffs = adapter.staffItems;
				main.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.frame_container,
								new SendCustomMessageFragment()).commit();
				main.setTitle(StringUtil.GetResource("Gui_tin_nhan",
						"Gửi tin nhắn", main));

			} else {
				Toast.makeText(context,
						StringUtil.GetResource("Chua_chon_nhan_su",
								"Chưa chọn nhân sự", main), Toast.LENGTH_SHORT)
						.show();
			}
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		final SearchView searchView = (SearchView) searchItem.getActionView();
		Log.i("SEARCH", "search log");
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String s) {
				Log.i("SEARCH", "search log on text change");
				// Filtering happens only while the search view is on screen.
				if (searchView.isShown()) {

					List<Staff> filteredList = new ArrayList<Staff>();
					String stext = "";
					// index 0 holds the header row, so filtering starts at 1
					for (int i = 1; i < staffList.size(); i++) {
						Staff staff = staffList.get(i);
						// The query is lowercased and stripped of accents just like each name, so
						// typing "AN" matches a name containing "an" regardless of case or
						// accents.
						stext = s.toString();
						stext = stext.toLowerCase();
						stext = StringUtil.ConvertStringTextToNonAccent(stext);
						
						if(StringUtil.ConvertStringTextToNonAccent(staff.name.toLowerCase()).contains(stext)) {
							filteredList.add(staff);
						}
					}
					
					// A new header is built for the filtered list so row 0 is still the header; an
					// empty match gives a list holding only this row.
					Staff sAll = new Staff();
					sAll.id = "all";
					sAll.name = StringUtil.GetResource(
							"HỌ_VÀ_TEN", "HỌ VÀ TÊN", main);
					sAll.phone = StringUtil.GetResource("SỐ_DI_DỘNG",
							"SỐ DI ĐỘNG", main);
					filteredList.add(0, sAll); // thêm tất cả vào đầu
					
					// From here on the adapter holds filteredList while staffList stays the full
					// list, so onOptionsItemSelected reads the selection and list from the filtered adapter.
					adapter = new StaffListAdapter(context, filteredList,
							main);
					listView.setAdapter(adapter);
				}
				// Returning false lets the SearchView keep its default handling.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		});

		// The send action is hidden for UserType 3 and shown otherwise.
		if(main.UserType == 3){
			menu.findItem(R.id.action_send).setVisible(false);
		}else{
			menu.findItem(R.id.action_send).setVisible(true);
		}
		
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * Starts loading the staff list in the background.
	 * */
	public void bindData() {
		// Each call starts a new LoadData task regardless of any task already running.
		new LoadData().execute();
	}

	private class LoadData extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Showing progress dialog
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(StringUtil.GetResource(
					"Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));

			pDialog.show();
		}

		@Override
		protected Void doInBackground(String... arg0) {
			// An empty STUDENTID skips the network call entirely.
			String userId = sharedPreferences.getString("STUDENTID", "");
			teacherId = userId;
			if (!"".equals(teacherId)) {
				// Making a request to url and getting response
				String token = sharedPreferences.getString("TOKEN", "");
				// The network request runs here, off the UI thread.
				String jsonStr = WebService.getListStaffBySchoolId(
						main.stu.schoolId, token, main);

				try {
					// This runs on a background thread and replaces staffList. onPostExecute
					// then reads it on the UI thread.
					staffList = StringUtil.toStaffResultJson(jsonStr);
				} catch (Exception e1) {
					e1.printStackTrace();
					// A parse failure yields an empty list, which onPostExecute treats as nothing
					// to show.
					staffList = new ArrayList<Staff>();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// An empty result, from a failed parse or an empty reply, or no stored id (the previous
			// list is kept), adds no header and leaves the current adapter in place. Only the dialog
			// and the refresh spinner are cleared.
			if (staffList.size() == 0 || "".equals(teacherId)) {
				hidePDialog();
				swipeLayout.setRefreshing(false);
				return;
			}

			Staff sAll = new Staff();
			sAll.id = "all";
			sAll.name = StringUtil.GetResource("HỌ_VÀ_TEN",
					"HỌ VÀ TÊN", main);
			sAll.phone = StringUtil.GetResource("SỐ_DI_DỘNG",
					"SỐ DI ĐỘNG", main);
			// The search filter and the adapter both expect this header at index 0.
			staffList.add(0, sAll); // thêm tất cả vào đầu

			/**
			 * Updating parsed JSON data into ListView
			 * */
			adapter = new StaffListAdapter(context, staffList, main);
			listView.setAdapter(adapter);

			hidePDialog();

			swipeLayout.setRefreshing(false);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	private void hidePDialog() {
		// The null check lets this be called when no dialog is open; clearing the field stops a
		// second call from dismissing it again.
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	@Override
	public void onRefresh() {
		// The Handler is created on the UI thread, so the reload or the toast runs there after 200
		// ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if (new OSUtil().IsNetworkAvailable(context)) {
					// remove local cache
					SharedPreferences.Editor ed = sharedPreferences.edit();
					// Clears the cached STUDENT_CLASS_DATA entry before reloading; commit writes
					// it synchronously.
					ed.putString("STUDENT_CLASS_DATA", "");
					ed.commit();

					bindData();
				} else {
					Toast.makeText(
							context,
							StringUtil
									.GetResource(
											"Khong_the_tai_du_lieu_do_mat_ket_noi_internet",
											"Không thể tải dữ liệu do mất kết nối internet",
											main), Toast.LENGTH_SHORT).show();
					// When offline, only the spinner is stopped and the current list stays.
					swipeLayout.setRefreshing(false);
				}
			}
		}, 200);
	}
}
