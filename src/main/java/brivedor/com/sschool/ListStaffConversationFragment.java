/*
 * Lists the staff the stored user can message, so the user can open a one-to-one conversation or
 * pick several staff for a custom message. LoadData fetches the list through WebService with the
 * stored id and token and parses it into staffList. It then puts a header row with id "all" at
 * index 0 before building the adapter. The search box filters names into a separate list that only
 * a new adapter receives, so staffList stays whole. Taps and the send action pass their data
 * through fields of RootActivity, then replace the fragment in frame_container.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.StaffListAdapter;
import brivedor.com.model.Conversation;
import brivedor.com.model.Staff;
import brivedor.com.util.AppUtil;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

public class ListStaffConversationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	private ListView listView;
	private ProgressDialog pDialog;
	/**
	 * After a non-empty load, the header row is at index 0; the search filter therefore reads from
	 * index 1.
	 */
	private List<Staff> staffList = new ArrayList<Staff>(); 
	private StaffListAdapter adapter;
	public RootActivity main;
    public Context context;
    public String message;
    private SwipeRefreshLayout swipeLayout;
    private SharedPreferences sharedPreferences;

    public int ret=0;
    /**
     * Each load overwrites teacherId with the stored id, and onPostExecute checks it for
     * emptiness.
     */
    public String ids,teacherId;

	public ListStaffConversationFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
		message="";
		ids="";
		teacherId="";
		View rootView = inflater.inflate(R.layout.fragment_list_staff, container, false);
		main = (RootActivity)this.getActivity();
		 
    	 context = rootView.getContext(); 
		 listView = (ListView) rootView.findViewById(R.id.list_staff);
		 listView.setOnItemClickListener(new StaffClickListener());
		 staffList = new ArrayList<Staff>();		 
		 // The list starts with an empty adapter and no header, until the first load finishes.
		 adapter = new StaffListAdapter(context, staffList,main);
		 listView.setAdapter(adapter);
		 		 
		 // init swipe view
		 swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
         swipeLayout.setOnRefreshListener(this);
         swipeLayout.setColorScheme(android.R.color.holo_green_dark, 
                 android.R.color.holo_red_dark, 
                 android.R.color.holo_blue_dark, 
                 android.R.color.holo_orange_dark);

         sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
         // sharedPreferences is assigned just above because the load task reads it in its
         // background step.
         this.bindData(); 
		 setHasOptionsMenu(true);		 
		 return rootView;
    }
	
	/**
	* Opens the conversation with the selected staff member
	* */
	private class StaffClickListener implements AdapterView.OnItemClickListener {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		    				
			   Staff staff = (Staff) parent.getItemAtPosition(position);
			   // The header row is no one to write to.
			   if ("all".equals(staff.id))
				   return;
			   // The chosen staff member is handed to later screens through main.logId, the static
			   // RootActivity.conversationId and main.toUserTypeConversation.
			   main.logId=staff.id;
			   RootActivity.conversationId=staff.convId;
			   main.toUserTypeConversation = staff.userType;
			   SharedPreferences.Editor editor = sharedPreferences.edit();
			   // The stored CONVERSATION entry is reset to empty before the comment screen opens.
			   editor.putString("CONVERSATION", "");
			   editor.commit();
			   
			   main.setTitle(staff.name);
			   
			   // The Conversation is passed as a Serializable under the key "Converstation"; any
			   // reader must use that exact key.
			   Conversation conversation = new Conversation();
			   conversation.toUserId = staff.id;
			   conversation.fromUserId = AppUtil.getCurrentUserId(context);			   
			   conversation.fromUserType = main.UserType;
			   conversation.toUserType = staff.userType;
			   conversation.id = "000000000000000000000000";
			   Bundle b = new Bundle();
			   b.putSerializable("Converstation", conversation);
			   
			   Fragment fragment = new CommentFragment();
			   fragment.setArguments(b);
						
			   main.getSupportFragmentManager()
			        .beginTransaction()
			        .replace(R.id.frame_container,fragment ).commit();
		    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_send:
			  //check chosen staff is empty		
			  final SparseBooleanArray selected = adapter.getSelectedIds();
			  
			  // The permission check comes first, so a user without allowSendSMS gets the same
			  // toast whether or not anyone is selected.
			  if(!main.stu.allowSendSMS){    	 			
					Toast.makeText(context,StringUtil.GetResource("Ban_khong_co_quyen_gui_tin_nhan_Lien_he_voi_quan_tri_truong_de_duoc_cap_quyen",  "Bạn không có quyền gửi tin nhắn! Liên hệ với quản trị trường để được cấp quyền",main)+".", Toast.LENGTH_LONG).show();
			  	}else{
			  		if(selected.size()!=0){
						 // The selection, the type and the shown list are placed on main.sendingSms
						 // before the replace, so they are already set when
						 // SendCustomMessageFragment is created.
						 main.sendingSms.selectedIds = selected;
						 main.sendingSms.Type = 2; //send to staff
						 main.sendingSms.lstStaffs = adapter.staffItems;
						 
						 main.getSupportFragmentManager()
					        .beginTransaction()
					        .replace(R.id.frame_container,new SendCustomMessageFragment() ).commit();
						 
						 main.setTitle(StringUtil.GetResource("Gui_tin_nhan",  "Gửi tin nhắn",main));						
			  		}
		  			else{			    	 			
		  				Toast.makeText(context,StringUtil.GetResource("Chua_chon_nhan_su",  "Chưa chọn nhân sự",main), Toast.LENGTH_SHORT).show();
		  			}
			  	}	    
		  	return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    final SearchView searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
	    Log.i("SEARCH","search log");
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String arg0) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String query) {
	            Log.i("SEARCH","search log on text change");
				// Filtering runs only while the search view is on screen.
				if(searchView.isShown()){
		        	List<Staff> tempList=new ArrayList<Staff>();
		        	query = query.toString().toLowerCase();
		        	 
		            // index 0 is the header row
		            for (int i = 1; i < staffList.size(); i++) {
		            	Staff member = staffList.get(i);
		            	// Both the query and each name are lowercased and passed through
		            	// StringUtil.ConvertStringTextToNonAccent, so the match is a substring
		            	// test on the converted text. The query is converted again on each pass.
		            	query = StringUtil.ConvertStringTextToNonAccent(query.toString()); 
		                String name = StringUtil.ConvertStringTextToNonAccent(member.name.toLowerCase());
		                if (name.contains(query)) {
		                	tempList.add(member);   
		                }
		           }
		              
	              //add header row
		           Staff staff = new Staff();

		           // The id "all" makes the click listener ignore this row, as it does for the
		           // loaded header.
		           staff.id="all";             
		           staff.name = StringUtil.GetResource("HỌ_VÀ_TEN",  "HỌ VÀ TÊN",main);

		           staff.phone = StringUtil.GetResource("SỐ_DI_ĐỘNG",  "SỐ DI ĐỘNG",main);		           
		           // The loop skips index 0 of staffList, so the header is built again and put
		           // back at the top of the filtered list.
		           tempList.add(0,staff);
		           
		           // Only the adapter gets the filtered list. staffList stays whole, so later
		           // searches still see every staff member; the send action reads the shown list.
		           adapter = new StaffListAdapter(context, tempList,main);
		           listView.setAdapter(adapter);
		        } 
		        return false;
			}
		});				
	    
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	public void bindData(){
		
		// A new LoadData is needed for each load, because an AsyncTask instance runs only once.
		new LoadData().execute();
    }
	
	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
	
	private class LoadData extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... urls) {
			// With no stored id nothing is fetched; teacherId becomes empty, and onPostExecute
			// then returns early.
			String userId = sharedPreferences.getString("STUDENTID", "");
			teacherId = userId;
			if(!"".equals(userId)){				
				//call web service
				String jsonStr = null;
				jsonStr = WebService.getListStaffConversationByClass(userId,sharedPreferences.getString("TOKEN", ""),main.UserType,main);
				try { 
				     // Each successful parse replaces staffList, so the header added in
				     // onPostExecute is not carried over from the previous load.
				     staffList = StringUtil.toStaffResultJson(jsonStr); 
				}
				catch (Exception e) { 
					e.printStackTrace();
					// A parse failure leaves an empty list; onPostExecute then keeps the adapter
					// that is already shown.
					staffList = new ArrayList<Staff>();
				}				 
			}
			 
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is created on the UI thread before the fetch, and both exits of
			// onPostExecute close it.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu",  "Đang cập nhật dữ liệu",main));
			pDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {					 
			// An empty result, or no stored id (the previous list is kept), gets no header row and
			// leaves the current adapter in place.
			if (staffList.size() == 0 || "".equals(teacherId)){
				hidePDialog();
				swipeLayout.setRefreshing(false);	
				return;
			}
			
			//add header row
			Staff staff = new Staff();

			staff.id="all";             
			staff.name = StringUtil.GetResource("HỌ_VÀ_TEN",  "HỌ VÀ TÊN",main);

			staff.phone = StringUtil.GetResource("SỐ_DI_ĐỘNG",  "SỐ DI ĐỘNG",main);		           
			// The header row with id "all" is added at the start of each non-empty load. Because
			// each load replaces staffList, there is only ever one header.
			staffList.add(0,staff);
							
			// Because the adapter is rebuilt on the full list, any earlier search filter is
			// dropped after a load.
			adapter = new StaffListAdapter(context, staffList,main);
			listView.setAdapter(adapter);
			hidePDialog();
			swipeLayout.setRefreshing(false);
		}
	
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	@Override
	public void onRefresh() {
		// The reload runs 200 ms after the swipe, on the main thread. Without a network, the
		// spinner is stopped and a toast is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean networkAvailable = new OSUtil().IsNetworkAvailable(context);
				if (networkAvailable) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The STUDENT_CLASS_DATA entry is cleared before reloading.
					editor.putString("STUDENT_CLASS_DATA", "");
					editor.commit();
					bindData();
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
