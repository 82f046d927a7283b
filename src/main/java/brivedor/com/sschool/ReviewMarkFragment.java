/*
 * Shows a list of review marks for the stored student, limited to the review type passed in the
 * fragment's "index" argument. onCreateView attaches an empty adapter and starts a LoadData task.
 * The task reads STUDENTID and TOKEN from the default shared preferences, fetches JSON through
 * WebService, stores the raw string under REVIEWMARK_DATA and parses it into rvmList. Its
 * onPostExecute then filters rvmList by type and installs a new adapter. Tapping a row opens a
 * detail dialog. Pull-to-refresh reloads after a 200 ms delay when the network is up, and shows a
 * toast otherwise.
 */
package brivedor.com.sschool;

import android.app.Dialog;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.ReviewMarkListAdapter;
import brivedor.com.model.ReviewMark;
import brivedor.com.util.LanguageUtil;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Page Xem Nhan xet
 */
public class ReviewMarkFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private ListView listView;
	public Context context;
	private ProgressDialog pDialog;
	private ReviewMarkListAdapter adapter;
	/**
	 * Reassigned as a whole by doInBackground rather than changed in place, so the rows on screen
	 * come from the filtered copy built in onPostExecute.
	 */
	private List<ReviewMark> rvmList = new ArrayList<ReviewMark>();
	private SharedPreferences sharedPreferences;
	public RootActivity main;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Only marks whose ReviewType equals this value are listed.
	 */
	private int ReviewType = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_absence, container, false);
		main = (RootActivity) getActivity();
		context = rootView.getContext();
		listView = (ListView) rootView.findViewById(R.id.list_absence);
		rvmList = new ArrayList<ReviewMark>();
		// Attaching an empty adapter first gives the list a backing before the fetch completes.
		adapter = new ReviewMarkListAdapter(context, rvmList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ListViewItemClickListener());
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_green_dark, android.R.color.holo_red_dark,
				android.R.color.holo_blue_dark, android.R.color.holo_orange_dark);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		Bundle b = getArguments();
		// Arguments must be set before the fragment is shown, because getArguments is dereferenced
		// directly; a missing "index" key gives 0.
		ReviewType = b.getInt("index", 0) ;
		// Without this call onCreateOptionsMenu is not invoked, so the search item would stay
		// visible.
		setHasOptionsMenu(true);
		bindData();
		return rootView;
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.findItem(R.id.menu_search);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
	/**
	 * Each call starts a separate task, and each task's onPreExecute overwrites pDialog.
	 */
	public void bindData() {
		LoadData loadData = new LoadData();
		loadData.execute();
	}

	/**
	 * Fields are shown as follows: First as the time, Second as the message, Third as the extra
	 * comment and Fourth as the mark. An empty Third or Fourth hides its view entirely.
	 */
	void showPopupReviewMarkDetail (final ReviewMark rvm) {

		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_review_mark_detail);
		dialog.setTitle(StringUtil.GetResource("thong_bao", "thông báo", main));
		getResources();
		ArrayList<String> arr = LanguageUtil.getReviewTypeArray(main);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.DialogTitle);
		// Review types start at 1 while the array starts at 0, so type 1 reads element 0 and type
		// 3 reads element 2.
		tvTitle.setText(arr.get(rvm.ReviewType-1));
		// set the custom dialog components - text and buttons
		TextView text = (TextView) dialog.findViewById(R.id.txtMsgContent);
		
		text.setText(rvm.Second);
		
		TextView txtTime = (TextView) dialog.findViewById(R.id.txtTime);
		
		txtTime.setText(rvm.First);
		TextView txtExtraContent = (TextView) dialog.findViewById(R.id.txtExtraContent);
		
		String nhanxetbosung=StringUtil.GetResource("Nhan_xet_bo_sung", "Nhận xét bổ sung", main);
		// A non-empty value is appended after the localized label with " : " between them.
		if (!rvm.Third.equals("") && !rvm.Third.equals(null)) {
			nhanxetbosung +=" : " + rvm.Third;
			txtExtraContent.setText(nhanxetbosung);
		} else {
			txtExtraContent.setVisibility(View.GONE);
		}
		TextView txtMark = (TextView) dialog.findViewById(R.id.txtMark);
		
		String diemthuongxuyen=StringUtil.GetResource("Diem_thuong_xuyen", "Điểm thường xuyên", main);
		if (!rvm.Fourth.equals("") && !rvm.Fourth.equals(null)) {
			diemthuongxuyen +=" : " + rvm.Fourth;
			txtMark.setText(diemthuongxuyen);
		} else {
			txtMark.setVisibility(View.GONE);
		}
		
		// Both buttons do the same thing and only dismiss the dialog; only btnCanel gets a
		// localized label.
		Button btnCanel = (Button) dialog.findViewById(R.id.btnCanel);
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		btnCanel.setText(StringUtil.GetResource("Dong", "Đóng", main));
		// if button is clicked, close the custom dialog
		btnCanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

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
			// With an empty student id the fetch is skipped and rvmList keeps its previous
			// contents, so onPostExecute filters the earlier data again.
			String studentId = sharedPreferences.getString("STUDENTID", "");
			String token = sharedPreferences.getString("TOKEN", "");
			if (!studentId.equals("")) {
				// the cached value is not reused; data is always fetched
				sharedPreferences.getString("REVIEWMARK_DATA", "");
				String jsonStr = service.getReviewMarkJsonString(studentId, token, main);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The raw response is saved before parsing, so it is kept even when parsing fails.
				editor.putString("REVIEWMARK_DATA", jsonStr);
				editor.commit();
				try {
					rvmList = StringUtil.toReviewMarkResultJson(jsonStr);
				} catch (Exception e) {
					e.printStackTrace();
					rvmList = new ArrayList<ReviewMark>();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// With no marks, only the progress UI is cleared and whatever adapter is already set
			// stays in place.
			if (rvmList.size() == 0) {
				hidePDialog();
				swipeLayout.setRefreshing(false);
				return;
			}
			final ArrayList<ReviewMark> filteredMarks = new ArrayList<ReviewMark>();
			
			// For example, loaded types [1, 2, 1] with ReviewType 1 keep the first and third
			// marks.
			for (int i = 0; i < rvmList.size(); i++) {
				ReviewMark mark = rvmList.get(i);
				
					if (mark.ReviewType == ReviewType) {
						filteredMarks.add(mark);
					}
			
			}
			
			adapter = new ReviewMarkListAdapter(context, filteredMarks);
			listView.setAdapter(adapter);
			hidePDialog();
			swipeLayout.setRefreshing(false);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

	}

	private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item comes from the filtered list, because that list backs the adapter set in
			// onPostExecute.
			ReviewMark item = (ReviewMark) parent.getItemAtPosition(position);
			showPopupReviewMarkDetail(item);
		}
	}

	private void hidePDialog() {
		// Nulling the field makes later calls no-ops until the next task creates a new dialog.
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	@Override
	public void onRefresh() {
		// Posts the work to a Handler on the calling thread's looper, so bindData and the toast
		// run 200 ms later on that same thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				OSUtil util = new OSUtil();
				if (util.IsNetworkAvailable(context)) {

					SharedPreferences.Editor editor = sharedPreferences.edit();
					// Clearing REVIEWMARK_DATA is immediately followed by a fetch that writes it
					// again.
					editor.putString("REVIEWMARK_DATA", "");
					editor.commit();
					bindData();

				} else {
					Toast.makeText(context, 
							StringUtil.GetResource("Khong_the_tai_du_lieu_do_mat_ket_noi_internet",
									"Không thể tải dữ liệu do mất kết nối internet", main), Toast.LENGTH_SHORT).show();
					// No task runs in this branch, so the spinner has to be stopped here.
					swipeLayout.setRefreshing(false);
				}
				
			}
		}, 200);
	}
	
}
