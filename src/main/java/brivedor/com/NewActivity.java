/*
 * Main screen after login, which shows one content fragment at a time inside frame_container.
 * onCreate reads the user type and a stored JSON list of students from default preferences, then
 * builds a per-type title list, shows position 0 and sets up the drawer. Taps on drawer items are
 * turned into a position by setupDrawerContent and passed to displayView, which picks the fragment
 * and its title by UserType. Two broadcast receivers show toasts, and one of them refreshes the
 * message view. Logging out and switching students both update Firebase presence nodes before
 * leaving for another activity.
 */
package brivedor.com;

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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import brivedor.com.adapter.NavDrawerListAdapter;
import brivedor.com.manager.SqlLiteProviders;
import brivedor.com.model.NavDrawerItem;
import brivedor.com.model.SMS;
import brivedor.com.model.SendingSms;
import brivedor.com.model.Student;
import brivedor.com.sschool.AbsenceFragment;
import brivedor.com.sschool.ConversationFragment;
import brivedor.com.sschool.HomeFragment;
import brivedor.com.sschool.LisClassFragment;
import brivedor.com.sschool.ListSendingLogFragment;
import brivedor.com.sschool.ListStaffFragment;
import brivedor.com.sschool.ListStudentFragment;
import brivedor.com.sschool.LoginActivity;
import brivedor.com.sschool.MainActivity;
import brivedor.com.sschool.MessageFragment;
import brivedor.com.sschool.R;
import brivedor.com.sschool.ScheduleFragment;
import brivedor.com.sschool.TabCommentFragment;
import brivedor.com.sschool.TabFragment;
import brivedor.com.sschool.StudentScoresFragment;
import brivedor.com.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewActivity extends AppCompatActivity {

    //region Variable
    private Toolbar toolbar;
    /**
     * Stays null until initNavigationDrawer runs at the end of onCreate, so code that runs earlier
     * must null-check it.
     */
    private DrawerLayout drawerLayout;
    /**
     * Shared by the drawer listener, onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected, so it must be created before any of these run.
     */
    public ActionBarDrawerToggle actionBarDrawerToggle;
    private ActionBarDrawerToggle mDrawerToggle;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so every instance of this activity shares one wake lock, created lazily under LOCK
     * by the push receiver.
     */
    private static PowerManager.WakeLock wakeLock;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * The class object is the monitor guarding creation and acquisition of the static wakeLock.
     */
    private static final Object LOCK = NewActivity.class;
    private NewActivity main;
    private NavDrawerListAdapter adapter;
    /**
     * Last position passed to displayView; the push receiver reads it to decide whether to rebuild
     * the current screen.
     */
    private int POS;
    public SendingSms sendingSms;
    /**
     * UserType comes from the USERTYPE preference, default 0. Only 12, 3, 14, 9 and 2 get titles,
     * a drawer menu and fragments; any other value leaves the title list empty and displayView
     * never creates a fragment.
     */
    public int TaskTabFilterId, UserType, toUserTypeConversation = 0;
    public int msgCount = 0;
    /**
     * Filled from the STUDENTS preference JSON; its order is also the item order of the student
     * chooser dialog.
     */
    private List<Student> lstStudent = new ArrayList<Student>();
    public String studentName = "Guest", class_detail_type, title;
    private int newVersionAvailable = 0;
    /**
     * Default instance until a stored student matches STUDENTID. logOutFireBase uses its id.
     */
    public Student stu = new Student();
    public Context context;
    NavigationView navigationView;
    private TypedArray navMenuIcons;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Indexed by drawer position, so the entry at index n is the title shown when displayView(n)
     * creates a fragment.
     */
    private ArrayList<String> navMenuTitles;
    public String firebaseKeyOnline = "";
    public String logId = "";
    public String conversationId = "";
    //endregion
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new); // main layout
        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        main = this;
        sendingSms = new SendingSms();
        // Both titles start as the app name resource.
        mTitle = mDrawerTitle = getResources().getString(R.string.app_name);
        // Application context, used later by the background version check so that it holds no
        // reference to the activity.
        context = getApplicationContext();

        // load slide menu items
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        navDrawerItems = new ArrayList<NavDrawerItem>();

        //UserType
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // JSON array of students, stored elsewhere; an empty value sends the user to LoginActivity
        // below.
        String student = sharedPreferences.getString("STUDENTS", "");
        UserType = sharedPreferences.getInt("USERTYPE", 0);

        navMenuTitles = new ArrayList<String>();
        // The order of titles in each branch must match the case numbers in displayView for the
        // same type. Example: type 3 index 6 is the sending-log title, and displayView(6) creates
        // ListSendingLogFragment.
        if (UserType == 12) {
            navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
            navMenuTitles.add(StringUtil.GetResource("Tin_nhan_den", "Tin nhắn đến", main));
            navMenuTitles.add(StringUtil.GetResource("Thong_bao", "Thông báo", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_mon_hoc", "Điểm môn học", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_danh", "Điểm danh", main));
            navMenuTitles.add(StringUtil.GetResource("Nhan_xet", "Nhận xét", main));
            navMenuTitles.add(StringUtil.GetResource("Thoi_khoa_bieu", "Thời khóa biểu", main));
            navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main));
        } else if(UserType == 3) {
            navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
            navMenuTitles.add(StringUtil.GetResource("Tin_nhan_den", "Tin nhắn đến", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_hoc_sinh", "Danh sách học sinh", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main));
            navMenuTitles.add(StringUtil.GetResource("Nhan_xet", "Nhận xét", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_danh", "Điểm danh", main));
            navMenuTitles.add(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main));
            navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main));
        } else if (UserType == 14) {
            navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_lop", "Danh sách lớp", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main));
            navMenuTitles.add(StringUtil.GetResource("Nhan_xet", "Nhận xét", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_danh", "Điểm danh", main));
            navMenuTitles.add(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main));
            navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main));
        } else if (UserType == 9 || UserType == 2) {
            navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_lop", "Danh sách lớp", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main));
            navMenuTitles.add(StringUtil.GetResource("Nhan_xet", "Nhận xét", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_danh", "Điểm danh", main));
            navMenuTitles.add(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main));
            navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main));
        }

        if (UserType != 12) {
            Calendar.getInstance().get(Calendar.YEAR);
        }

        //get student's name
        if (!student.equals("")) {
            String studentId = sharedPreferences.getString("STUDENTID", "");
            Type type = new TypeToken<ArrayList<Student>>() {
            }.getType();
            // Gson needs the TypeToken to keep the generic element type, so the JSON is read back
            // as Student objects.
            lstStudent = new Gson().fromJson(student, type);
            // The first student whose id equals STUDENTID wins. With no match, stu keeps its
            // default instance and studentName takes that instance's name.
            for(int i = 0; i < lstStudent.size(); i++) {
                if (lstStudent.get(i).id.equals(studentId)) {
                    stu = lstStudent.get(i);
                    break;
                }
            }
            studentName = stu.studentName;
            SqlLiteProviders sqlLiteProviders = new SqlLiteProviders(getApplicationContext());
            // The initial message count is the number of SQLite rows stored for the selected
            // student; RefreshMsgCount later shows it.
            List<SMS> lstSmsSqlLite = sqlLiteProviders.getListSMSbyStudentId(studentId);
            msgCount = lstSmsSqlLite.size();
        } else {
            // finish() does not return from onCreate, so the rest of the setup below still runs
            // before the activity closes.
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // On recreation the FragmentManager restores the previous fragment itself, so the home
        // fragment is replaced in only on first creation.
        if (savedInstanceState == null) {
            // on first time display view for first nav item
            displayView(0);
        }

        // Register a receiver for incoming push messages
        registerReceiver(gcmBroadCastReceiver, new IntentFilter(
                "brivedor.com.DISPLAY_MESSAGE"));

        if (student != "") {
            // Runs after displayView(0), so a launch action such as SHOWMESSAGE replaces the home
            // fragment that was just committed. The push-message receiver registered just above
            // stays registered until onDestroy.
            loadFragmentWhenNotify();
        }

        // onPostExecute shows the update dialog only when newVersionAvailable is 1.
        new CheckVersion().execute();
        try {
            // Registered inside a try, but onDestroy unregisters it together with the push
            // receiver.
            registerReceiver(receiver, new IntentFilter("bcNewMessage"));
        } catch (Exception e) {

        }

        // Called last, which is why displayView(0) above ran while drawerLayout was still null.
        initNavigationDrawer();
    }

    /**
     * Uses the focused view's window token; with no focused view there is no keyboard to hide and
     * nothing is done.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Maps intent actions to drawer positions. SHOWMESSAGE goes to 1. SHOWFEEDBACK goes to 7 for
     * user types 12 and 3, and 6 for any other type.
     */
    private void loadFragmentWhenNotify() {
        // Example: an intent with action SHOWFEEDBACK for type 14 resolves to displayView(6),
        // which creates ConversationFragment.
        Intent intent = getIntent();
        try {
            String action = intent.getAction();
            if ("SHOWMESSAGE".equals(action)) {
                displayView(1);
            } else if ("SHOWFEEDBACK".equals(action)) {
                if (UserType == 12)
                    displayView(7);
                else if (UserType == 3)
                    displayView(7);
                else
                    displayView(6);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Slide menu item click listener
     */
    public void displayView(int position) {
        // Hides the keyboard before the fragment is replaced, so it does not stay open over the
        // new screen.
        hideKeyboard();
        // Stored before the fragment is chosen, so POS changes even when the position yields no
        // fragment.
        POS = position;
        // update the main content by replacing fragments
        Fragment fragment = null;

        // The null check covers the first displayView call from onCreate, made before
        // initNavigationDrawer assigns drawerLayout.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawers();

        // Positions without a fragment case, including the logout case, leave fragment null and
        // end in the log branch below.
        if (UserType == 12) {
            switch (position) {
                case 0: //home
                    fragment = new HomeFragment();
                    break;
                case 1: //message
                    fragment = new MessageFragment();
                    break;
                case 2: //notice
                    break;
                case 3: //mark
                    fragment = new StudentScoresFragment();
                    break;
                case 4: //absence
                    fragment = new AbsenceFragment();
                    break;
                case 5: //task
                    fragment = new TabFragment();
                    break;
                case 6: //schedule
                    fragment = new ScheduleFragment();
                    break;
                case 7: //comment
                    fragment = new TabCommentFragment();
                    break;
                // Only opens the confirmation dialog; leaving the screen happens in its positive
                // button.
                case 8://logout
                    Logout();
                    break;
                default:
                    break;
            }
        } else if (UserType == 3) {
            // Positions 4 and 5 have no case here, so for type 3 they end in the log branch like
            // any unmatched position.
            switch (position) {
                case 0: //home
                    fragment = new HomeFragment();
                    break;
                case 1: //message
                    fragment = new MessageFragment();
                    break;
                case 2: //Danh sach hoc sinh
                    fragment = new ListStudentFragment();
                    break;
                case 3: //Danh sach nhan su
                    fragment = new ListStaffFragment();
                    break;
                case 6: //Lich su gui tin
                    fragment = new ListSendingLogFragment();
                    break;
                case 7: //Y kien phan hoi
                    fragment = new TabCommentFragment();
                    break;
                case 8://logout
                    Logout();
                    break;
                default:
                    break;
            }
        } else if (UserType == 14) {
            // Types 14, 9 and 2 use seven titles, so logout sits at 7 here, one lower than for
            // types 12 and 3.
            switch (position) {
                case 0: //home
                    fragment = new HomeFragment();
                    break;
                case 1: //Danh sach lop
                    fragment = new LisClassFragment();
                    break;
                case 2: //Danh sach nhan su
                    fragment = new ListStaffFragment();
                    break;
                case 5: //Lich su gui tin
                    fragment = new ListSendingLogFragment();
                    break;
                case 6: //Y kien phan hoi
                    fragment = new ConversationFragment();
                    break;
                case 7://logout
                    Logout();
                    break;
                default:
                    break;
            }
        } else if (UserType == 9 || UserType == 2) {
            switch (position) {
                case 0: //home
                    fragment = new HomeFragment();
                    break;
                case 1: //Danh sach lop
                    fragment = new LisClassFragment();
                    break;
                case 2: //Danh sach nhan su
                    fragment = new ListStaffFragment();
                    break;
                case 5: //Lich su gui tin
                    fragment = new ListSendingLogFragment();
                    break;
                case 6: //Y kien phan hoi
                    fragment = new ConversationFragment();
                    break;
                case 7://logout
                    Logout();
                    break;
                default:
                    break;
            }
        }

        // Every case that creates a fragment uses a position below the size of that type's title
        // list. A new case needs a title at the same index, or get throws
        // IndexOutOfBoundsException.
        if (fragment != null) {
            setTitle(navMenuTitles.get(position));
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes whatever fragment is in frame_container. commit schedules the
            // transaction rather than running it at once.
            fragmentTransaction.replace(R.id.frame_container, fragment).commit();
        } else {
            // error in creating fragment
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    public void initNavigationDrawer() {
        navigationView = findViewById(R.id.navigation_view);
        // Clearing first keeps menu items from piling up if this method runs again. A type with no
        // branch is left with an empty menu.
        navigationView.getMenu().clear();
        if (this.UserType == 3)
            navigationView.inflateMenu(R.menu.menu_navigation_teacher);
        else if (this.UserType == 14 || this.UserType == 2 || this.UserType == 9)
            navigationView.inflateMenu(R.menu.menu_navigation_editor);
        else if (this.UserType == 12)
            navigationView.inflateMenu(R.menu.menu_navigation_student);
        // Must be attached after the menu is inflated so that item clicks reach displayView.
        setupDrawerContent(this.navigationView);

        TextView name = findViewById(R.id.tv_email);
        // Shows the selected student's name, or Guest when no student list was stored.
        name.setText(this.studentName);

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only type 12 can open the student chooser; for other types the tap does nothing.
                if (UserType == 12) {
                    Dialog dialog = onCreateDialogSingleChoice();
                    dialog.show();
                }
            }
        });
        drawerLayout = findViewById(R.id.drawer);
        StringUtil.GetResource("Truot_de_mo","Slide to lock",main);
        StringUtil.GetResource("Truot_de_dong","Slide to lock",main);

        // Ties the drawer to the toolbar's home button; both description strings are the app name.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);

        // Lets the toggle follow drawer slides so its indicator state stays current.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

        // Posted so syncState runs again after the drawer has been laid out and its open state is
        // known.
        drawerLayout.post(new Runnable() {
            @Override
            public void run () {
                actionBarDrawerToggle.syncState();
            }
        });
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        int id = menuItem.getItemId();
                        // Starts at 0, so a menu id with no case for the current type opens the
                        // home position.
                        int position = 0;
                        // Example for type 3: R.id.sending_log gives 6, and displayView(6) shows
                        // ListSendingLogFragment. These numbers must stay in step with
                        // displayView's type 3 switch.
                        if (UserType == 3) {
                            switch (id) {
                                case R.id.message:
                                    position = 1;
                                    break;
                                case R.id.students:
                                    position = 2;
                                    break;
                                case R.id.staffs:
                                    position = 3;
                                    break;
                                case R.id.reviews:
                                    position = 4;
                                    break;
                                case R.id.absence:
                                    position = 5;
                                    break;
                                case R.id.sending_log:
                                    position = 6;
                                    break;
                                case R.id.feedback:
                                    position = 7;
                                    break;
                                case R.id.logout:
                                    position = 8;
                                    break;
                                default:
                                    break;
                            }
                        } else if (UserType == 14 || UserType == 2 || UserType == 9) {
                            switch (id) {
                                case R.id.classes:
                                    position = 1;
                                    break;
                                case R.id.staffs:
                                    position = 2;
                                    break;
                                case R.id.reviews:
                                    position = 3;
                                    break;
                                case R.id.absence:
                                    position = 4;
                                    break;
                                case R.id.sending_log:
                                    position = 5;
                                    break;
                                case R.id.feedback:
                                    position = 6;
                                    break;
                                case R.id.logout:
                                    position = 7;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A separate if rather than else-if; it is only entered for type 12, so it
                        // never overrides the branches above.
                        if (UserType == 12) {
                            switch (id) {
                                case R.id.home:
                                    position = 0;
                                    break;
                                case R.id.message:
                                    position = 1;
                                    break;
                                case R.id.notice:
                                    position = 2;
                                    break;
                                case R.id.mark:
                                    position = 3;
                                    break;
                                case R.id.absence:
                                    position = 4;
                                    break;
                                case R.id.reviews:
                                    position = 5;
                                    break;
                                case R.id.schedule:
                                    position = 6;
                                    break;
                                case R.id.feedback:
                                    position = 7;
                                    break;
                                case R.id.logout:
                                    position = 8;
                                    break;
                            }
                        }

                        // Returning true marks the item as handled, so the NavigationView shows it
                        // as selected.
                        displayView(position);
                        return true;
                    }
                });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and state restore, so the toggle indicator matches whether the
        // drawer was restored open.
        actionBarDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // onPostCreate runs after initNavigationDrawer, so this drawable replaces the ic_drawer
        // indicator set there.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.list_item_bg_normal);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding lets the toggle update its drawable on rotation, because the activity is not
        // recreated when it handles the change itself.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home-button click first and opens or closes the drawer; other items
        // fall through.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Binds the action-bar SearchView to this activity's searchable configuration, so
        // submitted queries go through the system search framework.
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) menu.findItem(R.id.menu_search)
                        .getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu is shown, after onCreateOptionsMenu has inflated menu_search.
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView)searchMenuItem.getActionView();

        // Get reference to the SearchView's underlying EditText
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHint(R.string.search_hint);

        super.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Toast for the bcNewMessage broadcast, showing its message extra.
            String message = intent.getStringExtra("message");
            Toast.makeText(getApplicationContext(),
                    message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Receiving push messages
     * */
    private final BroadcastReceiver gcmBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the message extra from the broadcast registered for the DISPLAY_MESSAGE
            // action.
            String newMessage = intent.getExtras().getString("message");
            // Synchronizing on the class object keeps two instances from each creating the shared
            // static wake lock.
            synchronized(LOCK) {
                if(wakeLock == null){
                    // Get a new WakeLock from the PowerManager
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brivedor:push");
                }
                // Acquired with no timeout, so it stays held until the release below.
                wakeLock.acquire();
            }
            // Showing received message
            Toast.makeText(getApplicationContext(),StringUtil.GetResource("Thong_bao_moi","Thông báo mới",main)+" : " + newMessage, Toast.LENGTH_LONG).show();

            // When position 1 is showing (the message list for types 12 and 3), it is rebuilt so
            // that it reloads with the new message.
            if (POS == 1) displayView(POS);
            // Released after the toast and the fragment refresh, so the partial wake lock covers
            // both.
            wakeLock.release();
        }
    };

    private void logOutFireBase() {
        // Both paths repeat the student id: users/<id>/connections/<id> and
        // users/<id>/lastOnline/<id>.
        DatabaseReference onlineRef = FirebaseDatabase.getInstance().getReference("users").child(stu.id).child("connections").child(stu.id);
        DatabaseReference lastOnline = FirebaseDatabase.getInstance().getReference("users").child(stu.id).child("lastOnline").child(stu.id);
        // ServerValue.TIMESTAMP is filled in by the Firebase server, so the stored time does not
        // depend on the device clock.
        lastOnline.setValue(ServerValue.TIMESTAMP);
        // Removes only the child named by firebaseKeyOnline under the connections node, leaving
        // other children in place.
        onlineRef.child(firebaseKeyOnline).removeValue();
    }

    void Logout() {
        // The negative button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(StringUtil.GetResource("Thong_bao","Thông báo", main))
                .setMessage(StringUtil.GetResource("Ban_co_chac_muon_thoat","Bạn có chắc muốn thoát", main) + " ?")
                .setPositiveButton(StringUtil.GetResource("Dong_y","Đồng ý", main), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the in-memory stu, so it does not depend on the preferences cleared
                        // just after.
                        logOutFireBase();
                        //xoa node STUDENTS
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit();
                        // A second preferences file, named after LoginActivity's simple class
                        // name, is cleared as well as the default one.
                        SharedPreferences.Editor editor1 = getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
                        editor1.clear();
                        editor1.commit();
                        editor.clear();
                        editor.commit();

                        // Starts login and then closes this screen, so Back does not return here.
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                })
                .setNegativeButton(StringUtil.GetResource("Bo_qua","Bỏ qua", main), null).show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the two registerReceiver calls in onCreate; both must run before onDestroy.
        unregisterReceiver(gcmBroadCastReceiver);
        unregisterReceiver(receiver);
        // Recycles the array obtained in onCreate.
        navMenuIcons.recycle();
        super.onDestroy();
    }

    public void RefreshMsgCount() {
        // Relabels the second drawer item with the title plus the count, e.g. the title followed
        // by " (5)" when msgCount is 5; only types 3 and 9 get this.
        String MessageList = StringUtil.GetResource("Tin_nhan_den","Tin nhắn đến", main);
        if (UserType == 3 || UserType == 9) {
            navigationView.getMenu().getItem(1).setTitle(MessageList + " (" + String.valueOf(msgCount) + ")");
        }
    }

    public Dialog onCreateDialogSingleChoice() {
        //Initialize the Alert Dialog
        List<CharSequence> arrayList = new ArrayList();
        // Each entry is the student name, a dash, the looked-up class label and the class name, in
        // lstStudent order, so the tapped index maps back to the same student.
        for(int i = 0; i < lstStudent.size(); i++) {
            arrayList.add(lstStudent.get(i).studentName + " - " + StringUtil.GetResource("Lop","Lớp", main) + " " + lstStudent.get(i).className);
        }
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringUtil.GetResource("Chon_hoc_sinh","Chọn học sinh", main))
                .setItems(cs, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Must run before stu is reassigned, because it clears presence using the
                        // current student's id.
                        logOutFireBase();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        stu = lstStudent.get(which);
                        editor.putString("STUDENTID", stu.id);
                        editor.putString("SCHOOLNAME", stu.schoolName);
                        // The three cached data entries are reset to empty strings together with
                        // the new STUDENTID and SCHOOLNAME.
                        editor.putString("SCHEDULE_DATA","");
                        editor.putString("ABSENCE_DATA","");
                        editor.putString("REVIEWMARK_DATA","");
                        editor.commit();

                        // Applies the choice by starting MainActivity and finishing this activity,
                        // rather than rebuilding this screen in place.
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        return builder.create();
    }


    public void onCreateDialogUpdate() {
        // Html.fromHtml turns the anchor in the message into a clickable span next to the
        // looked-up text.
        AlertDialog dialogUpdate = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(Html.fromHtml(StringUtil.GetResource("Ứng_dung_da_cap_nhat_phien_ban_moi_Nhan_vao_duong_link_ben_duoi_de_tai_ve","Ứng dụng đã cập nhật phiên bản mới. Nhấn vào đường link bên dưới để tải về", main) +" <a href=\"https://play.google.com/store/apps/details?id=brivedor.com.sschool\">https://play.google.com/store/apps/details?id=brivedor.com.sschool</a>." ))
                .create();
        // The dialog's message view exists only after show(), so the movement method below must
        // come after it; without that method the link does not react to taps.
        dialogUpdate.show();

        // Clickable dialog
        ((TextView)dialogUpdate.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Background check that reads the installed version code, then decides on the UI thread
     * whether to show the update dialog.
     */
    private class CheckVersion extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... strings) {
            int versionCode = 0;
            try {
                // Reads this package's version code into a local; when the package is not found
                // the exception is swallowed and the value stays 0.
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so it may show a dialog directly.
            if (newVersionAvailable == 1) {
                onCreateDialogUpdate();
            }
        }

    }
}
