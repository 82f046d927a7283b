/*
 * Hosts the app's main screen: a navigation drawer whose rows, icons and fragments are chosen by
 * the stored USERTYPE, plus a frame that displayView fills with the chosen fragment. onCreate
 * reads the saved student list from the default preferences. When that list is empty it sends the
 * user to LoginActivity; otherwise it picks the current student, counts their stored SMS, starts
 * Firebase presence tracking, builds the drawer, shows the first screen and starts background
 * version and language fetches. Drawer positions must line up across navMenuTitles, BindMenuDrawer
 * and displayView, because displayView uses one position to pick both the fragment and the title.
 * Logging out or switching student clears or rewrites preferences, removes the presence entry and
 * restarts the flow.
 */
package brivedor.com.sschool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import brivedor.com.adapter.NavDrawerListAdapter;
import brivedor.com.manager.SqlLiteProviders;
import brivedor.com.model.NavDrawerItem;
import brivedor.com.model.ResourceLanguage;
import brivedor.com.model.SMS;
import brivedor.com.model.SendingSms;
import brivedor.com.model.Student;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {
	/**
	 * Self reference handed to StringUtil.GetResource from inner classes and listeners, where this
	 * would mean the anonymous class.
	 */
	private MainActivity main;
	/**
	 * Class-wide monitor guarding lazy creation and acquisition of the static wakeLock, which
	 * every MainActivity instance shares.
	 */
	private static final Object LOCK = MainActivity.class;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private TypedArray navMenuIcons;
	private ArrayList<String> navMenuTitles;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;
	private SharedPreferences sharedPreferences;
	/**
	 * Static, so one wake lock object is reused across activity instances; it is created on the
	 * first broadcast received.
	 */
	private static PowerManager.WakeLock wakeLock;
	public Context context;
	public SendingSms sendingSms;
	public String class_detail_type;
	public int toUserTypeConversation;
	/**
	 * Last position passed to displayView; the broadcast receiver checks it to refresh the message
	 * screen when that screen is showing.
	 */
	private int POS;
	/**
	 * Number of SMS rows stored locally for the current student, shown as the badge on drawer row
	 * 1.
	 */
	public int msgCount = 0;
	/**
	 * Read from the USERTYPE preference; 12, 3, 14, 9 and 2 each select a drawer layout, and any
	 * other value yields a drawer holding only the student name.
	 */
	public int UserType = 0;
	public Student stu = new Student();
	public String studentName = "Guest";
	private List<Student> lstStudent = new ArrayList<Student>();

	/**
	 * Set by CheckVersion on a background thread; the update dialog appears when it equals 1.
	 */
	private int newVersionAvailable = 0;
	public String logId ="";
	public String conversationId = "";
	/**
	 * Push key of this device's current presence entry under connections; it is replaced on each
	 * reconnect and removed by logOutFireBase.
	 */
	public String firebaseKeyOnline = "";
	/**
	 * Kept so onDestroy can detach exactly the listener added in loadFirebase.
	 */
	private ValueEventListener connectedListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		setContentView(R.layout.activity_main);
		sendingSms = new SendingSms();

		// The drawer title stays the app name, while the screen title in mTitle changes with each
		// displayView.
		mTitle = mDrawerTitle = getResources().getString(R.string.app_name);
		context = getApplicationContext();
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		navDrawerItems = new ArrayList<NavDrawerItem>();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Empty when no login has stored a student list; this decides between building the screen
		// and sending the user to LoginActivity.
		String json = sharedPreferences.getString("STUDENTS", "");
		UserType = sharedPreferences.getInt("USERTYPE", 0);
		// Titles are indexed by drawer position: index 0 belongs to the home screen, whose drawer
		// row shows the student name instead, and the last drawer row (logout) has no title in
		// this list.
		navMenuTitles = new ArrayList<String>();
		if (UserType == 12) {
			navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
			navMenuTitles.add(StringUtil.GetResource("Tin_nhan_den", "Tin nhắn đến", main));
			navMenuTitles.add(StringUtil.GetResource("Diem_mon_hoc", "Điểm môn học", main));
			navMenuTitles.add(StringUtil.GetResource("Diem_danh", "Điểm danh", main));
			navMenuTitles.add(StringUtil.GetResource("Nhan_xet", "Nhận xét", main));
			navMenuTitles.add(StringUtil.GetResource("Thoi_khoa_bieu", "Thời khóa biểu", main));
			navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main));
		} else if (UserType == 3) {
			navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
			navMenuTitles.add(StringUtil.GetResource("Tin_nhan_den", "Tin nhắn đến", main));
			navMenuTitles.add(StringUtil.GetResource("Danh_sach_hoc_sinh", "Danh sách học sinh", main));
			navMenuTitles.add(StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main));
			navMenuTitles.add(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main));
			navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main));
		} else if (UserType == 14) {
			navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
			navMenuTitles.add(StringUtil.GetResource("Danh_sach_lop", "Danh sách lớp", main));
			navMenuTitles.add(StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main));
			navMenuTitles.add(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main));
			navMenuTitles.add(StringUtil.GetResource("Check_in_out", "Check in & check out", main));
		}
		else if (UserType == 9 || UserType == 2) {
			navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
			navMenuTitles.add(StringUtil.GetResource("Danh_sach_lop", "Danh sách lớp", main));
			navMenuTitles.add(StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main));
			navMenuTitles.add(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main));
			navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main));
		}

		// Gson turns the stored JSON array into Student objects, and the loop keeps the first one
		// whose id matches STUDENTID; if none matches, stu stays the default Student created with
		// the field.
		if (!json.equals("")) {
			String defaultStudentId = sharedPreferences.getString("STUDENTID", "");
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<Student>>() {
			}.getType();
			lstStudent = gson.fromJson(json, type);
			for (int i = 0; i < lstStudent.size(); i++) {
				if (lstStudent.get(i).id.equals(defaultStudentId)) {
					stu = lstStudent.get(i);
					break;
				}
			}

			studentName = stu.studentName;
			// msgCount counts the SMS saved locally for this student, so the badge reflects the
			// local database.
			SqlLiteProviders db = new SqlLiteProviders(getApplicationContext());
			List<SMS> lstSms = db.getListSMSbyStudentId(defaultStudentId);
			msgCount = lstSms.size();
			// Presence paths are built from stu.id, so this call must come after the student
			// lookup.
			loadFirebase();
			
			// BindMenuDrawer must run before displayView, which reads navMenuTitles and the drawer
			// list it fills.
			BindMenuDrawer();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			// Swaps the action bar title between the app name while the drawer is open and the
			// current screen title once it closes, and invalidates the menu so
			// onPrepareOptionsMenu runs again.
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null, R.string.app_name, R.string.app_name) {
				public void onDrawerClosed(View view) {
					getSupportActionBar().setTitle(mTitle);
					invalidateOptionsMenu();
				}

				public void onDrawerOpened(View drawerView) {
					getSupportActionBar().setTitle(mDrawerTitle);
					invalidateOptionsMenu();
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			// Only on a fresh start; after recreation the fragment manager restores the last
			// fragment, and replacing it here would reset the user to the home screen.
			if (savedInstanceState == null)
				displayView(0);
			// Paired with the unregister in onDestroy, which runs under the same non-empty
			// STUDENTS condition.
			registerReceiver(gcmBroadCastReceiver, new IntentFilter("brivedor.com.DISPLAY_MESSAGE"));
			// Notification intents carry an action that jumps straight to messages or feedback
			// after the home screen is set.
			if (json != "")
				loadFragmentWhenNotify();

			/*check Version of Application*/
			new CheckVersion().execute();
			/*Get Resource About Language*/
			new GetResourceLanguage().execute();
			
			//register to receive message event
			try {
				// Registration errors are swallowed, so the rest of onCreate still runs.
				registerReceiver(receiver, new IntentFilter("bcNewMessage"));
			} catch (Exception e) {

			}
		} else {
			// With no stored students the screen cannot be built, so the login screen replaces
			// this one and finish removes it from the back stack.
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Presence tracking under users/{id}: each time the client connects, it adds a fresh push key
	 * under connections/{id} and registers server-side onDisconnect actions that stamp
	 * lastOnline/{id} with the server time and delete that key. Example: for student id A, the
	 * entry is users/A/connections/A/<pushKey> with value A.
	 */
	private void loadFirebase(){
		// firebase connection
		final DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
		final DatabaseReference myConnectionsRef = FirebaseDatabase.getInstance().getReference("users").child(stu.id).child("connections").child(stu.id);
		final DatabaseReference lastOnlineRef = FirebaseDatabase.getInstance().getReference("users").child(stu.id).child("lastOnline").child(stu.id);
		
		// Removed in onDestroy, so a finished screen no longer answers reconnects.
		connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				  // .info/connected reports true after each connection or reconnection, so a new
				  // presence key is written every time and firebaseKeyOnline keeps only the
				  // newest.
				  boolean connected = snapshot.getValue(Boolean.class);
                  if (connected) {
                       String key = myConnectionsRef.push().getKey();
                       firebaseKeyOnline = key;
                       myConnectionsRef.child(key).setValue(stu.id);
                      /*
                      When this device disconnects, remove it
                       */
                      lastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
                      myConnectionsRef.child(key).onDisconnect().removeValue(new DatabaseReference.CompletionListener() {
                           @Override
                           public void onComplete(DatabaseError error, DatabaseReference reference) {


                           }
                      });
                  } else {
                       System.out.println("not connected");
                  }
			}

			@Override
			public void onCancelled(DatabaseError error) {
				System.err.println("Listener was cancelled");				
			}
		});
	}

	/**
	 * Builds the drawer rows: row 0 is the student name, then come the role's screens, and for the
	 * four listed roles a logout row comes last, whose position displayView maps to Logout. For
	 * UserType 12 that gives 8 rows, positions 0 to 7.
	 */
	public void BindMenuDrawer() {
		navDrawerItems = new ArrayList<NavDrawerItem>();
		// adding nav drawer items to array
		navDrawerItems.add(new NavDrawerItem(studentName, navMenuIcons.getResourceId(0, -1)));
		if (UserType == 12) {
			// The four-argument form marks the row as having a counter showing msgCount;
			// RefreshMsgCount updates this row at index 1.
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(1), navMenuIcons.getResourceId(1, -1), true, String.valueOf(msgCount)));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(2), navMenuIcons.getResourceId(2, -1)));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(3), navMenuIcons.getResourceId(3, -1)));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(4), navMenuIcons.getResourceId(4, -1)));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(5), navMenuIcons.getResourceId(5, -1)));
			// Icon indexes into nav_drawer_icons are not sequential here: title 6 uses icon 8 and
			// logout uses icon 7.
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(6), navMenuIcons.getResourceId(8, -1)));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Dang_xuat", "Đăng xuất", main), navMenuIcons.getResourceId(7, -1)));
		} else if (UserType == 3) {
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(1), navMenuIcons.getResourceId(1, -1), true, String.valueOf(msgCount)));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(2), navMenuIcons.getResourceId(2, -1)));
			// For this user type the later rows use fixed drawables instead of the typed array.
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(3), R.drawable.ic8_teacher));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(4), R.drawable.ic8_message));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(5), navMenuIcons.getResourceId(8, -1)));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Dang_xuat", "Đăng xuất", main), navMenuIcons.getResourceId(7, -1)));
		}
		else if (UserType == 14) {		
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(1), R.drawable.ic8_classes));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(2), R.drawable.ic8_teacher));		
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(3), R.drawable.ic8_message));
			// The label comes straight from GetResource rather than navMenuTitles.get(4), though
			// both use the key Check_in_out.
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Check_in_out", "Check in & Check out", main), R.drawable.ic8_message));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Dang_xuat", "Đăng xuất", main), navMenuIcons.getResourceId(7, -1)));		
		}
		else if (UserType == 9 || UserType == 2) {		
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(1), R.drawable.ic8_classes));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(2), R.drawable.ic8_review));		
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(3), R.drawable.ic8_message));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles.get(4), navMenuIcons.getResourceId(8, -1)));
			navDrawerItems.add(new NavDrawerItem(StringUtil.GetResource("Dang_xuat", "Đăng xuất", main), navMenuIcons.getResourceId(7, -1)));		
		}
		// Recycle the typed array
		navMenuIcons.recycle();
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		mDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Long-pressing the student row opens the student picker, only for UserType 12;
				// returning true consumes the long press for every row, so no click follows.
				if (position == 0 && UserType == 12) {
					onCreateDialogSingleChoice().show();
				}
				return true;
			}

		});

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(adapter);
	}

	/**
	 * Hides the soft keyboard for whichever view has focus, so switching fragment does not leave
	 * it open; with nothing focused there is nothing to hide.
	 */
	public void hideKeyboard() {
		// Check if no view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	/**
	 * Rebuilds the adapter after changing the badge text on row 1; that row carries a counter only
	 * for UserType 12 and 3.
	 */
	void RefreshMsgCount() {
		navDrawerItems.get(1).setCount(String.valueOf(msgCount));
		adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(adapter);
	}

	/**
	 * Maps the launching intent's action to a drawer position: SHOWMESSAGE opens position 1, and
	 * SHOWFEEDBACK opens 6 for UserType 12, 5 for 3, and 4 otherwise, which is CheckInOutFragment
	 * for 14 and ConversationFragment for 9 and 2.
	 */
	private void loadFragmentWhenNotify() {
		Intent intent = getIntent();
		try {
			String action = intent.getAction();
			if ("SHOWMESSAGE".equals(action)) {
				displayView(1);
			} else if ("SHOWFEEDBACK".equals(action)) {
				if (UserType == 12) {
					displayView(6);
				} else if (UserType == 3) {
					displayView(5);
				} else if (UserType == 14) {
					displayView(4);
				} else 
				    displayView(4);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onDestroy() {
		// Receivers were registered only when STUDENTS was non-empty at creation, so the same
		// check guards unregistering.
		if (!sharedPreferences.getString("STUDENTS", "").equals("")) {
			unregisterReceiver(gcmBroadCastReceiver);
			unregisterReceiver(receiver);
		}
		// Detaching stops this finished screen from writing a new presence key on the next
		// reconnect.
		if (connectedListener != null)
			FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle icon matches the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Wires the action-bar SearchView to the searchable info the SearchManager holds for this
		// activity's component.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem menuItem = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) menuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		MenuItem menuItem = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) menuItem.getActionView();
		// The hint is reapplied each time the menu is prepared, including after each drawer open
		// or close invalidates it.
		EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
		// Set a hint in a text box
		editText.setHint(StringUtil.GetResource("Noi_dung", "Nội dung", main) + "...");
		super.onPrepareOptionsMenu(menu);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Replaces the frame's fragment with the screen for this drawer position, chosen per UserType.
	 * The logout position shows the confirmation dialog and leaves fragment null, as does any
	 * position or UserType without a case; then only an error is logged and the title and drawer
	 * stay as they are. Example: UserType 3, position 4 shows ListSendingLogFragment and sets the
	 * title to navMenuTitles.get(4).
	 */
	public void displayView(int position) {
		hideKeyboard();

		Fragment fragment = null;
		// POS is recorded even when no fragment is created, so after tapping logout and
		// cancelling, POS holds the logout position.
		POS = position;
		if (UserType == 12) {
			switch (position) {
			case 0:
				fragment = new HomeFragment();
				break;
			case 1:
				fragment = new MessageFragment();
				break;
			case 2:
				fragment = new StudentScoresFragment();
				break;
			case 3:
				fragment = new AbsenceFragment();
				break;
			case 4:
				fragment = new TabFragment();
				break;
			case 5:
				fragment = new ScheduleFragment();
				break;
			case 6:
				fragment = new TabCommentFragment();
				break;
			case 7:
				Logout();
				break;
			}
		} else if (UserType == 3) {
			switch (position) {
			case 0:
				fragment = new HomeFragment();
				break;
			case 1:
				fragment = new MessageFragment();
				break;
			case 2:
				fragment = new ListStudentFragment();
				break;
			case 3:
				fragment = new ListStaffFragment();
				break;
			case 4:
				fragment = new ListSendingLogFragment();
				break;
			case 5:
				fragment = new TabCommentFragment();
				break;
			case 6:
				Logout();
				break;
			}
		} else if (UserType == 14) {
				if (position == 0)
					fragment = new HomeFragment();
				else if (position == 1)
					fragment = new LisClassFragment();
				else if (position == 2)
					fragment = new ListStaffFragment();
				else if (position == 3)
					fragment = new ListSendingLogFragment();
				else if (position == 4)
					fragment = new CheckInOutFragment();
				else if (position == 5)
					Logout();
			}
		else if (UserType == 9 || UserType == 2) {
			if (position == 0)
				fragment = new HomeFragment();
			else if (position == 1)
				fragment = new LisClassFragment();
			else if (position == 2)
				fragment = new ListStaffFragment();
			else if (position == 3)
				fragment = new ListSendingLogFragment();
			else if (position == 4)
				fragment = new ConversationFragment();
			else if (position == 5)
				Logout();
		}
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
			// update selected item and title, then close the drawer
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			// Only positions that created a fragment reach here, and for each role those positions
			// fall within navMenuTitles.
			setTitle(navMenuTitles.get(position));
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			// error in creating fragment
			Log.e("MainActivity", "Error in creating fragment");
		}
	}

	
	/**
	 * Ends presence at once instead of waiting for a disconnect: it writes the server time to
	 * lastOnline and removes the key recorded by the latest connection.
	 */
	private void logOutFireBase(){
		final DatabaseReference myConnectionsRef = FirebaseDatabase.getInstance().getReference("users").child(stu.id).child("connections").child(stu.id);
		final DatabaseReference lastOnlineRef = FirebaseDatabase.getInstance().getReference("users").child(stu.id).child("lastOnline").child(stu.id);
  	    lastOnlineRef.setValue(ServerValue.TIMESTAMP);
	    myConnectionsRef.child(firebaseKeyOnline).removeValue();
	}
	
	/**
	 * Asks for confirmation; on accept it ends presence, clears both the default preferences and
	 * LoginActivity's private preferences, and opens LoginActivity. With STUDENTS cleared, a later
	 * launch of MainActivity redirects to login. Cancel dismisses the dialog with no change.
	 */
	void Logout() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(StringUtil.GetResource("Thong_bao", "Thông báo", main))
				.setMessage(StringUtil.GetResource("Ban_co_chac_muon_thoat", "Bạn có chắc muốn thoát", main) + " ?")
				.setPositiveButton(StringUtil.GetResource("Dong_y", "Đồng ý", main), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						logOutFireBase();
						SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
						SharedPreferences.Editor loginEditor = getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
						loginEditor.clear();
						loginEditor.commit();
						prefsEditor.clear();
						prefsEditor.commit();

						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}).setNegativeButton(StringUtil.GetResource("Bo_qua", "Bỏ qua", main), null).show();

	}

	@Override
	public void setTitle(CharSequence title) {
		// Keeps mTitle in step so the drawer-closed callback restores the current screen title.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	/**
	 * Handles the DISPLAY_MESSAGE broadcast: it shows the message extra in a toast and, if
	 * position 1 is the current screen, re-creates that fragment so its content refreshes. A
	 * partial wake lock is held across this work.
	 */
	private final BroadcastReceiver gcmBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			// The static lock is shared by all instances, so creation and acquire are serialized
			// on the class monitor.
			synchronized (LOCK) {
				if (wakeLock == null) {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brivedor:MainActivity");
				}
				wakeLock.acquire();
			}
			Toast.makeText(getApplicationContext(), StringUtil.GetResource("Thong_bao_moi", "Thông báo mới", main) + " : " + newMessage, Toast.LENGTH_LONG).show();
			if (POS == 1) {
				MainActivity.this.displayView(POS);
			}
			wakeLock.release();
		}
	};

	/**
	 * Student picker listing each stored student as the name, a class label and className.
	 * Choosing one ends the current presence entry, saves that student's id and school name, and
	 * empties the cached schedule, absence and review mark data. It then starts a new MainActivity
	 * and finishes this one, so onCreate rebuilds everything for the new STUDENTID.
	 */
	public Dialog onCreateDialogSingleChoice() {
		List<CharSequence> studentNames = new ArrayList<CharSequence>();
		for (int i = 0; i < lstStudent.size(); i++)
			studentNames.add(lstStudent.get(i).studentName + " - " + StringUtil.GetResource("Lop", "Lớp", main) + " " + lstStudent.get(i).className);
		CharSequence[] items = studentNames.toArray(new CharSequence[studentNames.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringUtil.GetResource("Chon_hoc_sinh", "Chọn học sinh", main)).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logOutFireBase();
				SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
				stu = lstStudent.get(which);
				prefsEditor.putString("STUDENTID", stu.id);
				prefsEditor.putString("SCHOOLNAME", stu.schoolName);
				prefsEditor.putString("SCHEDULE_DATA", "");
				prefsEditor.putString("ABSENCE_DATA", "");
				prefsEditor.putString("REVIEWMARK_DATA", "");
				prefsEditor.commit();
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();

			}
		});
		return builder.create();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Downloads the resource strings for CURRENT_LANGUAGE (default "en") off the main thread and
	 * stores them as JSON under LANGUAGES; on a JSONException the previously stored value stays.
	 */
	private class GetResourceLanguage extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				final ArrayList<ResourceLanguage> result = StringUtil.toLanguageResult(WebService.getResourceByLanguage(sharedPreferences.getString("CURRENT_LANGUAGE", "en")));
				SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
				Gson gson = new Gson();
				String json = gson.toJson(result);
				prefsEditor.putString("LANGUAGES", json);
				prefsEditor.commit();
			} catch (JSONException e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// Started after CheckVersion on the default serial executor, so newVersionAvailable is
			// already set when this runs.
			if (newVersionAvailable == 1) {
				onCreateDialogUpdate();
			}
		}
	}
	
	/**
	 * Sends the installed versionCode to WebService.checkCurrentVersion on a background thread and
	 * stores the answer in newVersionAvailable, which onPostExecute reads on the main thread.
	 */
	private class CheckVersion extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The installed versionCode; if the package lookup fails, newVersionAvailable stays 0
				// and no dialog is shown.
				int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				newVersionAvailable = WebService.checkCurrentVersion(versionCode);
			} catch (PackageManager.NameNotFoundException e) {			
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			if (newVersionAvailable == 1) {
				onCreateDialogUpdate();
			}
		}
	}
	
	/**
	 * Shows an update notice whose message is HTML holding a download link. The movement method is
	 * set after show because the message TextView exists only once the dialog is shown; without it
	 * the link would not respond to taps.
	 */
	public void onCreateDialogUpdate() {
		AlertDialog alert = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher).setMessage(
				Html.fromHtml(
					StringUtil.GetResource("Ứng_dung_da_cap_nhat_phien_ban_moi_Nhan_vao_duong_link_ben_duoi_de_tai_ve", "Ứng dụng đã cập nhật phiên bản mới. Nhấn vào đường link bên dưới để tải về", main) + " "
					+ "<a href=\"https://play.google.com/store/apps/details?id=brivedor.com.sschool\">"
					+ "https://play.google.com/store/apps/details?id=brivedor.com.sschool" + "</a>."
				)
		).create();
		alert.show();
		((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());		
	}
}
