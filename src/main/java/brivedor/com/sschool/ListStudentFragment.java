/*
 * Shows a scrollable student list with a header row, filtered by name, and hands the students
 * picked in it to a send-message screen. bindData starts LoadData, which reads the stored id and
 * token from default shared preferences and fetches JSON through one of two WebService calls
 * chosen by main.class_detail_type. It caches that JSON under STUDENT_CLASS_DATA and parses it
 * into studentList; onPostExecute puts the header first and swaps in a new adapter. Search and
 * swipe-refresh rebuild that adapter. The send action copies the current adapter's selection and
 * items onto main.sendingSms before replacing frame_container.
 */
package brivedor.com.sschool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.StudentListAdapter;
import brivedor.com.model.Student;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

public class ListStudentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private ListView listView;
	private SwipeRefreshLayout swipeLayout;
	private StudentListAdapter adapter;
	private ProgressDialog pDialog;
	private SharedPreferences sharedPreferences;
	/**
	 * Backing list for the unfiltered view; once a load succeeds, index 0 is the header row, which
	 * is why the search loop starts at 1. It is written on the background thread in doInBackground
	 * and read on the UI thread afterwards.
	 */
	private List<Student> studentList = new ArrayList<Student>();

	public String message, ids;
	/**
	 * Set from the STUDENTID preference in doInBackground; an empty value makes onPostExecute skip
	 * rebuilding the list.
	 */
	public String teacherId;
	public int ret = 0;
	public Context context;
	public RootActivity main;

	public ListStudentFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		message = "";
		ids = "";
		teacherId = "";

		View rootView = inflater.inflate(R.layout.fragment_list_student,
				container, false);

		// The cast requires the host activity to be a RootActivity, whose stu, sendingSms,
		// class_detail_type and logId fields are read throughout.
		main = (RootActivity) getActivity();
		context = rootView.getContext();

		listView = (ListView) rootView.findViewById(R.id.list_student);
		studentList = new ArrayList<Student>();
		// Starts with an empty adapter so the list is usable before LoadData finishes and replaces
		// it.
		adapter = new StudentListAdapter(context, studentList);
		listView.setAdapter(adapter);

		swipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_green_dark,
				android.R.color.holo_red_dark,
				android.R.color.holo_blue_dark,
				android.R.color.holo_orange_dark);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());

		// Every time the view is recreated, a new fetch starts, because the load is triggered here
		// rather than once per fragment instance.
		bindData();

		// Without this call, onCreateOptionsMenu is not invoked and the search and send items are
		// never wired.
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		FragmentManager fragmentManager;
		Fragment fragment;

		switch (item.getItemId()) {

		// Offers two ways to send; each checks permission and a non-empty selection before
		// switching screens.
		case R.id.action_send:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);

			// set dialog title
			alertDialogBuilder.setTitle(StringUtil.GetResource("Send_type", "Send type", main));

			alertDialogBuilder.setItems(new CharSequence[] {
					StringUtil.GetResource("GỬI_TIN_NHẮN_SMS_co_phi",
							"G\u1eecI TIN NH\u1eaeN SMS (c\u00f3 ph\u00ed)", main),
					StringUtil.GetResource("GỬI_THÔNG_BÁO_chi_ap_dung_voi_tai_khoan_da_cai_ung_dung",
							"G\u1eecI TH\u00d4NG B\u00c1O (ch\u1ec9 \u00e1p d\u1ee5ng v\u1edbi t\u00e0i kho\u1ea3n \u0111\u00e3 c\u00e0i \u1ee9ng d\u1ee5ng)",
							main)
					},
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
							dialog.dismiss();
							// which is the index into the item array above: 0 is the first entry,
							// which opens SendCustomMessageFragment, and 1 opens
							// SendMediaMessageFragment.
							if (which == 0) {
								FragmentManager fragmentManager;
								Fragment fragment;

								// kiem tra co quyen send tin nhan ko
								SparseBooleanArray selectedIds = adapter
										.getSelectedIds();
								// Permission comes from main.stu.allowSendSMS; without it only a
								// toast is shown and the screen stays put.
								if (!main.stu.allowSendSMS) {
									Toast.makeText(
											context,
											String.format("%s.",
													StringUtil.GetResource(
															"Ban_khong_co_quyen_gui_tin_nhan_Lien_he_voi_quan_tri_truong_de_duoc_cap_quyen",
															"B\u1ea1n kh\u00f4ng c\u00f3 quy\u1ec1n g\u1eedi tin nh\u1eafn! Li\u00ean h\u1ec7 v\u1edbi qu\u1ea3n tr\u1ecb tr\u01b0\u1eddng \u0111\u1ec3 \u0111\u01b0\u1ee3c c\u1ea5p quy\u1ec1n",
															main)),
											Toast.LENGTH_LONG).show();
								} else {

									if (selectedIds.size() != 0) {
										// The selection and shown list are parked on the activity, which
										// outlives this fragment once it is replaced. The list
										// includes the header row at index 0.
										main.sendingSms.selectedIds = selectedIds;
										// Both send paths set Type to 1.
										main.sendingSms.Type = 1;
										main.sendingSms.lstStudent = adapter.studentItems;

										fragmentManager = main
												.getSupportFragmentManager();
										fragment = new SendCustomMessageFragment();

										fragmentManager
												.beginTransaction()
												.replace(
														R.id.frame_container,
														fragment).commit();
										// The replace is committed asynchronously, so the title
										// may change before the new fragment appears.
										main.setTitle(StringUtil.GetResource(
												"Gui_thong_bao",
												"G\u1eedi th\u00f4ng b\u00e1o", main));
									}

									else {
										Toast.makeText(
												context,
												StringUtil.GetResource(
														"Chua_chon_hoc_sinh",
														"Ch\u01b0a ch\u1ecdn h\u1ecdc sinh",
														main),
												Toast.LENGTH_SHORT).show();
									}
								}
							}

							else if (which == 1){
								FragmentManager fragmentManager;
								Fragment fragment;
								// kiem tra co quyen send tin nhan ko
								SparseBooleanArray selectedIds = adapter.getSelectedIds();
								if(!main.stu.allowSendSMS) {
									Toast.makeText(context, String.format("%s.",StringUtil.GetResource("Ban_khong_co_quyen_gui_tin_nhan_Lien_he_voi_quan_tri_truong_de_duoc_cap_quyen",
											"B\u1ea1n kh\u00f4ng c\u00f3 quy\u1ec1n g\u1eedi tin nh\u1eafn! Li\u00ean h\u1ec7 v\u1edbi qu\u1ea3n tr\u1ecb tr\u01b0\u1eddng \u0111\u1ec3 \u0111\u01b0\u1ee3c c\u1ea5p quy\u1ec1n",
											main)) ,
											Toast.LENGTH_LONG).show();
								}
								else {
									if (selectedIds.size() != 0) {
										main.sendingSms.selectedIds = selectedIds;
										main.sendingSms.Type = 1;
										main.sendingSms.lstStudent = adapter.studentItems;

										fragmentManager = main.getSupportFragmentManager();
										fragment = new SendMediaMessageFragment();

										fragmentManager.beginTransaction()
												.replace(R.id.frame_container, fragment).commit();

										main.setTitle(StringUtil.GetResource("Gui_tin_nhan_da_phuong_tien", "Send media message", main));
									}

									else {
										Toast.makeText(context,
												StringUtil.GetResource("Chua_chon_hoc_sinh", "Ch\u01b0a ch\u1ecdn h\u1ecdc sinh", main),
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

			return true;
		// Returns to the class list; this item is visible only in manager mode, as set in
		// onCreateOptionsMenu.
		case R.id.action_back:

			fragmentManager = main.getSupportFragmentManager();
			fragment = new LisClassFragment();

			fragmentManager.beginTransaction()
			.replace(R.id.frame_container, fragment).commit();
			main.hideKeyboard();
			main.setTitle(StringUtil.GetResource("Danh_sach_lop", "Danh s\u00e1ch l\u1edbp", main));

			return true;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.findItem(R.id.menu_search);

		// The search item's action view is cast to the framework SearchView, matching the import.
		final SearchView searchView = (SearchView) item.getActionView();

		Log.i("SEARCH", "search log");

		searchView.setFocusable(true);
		searchView.performClick();
		searchView.requestFocus();
		searchView.setIconified(true);

		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String s) {
						// Returning false leaves submit to the SearchView's default handling;
						// filtering happens only on text change.
						return false;
					}

					@Override
					public boolean onQueryTextChange(String s) {

						Log.i("SEARCH", "search log on text change");
						// Ignores text changes while the search box is not on screen, leaving the
						// current adapter in place.
						if (!searchView.isShown())
							return false;
						ArrayList<Student> list = new ArrayList<Student>();
						// Both sides are lower-cased and passed through
						// ConvertStringTextToNonAccent, so the match ignores case and accents. For
						// example, query "An" becomes "an" and matches the name "Ana" as a
						// substring.
						CharSequence search = s.toString().toLowerCase();
						// index 0 is the header row, skip it
						for (int j = 1; j < studentList.size(); j++) {
							Student student = studentList.get(j);
							String search_non_accent = StringUtil
									.ConvertStringTextToNonAccent(search
											.toString());
							if (StringUtil.ConvertStringTextToNonAccent(
									student.studentName.toLowerCase()).contains(
									search_non_accent)) {
								list.add(student);
							}

						}
						// header row shown at the top of the list
						Student head_student = new Student();
						head_student.id = "all";
						head_student.studentName = StringUtil.GetResource(
								"HỌ_VÀ_TEN", "H\u1ecc V\u00c0 T\u00caN", main);
						head_student.studentPhone = StringUtil.GetResource(
								"SỐ_DI_DỘNG", "S\u1ed0 DI \u0110\u1ed8NG", main);
						head_student.index = "";
						list.add(0, head_student);
						// The field is reassigned, so the send action reads its selections and list from
						// this filtered adapter. studentList itself is never filtered, so an empty
						// query matches every name and brings back the full list.
						adapter = new StudentListAdapter(context, list);
						listView.setAdapter(adapter);
						return false;
					}

				});

		MenuItem send_button = menu.findItem(R.id.action_send);
		send_button.setVisible(true);

		// In manager mode the back item is shown; in all other cases it is hidden.
		if (main.class_detail_type == "manager") {
			// if manager
			MenuItem back_button = menu.findItem(R.id.action_back);
			back_button.setVisible(true);

		} else {
			MenuItem back_button = menu.findItem(R.id.action_back);
			back_button.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Each call starts a new AsyncTask, so a refresh during a running load starts a second one.
	 */
	public void bindData() {
		new LoadData().execute();
	}

	private class LoadData extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch; the dialog is stored in pDialog so
			// hidePDialog can close it later.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu",
					"\u0110ang c\u1eadp nh\u1eadt d\u1eef li\u1ec7u", main));
			pDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {

			String LatestTeacherID = sharedPreferences.getString("STUDENTID",
					"");
			String userToken = sharedPreferences.getString("TOKEN", "");
			teacherId = LatestTeacherID;

			// With no stored id, nothing is fetched and studentList keeps its previous contents.
			if (!LatestTeacherID.equals("")) {
				String studentClassString = "";
				// Non-manager mode fetches by teacher id and token; manager mode fetches by class
				// id with main.logId.
				if (main.class_detail_type != "manager") {
					studentClassString = WebService
							.getListStudentByTeacherJsonString(
									LatestTeacherID, userToken);
				} else {
					studentClassString = WebService
							.getListStudentByClassIdJsonString(
									"000000000000000000000000", main.logId);
				}

				// Luu du lieu vao BO NHO SHAREREFERENCE
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The raw response is cached even if it later fails to parse; commit writes
				// synchronously, which is acceptable here because this runs off the UI thread.
				editor.putString("STUDENT_CLASS_DATA", studentClassString);
				editor.commit();

				try {
					// On a parse exception the list becomes empty, which sends onPostExecute down
					// its early-return path.
					studentList = StringUtil
							.toStudentClassResultJson(studentClassString);
				} catch (Exception ex) {
					ex.printStackTrace();
					studentList = new ArrayList<Student>();

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// An empty result from a parse failure, or no stored id (the previous list is kept),
			// adds no header and keeps the current adapter. The dialog and spinner are still closed.
			if (studentList.size() == 0 || "".equals(teacherId)) {
				hidePDialog();
				swipeLayout.setRefreshing(false);
				return;
			}
			// header row shown at the top of the list
			Student head_student = new Student();

			head_student.id = "all";
			head_student.studentName = StringUtil
					.GetResource("HỌ_VÀ_TEN", "H\u1ecc V\u00c0 T\u00caN", main);
			head_student.studentPhone = StringUtil.GetResource("SỐ_DI_DỘNG",
					"S\u1ed0 DI \u0110\u1ed8NG", main);
			head_student.index = "";

			// The header is added to studentList itself, so later searches see it at index 0 and
			// skip it.
			studentList.add(0, head_student);

			// A new adapter is created rather than notifying the old one, which also drops any
			// earlier selection or filter.
			adapter = new StudentListAdapter(context, studentList);
			listView.setAdapter(adapter);

			hidePDialog();

			swipeLayout.setRefreshing(false);// luon luon phai tat refresh
												// icon
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}

	/**
	 * Nulls the field after dismissing, so repeated calls do nothing and the next onPreExecute
	 * creates a fresh dialog.
	 */
	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	@Override
	public void onRefresh() {
		// Fetching data from server
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// When OSUtil reports a network, the cached JSON is cleared before reloading;
				// LoadData then stops the spinner.
				if (new OSUtil().IsNetworkAvailable(context)) {
					// xoa du lieu
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("STUDENT_CLASS_DATA", "");
					editor.commit();

					bindData();
				} else {
					Toast.makeText(context, StringUtil.GetResource("Khong_the_tai_du_lieu_do_mat_ket_noi_internet",
							"Kh\u00f4ng th\u1ec3 t\u1ea3i d\u1eef li\u1ec7u do m\u1ea5t k\u1ebft n\u1ed1i internet", main),
							Toast.LENGTH_SHORT).show();

					// luon luon phai turn off
					swipeLayout.setRefreshing(false);
				}
			}
		}, 200);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

}
