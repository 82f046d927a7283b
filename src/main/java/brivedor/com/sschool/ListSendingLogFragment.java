/*
 * Shows the stored user's sending log for a date range. bindData stores the range in fromDate and
 * toDate, then starts a LoadData task. The task's background step reads the user id and token from
 * default shared preferences, fetches JSON through WebService, caches it under SENDING_LOG_DATA
 * and parses it into logList. Its UI step then builds a new adapter on that list. The range starts
 * as the last seven days, and the user can change it in a filter dialog or reload it with
 * pull-to-refresh. Tapping a row stores the log id on the RootActivity and swaps in the detail
 * fragment.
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
import android.util.Log;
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.SendingLogListAdapter;
import brivedor.com.model.SendingLog;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ListSendingLogFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	private ListView listView;
	private ProgressDialog pDialog;
	/**
	 * These hold the current range as day/month/year text. LoadData reads these fields instead of
	 * task parameters, so they must be set before the task is executed.
	 */
	protected String fromDate;
	protected String toDate;
	/**
	 * Each load replaces this list rather than filling it, so a new adapter has to be built on
	 * whatever list the load produced.
	 */
	private List<SendingLog> logList = new ArrayList<SendingLog>(); 
	private SendingLogListAdapter adapter;
	public RootActivity main;
    public Context context;
    public String message;
    private SwipeRefreshLayout swipeLayout;
    private SharedPreferences sharedPreferences;

    public int ret=0;
    /**
     * Each load overwrites teacherId with the stored id; ids is only reset in onCreateView.
     */
    public String ids,teacherId;

	public ListSendingLogFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
		message="";
		ids="";
		teacherId="";
		View rootView = inflater.inflate(R.layout.fragment_sending_log, container, false);
		 // The load task and the click listener both rely on this RootActivity, through UserType,
		 // logId and its fragment manager.
		 main = (RootActivity)this.getActivity();
		 
    	 context = rootView.getContext(); 
		 listView = (ListView) rootView.findViewById(R.id.list_sendinglog);
		 
		 logList = new ArrayList<SendingLog>();		 
		 adapter = new SendingLogListAdapter(context, logList);
		 listView.setAdapter(adapter);
		 
		 listView.setOnItemClickListener(new ListItemClickListener());
		         
		 // init swipe view
		 swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
         swipeLayout.setOnRefreshListener(this);
         swipeLayout.setColorScheme(android.R.color.holo_green_dark, 
                 android.R.color.holo_red_dark, 
                 android.R.color.holo_blue_dark, 
                 android.R.color.holo_orange_dark);

         // This must be assigned before bindData below, because the task's background step reads
         // it.
         sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

         // default range: the last 7 days
         SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	     Date currentTime = new Date();
	     
	     Calendar c = Calendar.getInstance();
	     c.setTime(currentTime);
	     // Calendar.add with a negative day count steps back across month and year boundaries, so
	     // early in a month fromDate falls in the previous month.
	     c.add(Calendar.DATE, -7);
	     
	     this.fromDate = sdf.format(new Date(c.getTimeInMillis()));
	     this.toDate = sdf.format(currentTime);
	        
         // The first load starts as soon as the view is built; the list stays empty until
         // onPostExecute installs the loaded data.
         this.bindData(fromDate,toDate); 
		 setHasOptionsMenu(true);		 
		 return rootView;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_filter:
			showPopupFilterLog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * The dialog is built again on each opening and prefilled with the current range. Only the
	 * view button reloads; the other two buttons just dismiss it.
	 */
	void showPopupFilterLog(){
			final Dialog dialog = new Dialog(this.getActivity(),R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialog_filter_sending_log);
			dialog.setTitle(StringUtil.GetResource("thong_bao",  "thông báo",this.main));
			
	        getResources();
	        
			TextView tv=(TextView) dialog.findViewById(R.id.DialogTitle);
			tv.setText(StringUtil.GetResource("Lich_su_nhan_tin",  "Lịch sử nhắn tin",this.main));
			
	        final EditText txtToDate=(EditText)dialog.findViewById(R.id.txtToDate);
			txtToDate.setText(toDate);
			txtToDate.setHint(StringUtil.GetResource("Den_ngay",  "Đến ngày",this.main));
	        
			final EditText txtFromDate=(EditText)dialog.findViewById(R.id.txtFromDate);
			txtFromDate.setText(fromDate);
			txtFromDate.setHint(StringUtil.GetResource("Tu_ngay",  "Từ ngày",this.main));
	        
			Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
			btnSend.setText(StringUtil.GetResource("Xem", "Xem",this.main));
			btnSend.setOnClickListener(new View.OnClickListener() {
				 		
				@Override
				public void onClick(View v) {
					dialog.dismiss();					
					// The text of both fields becomes the new range as typed, and bindData passes
					// it on to the web service.
					bindData(txtFromDate.getText().toString(),txtToDate.getText().toString());
				}
			});
		
			Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			Button btnCanel = (Button) dialog.findViewById(R.id.btnCanel);
			btnCanel.setText(StringUtil.GetResource("Dong",  "Đóng",this.main));
			btnCanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});    		
	       
			dialog.show();   	
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    SearchView searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
	    Log.i("SEARCH","search log");
	    
		// This screen shows only the filter item; the search item is hidden and gets no listener
		// here.
		menu.findItem(R.id.action_filter).setVisible(true);
		menu.findItem(R.id.menu_search).setVisible(false);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Each call creates a new LoadData, because an AsyncTask instance can be executed only once.
	 */
	public void bindData(String fromDate, String toDate){
		this.fromDate = fromDate;
		this.toDate = toDate;		
		new LoadData().execute();
    }
	
	/**
	 * The field is cleared after dismissing, so a second call does nothing.
	 */
	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
	
	private class LoadData extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... urls) {
			String userId = sharedPreferences.getString("STUDENTID", "");
			teacherId = userId;
			String Token = sharedPreferences.getString("TOKEN", "");
			// With no stored id nothing is fetched and logList keeps its previous contents, so
			// onPostExecute shows the earlier rows again.
			if(!"".equals(userId)){				
				//call web service
				String jsonStr="";
				sharedPreferences.getString("SENDING_LOG_DATA", "");
				jsonStr = WebService.getSendingLogJsonString(userId,main.UserType,Token,fromDate,toDate,main);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The raw response is stored under SENDING_LOG_DATA on every fetch, whether or not
				// it parses.
				editor.putString("SENDING_LOG_DATA", jsonStr);
				editor.commit();
				try { 
				     logList = StringUtil.toSendingLogResultJson(jsonStr); 
				}
				catch (Exception e) { 
					e.printStackTrace();
					// A parse failure leaves an empty list, which onPostExecute treats like an
					// empty result.
					logList = new ArrayList<SendingLog>();
				}				 
			}
			 
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is created on the UI thread before the fetch starts, and
			// hidePDialog in onPostExecute closes it.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu",  "Đang cập nhật dữ liệu",main));
			pDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {					 
			// On an empty result the list is emptied too, so rows of the previous range do not
			// stay, and the progress dialog and the swipe indicator are stopped.
			if (logList.size() == 0){
				adapter = new SendingLogListAdapter(context, logList);
				listView.setAdapter(adapter);
				hidePDialog();
				swipeLayout.setRefreshing(false);	
				return;
			}
				
			// A fresh adapter is needed because logList is reassigned in doInBackground rather
			// than filled in place.
			adapter = new SendingLogListAdapter(context, logList);
			listView.setAdapter(adapter);
			hidePDialog();
			swipeLayout.setRefreshing(false);
		}
	
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	/**
	* Opens the detail of the selected sending log
	* */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		    				
   			   SendingLog log = (SendingLog) parent.getItemAtPosition(position);
   			   // The id is stored on main before the replace, since the new fragment is created
   			   // without arguments.
   			   main.logId=log.id;
   			   main.getSupportFragmentManager()
			        .beginTransaction()
			        .replace(R.id.frame_container,new TabDetailSMSLogFragment() ).commit();
		    }
	 }
	
	@Override
	public void onRefresh() {
		// The reload runs 200 ms after the swipe, on the main thread. Without a network, the
		// spinner is stopped and a toast is shown instead.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean networkAvailable = new OSUtil().IsNetworkAvailable(context);
				if (networkAvailable) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("STUDENT_CLASS_DATA", "");
					editor.commit();
					// The reload uses the current range, so a range chosen in the filter dialog is
					// kept across refreshes.
					bindData(fromDate,toDate);
				} else {
					Toast.makeText(context, StringUtil.GetResource("Khong_the_tai_du_lieu_do_mat_ket_noi_internet", "Không thể tải dữ liệu do mất kết nối internet",main), Toast.LENGTH_SHORT).show();
					swipeLayout.setRefreshing(false);
				}
			}
		}, 200);
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
	}
}
