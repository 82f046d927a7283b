/*
 * Builds the home screen for the signed-in user from the host RootActivity's user record and
 * UserType. It shows an info list with the school, the term and a user line, an action list whose
 * rows depend on UserType, and, for UserType 4 or 12, a study-result list loaded in the
 * background. onCreateView must set main before the bind methods run, since every list reads
 * main.stu and main.UserType. Taps on the action list go back to the host through displayView or
 * displayViewById. The options menu adds a change-password item that opens a dialog, and a
 * background task sends the input and shows its outcome, held in rs, as a toast.
 */
package brivedor.com.sschool;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import brivedor.com.RootActivity;
import brivedor.com.adapter.HomeActionListAdapter;
import brivedor.com.adapter.HomeInfoListAdapter;
import brivedor.com.adapter.StudyResultListAdapter;
import brivedor.com.model.NavDrawerItem;
import brivedor.com.model.Student;
import brivedor.com.model.StudyResult;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;

public class HomeFragment extends Fragment {
	private HomeInfoListAdapter homeAdapter;
	private HomeActionListAdapter actionAdapter;
	/**
	 * Shared by bindInfoList and bindActionList. Each assigns a fresh list before filling it, so
	 * building the action list does not alter the list already given to the info adapter.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;
	private StudyResultListAdapter studyResultAdapter;
	private ArrayList<StudyResult> studyItems;
	private SharedPreferences sharedPreferences;
	public RootActivity main;
	public Context context;
	/**
	 * Outcome of the last password change. onCreateView sets it to ret 0 with an empty message,
	 * ChangePass replaces it in the background, and ChangePass's onPostExecute reads it.
	 */
	public brivedor.com.model.Result rs;
	/**
	 * Written by bindData just before ChangePass starts, and read by that task's background
	 * method.
	 */
	public String pass;
	public String repass;
	private ListView mInfoList;
	private ListView mActionList;
	private ListView mStudyResultList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rs starts as a non-success result, so it is not null before any change is attempted.
		rs = new brivedor.com.model.Result();
		rs.ret = 0;
		rs.mesage = "";
		View rootView = inflater.inflate(R.layout.fragment_home, container,false);
		// Taken from the inflated view and used for the adapters and toasts, including those shown
		// after background work finishes.
		context = rootView.getContext();
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		mInfoList = (ListView)rootView.findViewById(R.id.listInfo);
		mActionList = (ListView) rootView.findViewById(R.id.listAction);
		mStudyResultList = (ListView)rootView.findViewById(R.id.listStudyResult);
		// Must be assigned before the bind calls below, which all dereference main.
		main = (RootActivity) getActivity();
		
		 bindInfoList();
		 bindActionList();
		 // Only UserType 4 and 12 load study results. For every other type the list is set to
		 // GONE, so it takes no space in the layout.
		 if(main.UserType == 4 || main.UserType == 12)
		 {
			 bindStudyResultData();
		 }
		 else
		 {
			 mStudyResultList.setVisibility(View.GONE);
		 }
		 // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		 // invoked.
		 setHasOptionsMenu(true);
		return rootView;
	}
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// On this screen search is hidden and change-password is shown. The title comes from
		// StringUtil.GetResource, with the Vietnamese text passed as the fallback argument.
		menu.findItem(R.id.menu_search).setVisible(false);
		menu.findItem(R.id.action_changepass).setVisible(true);
		menu.findItem(R.id.action_changepass).setTitle(
				StringUtil.GetResource("Doi_mat_khau",
						"Đổi mật khẩu", main));
		super.onCreateOptionsMenu(menu, inflater);
	}
	public void bindInfoList() {
		navDrawerItems = new ArrayList<NavDrawerItem>();
		// The first two rows are the same for every type: the school name, then the term and year
		// span. The span is built as "<term label> T - <year label> Y - Y+1", where Y+1 is
		// currentYear plus one.
		navDrawerItems.add(new NavDrawerItem(main.stu.schoolName,R.drawable.ic_school));
		navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Hoc_ki", "Học kì", main)+" "+main.stu.currentTerm+" - "+
				StringUtil.GetResource("Nam_hoc", "Năm học", main)+" "+main.stu.currentYear+" - "+(main.stu.currentYear + 1),R.drawable.ic_term));
		
		// The third row depends on UserType. Types with no branch here, such as 4, get only the
		// two rows above.
		if (main.UserType == 2) {
			navDrawerItems.add(new NavDrawerItem(main.stu.studentName + " - "+
					StringUtil.GetResource("Admin_truong", "Admin trường", main), R.drawable.ic_pupil));
		} else if (main.UserType == 9) {
			navDrawerItems.add(new NavDrawerItem(main.stu.studentName + " - "+
					StringUtil.GetResource("Ban_giam_hieu", "Ban giám hiệu", main), R.drawable.ic_pupil));
		} else if (main.UserType == 3) {
			// For UserType 3, a blank or whitespace-only className puts the teacher label before
			// the name. Otherwise the row shows the name, the homeroom label and the class name.
			if(main.stu.className.trim().equals(""))
			{
				navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Giao_vien", "Giáo viên", main)+" : "+main.stu.studentName , R.drawable.ic_pupil));
			}
			else
			{	
				navDrawerItems.add(new NavDrawerItem(main.stu.studentName + " - "+
						StringUtil.GetResource("Chu_nhiem_lop", "Chủ nhiệm lớp", main) +" : "+main.stu.className, R.drawable.ic_pupil));
			}
		} else if (main.UserType == 14) {
			// Concatenating with "" turns a null studentName into the text "null" instead of
			// throwing.
			navDrawerItems.add(new NavDrawerItem(""+main.stu.studentName, R.drawable.ic_pupil));
		}
		else if(main.UserType == 12)
		{
			navDrawerItems.add(new NavDrawerItem(main.stu.studentName + " - "+
					StringUtil.GetResource("Lop", "Lớp", main)+ " "+main.stu.className, R.drawable.ic_pupil));
		}
		homeAdapter = new HomeInfoListAdapter(context,navDrawerItems);
		mInfoList.setAdapter(homeAdapter);
	}
	public void bindStudyResultData()
	{
		// Runs the network load off the UI thread. The list is filled later, in onPostExecute.
		new LoadStudyResultData().execute();
	}
	/**
	 * Rows depend on UserType. Types other than 12, 3, 14, 9 and 2 (for example 4) get an empty
	 * action list.
	 */
	public void bindActionList() {
		navDrawerItems = new ArrayList<NavDrawerItem>();
		if(main.UserType == 12)
		{
			// The message row carries a badge flag and main.msgCount as text, so a msgCount of 3
			// shows "3".
			navDrawerItems.add(new NavDrawerItem(
					"" + StringUtil.GetResource("Tin_nhan_den", "Tin nhắn đến", main),
					R.drawable.ic_message_black_24dp, true, String.valueOf(main.msgCount)));
			navDrawerItems.add(new NavDrawerItem(""+StringUtil.GetResource("Thong_bao", "Thông báo", main),
					R.drawable.ic_message_black_24dp));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Diem_mon_hoc", "Điểm môn học", main),
					R.drawable.ic_format_list_numbered_black_24dp));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Diem_danh", "Điểm danh", main),
					R.drawable.ic_playlist_add_check_black_24dp));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Nhan_xet", "Nhận xét", main),
					R.drawable.ic_rate_review_black_24dp));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Thoi_khoa_bieu", "Thời khóa biểu", main),
					R.drawable.ic_schedule_black_24dp));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main),
					R.drawable.ic_comment_black_24dp));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Polling", "Polling", main),
					R.drawable.ic_format_list_numbered_black_24dp));
		}
		else if (main.UserType == 3) {
			// Rows for UserType 3 carry an id string as their last argument. ActionClickListener
			// dispatches on that id, not on the row position.
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Tin_nhan_den", "Tin nhắn đến", main),
					R.drawable.ic_message_black_24dp, true, String.valueOf(main.msgCount),"message"));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Danh_sach_hoc_sinh", "Danh sách học sinh", main),
					R.drawable.ic_account_circle_black_24dp,"students"));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main),
					R.drawable.ic_supervisor_account_black_24dp,"staffs"));
			// The review and attendance rows appear only when lstClass is not empty. When it is
			// empty, the later rows move up by two positions, and the ids keep navigation correct.
			if (main.stu.lstClass.size() != 0) {
				navDrawerItems.add(new NavDrawerItem(
						StringUtil.GetResource("Nhan_xet", "Nhận xét", main),
						R.drawable.ic_rate_review_black_24dp,"reviews"));
				navDrawerItems.add(new NavDrawerItem(
						StringUtil.GetResource("Diem_danh", "Điểm danh", main),
						R.drawable.ic_playlist_add_check_black_24dp,"absence"));
			}
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main),
					R.drawable.ic_mail_outline_black_24dp,"history"));
			navDrawerItems
					.add(new NavDrawerItem(
							StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main),
							R.drawable.ic_comment_black_24dp,"feedback"));
			// Same condition for the check-in and check-out rows.
			if (main.stu.lstClass.size() != 0) {
				navDrawerItems.add(new NavDrawerItem(
						StringUtil.GetResource("Check_in", "Check In", main),
						R.drawable.ic_assignment_turned_in_black_24dp,"checkin"));
				navDrawerItems.add(new NavDrawerItem(
						StringUtil.GetResource("Check_out", "Check Out", main),
						R.drawable.ic_assignment_return_black_24dp,"checkout"));
			}
			//Polling
			navDrawerItems
					.add(new NavDrawerItem(
							StringUtil.GetResource("Polling", "Polling", main),
							R.drawable.ic_format_list_numbered_black_24dp,"polling"));
		}
		else if (main.UserType == 14) {
			// Rows for types 14, 9, 2 and 12 have no id, so their navigation depends on row
			// position. Adding, removing or reordering rows here changes which screen a tap opens.
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Danh_sach_lop", "Danh sách lớp", main),
					R.drawable.ic_supervisor_account_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main),
					R.drawable.ic_account_circle_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Nhan_xet", "Nhận xét", main),
					R.drawable.ic_rate_review_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Diem_danh", "Điểm danh", main),
					R.drawable.ic_playlist_add_check_black_24dp));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main),
					R.drawable.ic_mail_outline_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Check_in", "Check In", main),
					R.drawable.ic_assignment_turned_in_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Check_out", "Check Out", main),
					R.drawable.ic_assignment_return_black_24dp));
		} else if (main.UserType == 9 || main.UserType == 2) {
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Danh_sach_lop", "Danh sách lớp", main),
					R.drawable.ic_supervisor_account_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main),
					R.drawable.ic_supervisor_account_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Nhan_xet", "Nhận xét", main),
					R.drawable.ic_rate_review_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Diem_danh", "Điểm danh", main),
					R.drawable.ic_playlist_add_check_black_24dp));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main),
					R.drawable.ic_mail_outline_black_24dp));
			navDrawerItems
					.add(new NavDrawerItem(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main),
							R.drawable.ic_comment_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Request_permission", "Request Permission", main),
					R.drawable.ic_playlist_add_check_black_24dp));
			navDrawerItems.add(new NavDrawerItem(
					StringUtil.GetResource("Polling", "Polling", main),
					R.drawable.ic_format_list_numbered_black_24dp));
		}
		
		actionAdapter = new HomeActionListAdapter(context,navDrawerItems);
		mActionList.setAdapter(actionAdapter);
		// A new listener is attached each time the list is rebuilt.
		mActionList.setOnItemClickListener(new ActionClickListener());
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the change-password item is handled here. Every other item goes to the superclass.
		switch (item.getItemId()) {

		case R.id.action_changepass:
			showPopupChangePass();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	void showPopupChangePass() {
		// The dialog reuses a layout built for a date filter. Its from-date and to-date fields
		// become the new-password and confirmation fields, and its send button becomes the confirm
		// button.
		final Dialog dialog = new Dialog(getActivity(),
				R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_filter_sending_log);
		dialog.setTitle(StringUtil.GetResource("thong_bao", "thông báo", main));
		getResources();
		TextView title = (TextView) dialog.findViewById(R.id.DialogTitle);
		title.setText(StringUtil.GetResource("Doi_mat_khau", "Đổi mật khẩu", main));
		final EditText txtPass = (EditText) dialog.findViewById(R.id.txtFromDate);
		txtPass.setHint(StringUtil.GetResource("Mat_khau_moi", "Mật khẩu mới", main));
		// The password variation masks the typed text.
		txtPass.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final EditText txtRePass = (EditText) dialog.findViewById(R.id.txtToDate);
		txtRePass.setHint(StringUtil.GetResource("Nhap_lai_mat_khau", "Nhập lại mật khẩu", main));
		txtRePass.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button btnChoise = (Button) dialog.findViewById(R.id.btnSend);
		btnChoise.setText(StringUtil.GetResource("Dong_y", "Đồng ý", main));
		btnChoise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses the dialog first, then starts the request with both strings exactly as
				// typed, including empty strings.
				dialog.dismiss();
				bindData(txtPass.getText().toString(), txtRePass.getText()
						.toString());
			}
		});
		// btnClose and btnCanel both only dismiss the dialog, without sending anything.
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnCanel = (Button) dialog.findViewById(R.id.btnCanel);
		btnCanel.setText(StringUtil.GetResource("Dong", "Đóng", main));
		btnCanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * The fields are set before execute so that the background thread reads these values.
	 */
	public void bindData(String pass, String repass) {
		this.pass = pass;
		this.repass = repass;
		new ChangePass().execute();
	}
	/**
	 * Fetches and parses results in doInBackground, then binds them in onPostExecute. The two
	 * steps share studyItems through the outer fragment.
	 */
	private class LoadStudyResultData extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			// Loading happens only when a STUDENTID is stored. Otherwise studyItems keeps its
			// prior value, which onPostExecute still passes to the adapter.
			String studentId = sharedPreferences.getString("STUDENTID", "");
			sharedPreferences.getString("TOKEN", "");
			Student stu = main.stu;
			if (!studentId.equals("")) {
				String json = "";
				sharedPreferences.getString("MARK_DATA", "");
				// The request uses the school and id from main.stu, not the stored STUDENTID.
				json = WebService.getStudyResultJsonString(stu.schoolId, stu.id,
						main);
				// The raw JSON is saved under STUDY_DATA before parsing. commit writes
				// synchronously, but it blocks only this background thread.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("STUDY_DATA", json);
				editor.commit();
				try {
				// Any parse exception yields an empty list, so the adapter gets an empty list
				// rather than stale items.
				studyItems = StringUtil.toStudyResultJson(json);
				} catch (Exception e) {
					e.printStackTrace();
					studyItems = new ArrayList<StudyResult>();

				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so setting the adapter here is allowed.
			studyResultAdapter = new StudyResultListAdapter(context, studyItems);
			mStudyResultList.setAdapter(studyResultAdapter);
		}
	}
	/**
	 * Sends pass and repass off the UI thread and reports the outcome through rs.
	 */
	private class ChangePass extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(String... params) {
			String json_send = "";
			// Sends the new password and its repetition together with main.stu.id and
			// main.UserType. The response text is then parsed into rs.
			WebService wsv = new WebService();
			json_send = wsv.changePassword(pass, repass, main.stu.id,
					"000000000000000000000000", main.UserType, main);
			try {
				// If parsing throws, rs becomes a failure, so no earlier result is shown again.
				rs = StringUtil.toChangePassResult(json_send);
			} catch (Exception e) {
				e.printStackTrace();
				rs = new brivedor.com.model.Result();
				rs.mesage = StringUtil.GetResource("That_bai", "Thất bại", main);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
		@Override
		protected void onPostExecute(Void result) {
			// A ret of 1 means success and shows the localized success text. Any other value shows
			// rs.mesage, which holds the localized failure text when parsing failed.
			if (rs.ret == 1) {
				Toast.makeText(
						context,
						StringUtil.GetResource("Doi_mat_khau_thanh_cong", "Đổi mật khẩu thành công", main), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, rs.mesage, Toast.LENGTH_LONG).show();
			}
		}
	}
	private class ActionClickListener implements
	AdapterView.OnItemClickListener {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			// The tapped row's id is read for every type but used only for UserType 3.
			String screenid = ((NavDrawerItem)parent.getItemAtPosition(position)).getId();
		// For other types the screen number is the position plus one, so the first row (position
		// 0) opens view 1.
		if(main.UserType != 3)
		{
		// display view for selected nav drawer item
			main.displayView(position + 1);
		}
		else
		{
			main.displayViewById(screenid);
		}
	}
}
}
