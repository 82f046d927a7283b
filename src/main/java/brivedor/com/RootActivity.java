/*
 * Runs the main screen after login. It reads the saved student list and user type from the default
 * shared preferences and builds a menu title list for that user type. It then swaps content
 * fragments into frame_container through displayView, whose numeric positions are shared by the
 * title list, the drawer menu mapping, notification routing and Back handling. Header actions
 * switch the student, change the language or replace the avatar; each one rewrites preferences and
 * then either restarts the activity or uploads in a background task. Logout asks for confirmation,
 * tells the web service and the realtime database, clears two preference files and returns to
 * LoginActivity.
 */
package brivedor.com;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import brivedor.com.adapter.NavDrawerListAdapter;
import brivedor.com.manager.SqlLiteProviders;
import brivedor.com.model.NavDrawerItem;
import brivedor.com.model.ResourceLanguage;
import brivedor.com.model.SendingSms;
import brivedor.com.model.Student;
import brivedor.com.sschool.ApprovingRequestPermissionFragment;
import brivedor.com.sschool.BusTrackingTabFragment;
import brivedor.com.sschool.ConversationFragment;
import brivedor.com.sschool.DashboardFragment;
import brivedor.com.sschool.FCMHandler;
import brivedor.com.sschool.HomeFragment;
import brivedor.com.sschool.LisClassFragment;
import brivedor.com.sschool.ListSendingLogFragment;
import brivedor.com.sschool.ListStaffFragment;
import brivedor.com.sschool.ListStudentFragment;
import brivedor.com.sschool.LoginActivity;
import brivedor.com.sschool.PollingMngtFragment;
import brivedor.com.sschool.R;
import brivedor.com.sschool.StudentRequestPermissionFragment;
import brivedor.com.sschool.StudentScheduleWebViewFragment;
import brivedor.com.sschool.StudentScoresFragment;
import brivedor.com.sschool.TabAnnouncementFragment;
import brivedor.com.sschool.TabCommentFragment;
import brivedor.com.sschool.TabFragment;
import brivedor.com.sschool.TabStudentAbsenceFragment;
import brivedor.com.sschool.TeacherAbsenceTabFragment;
import brivedor.com.sschool.TeacherReviewTabFragment;
import brivedor.com.sschool.UserPollingFragment;
import brivedor.com.util.StringUtil;
import brivedor.com.util.Utility;
import brivedor.com.util.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class RootActivity extends AppCompatActivity
{
    /**
     * Request codes for startActivityForResult. onActivityResult tells the camera and gallery
     * results apart by these values, so the two must stay different.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int SELECT_FILE = 1;

    public static String conversationId = "";

    /**
     * Lock object for the static wakeLock field, which the notification broadcast receiver touches
     * inside a synchronized block.
     */
    private static final Object LOCK = NewActivity.class;
    private static PowerManager.WakeLock wakeLock;

    private Toolbar toolbar;
    public ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private NavDrawerListAdapter adapter;
    /**
     * Holds this instance so that anonymous listeners and helper calls such as
     * StringUtil.GetResource can pass the activity as context.
     */
    private RootActivity main;

    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private ArrayList<String> navMenuTitles;
    private TypedArray navMenuIcons;
    public Context context;
    /**
     * Number of SMS rows stored in SQLite for the selected student id. onCreate fills it, and
     * RefreshMsgCount appends it to the message menu title.
     */
    public int msgCount = 0;
    /**
     * Read from the USERTYPE preference, defaulting to 0. It chooses the title list, the fragment
     * table in displayView, the drawer menu resource and the notification routing. Only 12, 3, 14,
     * 9 and 2 have branches, so any other value gets just the logout title and no screens.
     */
    public int UserType = 0;
    /**
     * Starts as an empty Student and is replaced only when a saved student's id matches STUDENTID.
     * If nothing matches, the name, school and avatar shown come from this blank object.
     */
    public Student stu = new Student();
    public String studentName = "Guest";
    private SharedPreferences sharedPreferences;
    private List<Student> lstStudent = new ArrayList<Student>();
    /**
     * Written by CheckVersion on its background thread and read in its onPostExecute, where only
     * the value 1 opens the update dialog.
     */
    private int newVersionAvailable = 0;
    public String logId = "";
    /**
     * Child key under this student's connections node that logOutFireBase removes.
     */
    public String firebaseKeyOnline = "";

    NavigationView navigationView;
    public SendingSms sendingSms;
    /**
     * Tab index set by displayView just before it creates a TabAnnouncementFragment: 0 for the
     * message entry and 1 for the announcement entry, including position 99.
     */
    public int annoucementActiveTab = 0;
    /**
     * Public static so it can be read without an instance. It is true from onCreate, onStart or
     * onResume until onStop, so it tracks visibility rather than whether the activity still
     * exists.
     */
    public static boolean isAlive;
    private ImageView imgAvatar;
    public boolean checkDashboardFragment = false;
    /**
     * Receives the messageId extra (or the intent type) from the launching intent, but only when
     * that value is non-null and non-empty.
     */
    public String notificationId = "";

    /**
     * Sets isAlive again on each return to the foreground, because onStop clears it without the
     * activity being destroyed.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        isAlive = true;

    }
    @Override
    public void onResume()
    {
        super.onResume();
        isAlive = true;
    }
    @Override
    public void onStop()
    {
        super.onStop();
        isAlive = false;
    }

    /**
     * Decides between the main screen and login. If STUDENTS has been saved, it restores the
     * selected student, shows the first screen, applies notification routing, starts the version
     * check and builds the drawer. Otherwise it hands off to LoginActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the flag is already true while any fragment restored during
        // super.onCreate runs.
        isAlive = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        main = this;
        sendingSms = new SendingSms();
        mTitle = mDrawerTitle = getResources().getString(R.string.app_name);
        context = getApplicationContext();
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        navDrawerItems = new ArrayList<NavDrawerItem>();
        // The default preferences hold the login state used below (STUDENTS, USERTYPE, STUDENTID,
        // AVATAR, CURRENT_LANGUAGE). Logout and the student switch also edit this same file.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty string here is the signal that no one is logged in. The else branch at the end
        // of onCreate then opens LoginActivity.
        String studentData = sharedPreferences.getString("STUDENTS", "");
        UserType = sharedPreferences.getInt("USERTYPE", 0);
        navMenuTitles = new ArrayList<String>();
        // The order of each list defines the positions used by displayView and the drawer
        // listener. Logout is appended after every list, so its index equals the list length. For
        // example, type 12 adds 10 titles (indices 0 to 9), which puts logout at 10 and matches
        // case 10 in displayView. Type 3 has 11 titles, so logout is at 11.
        if(UserType == 12)
        {
            navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Home", main));
            navMenuTitles.add(StringUtil.GetResource("Tin_nhan_den", "Message", main));
            navMenuTitles.add(StringUtil.GetResource("Thong_bao", "Annoucement", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_mon_hoc", "Scores", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_danh", "Attendent", main));
            navMenuTitles.add(StringUtil.GetResource("Nhan_xet", "Review Mark", main));
            navMenuTitles.add(StringUtil.GetResource("Thoi_khoa_bieu", "Schedule", main));
            navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Feedback", main));
            navMenuTitles.add(StringUtil.GetResource("Request_permission", "Request Permission", main));
            navMenuTitles.add(StringUtil.GetResource("Polling", "Polling", main));
        }
        else if(UserType == 3)
        {
            navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
            navMenuTitles.add(StringUtil.GetResource("Tin_nhan_den", "Tin nhắn đến", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_hoc_sinh", "Danh sách học sinh", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main));
            navMenuTitles.add(StringUtil.GetResource("Nhan_xet", "Nhận xét", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_danh", "Điểm danh", main));
            navMenuTitles.add(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main));
            navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main));
            navMenuTitles.add(StringUtil.GetResource("Check_in", "Check in", main));
            navMenuTitles.add(StringUtil.GetResource("Check_out", "Check out", main));
            navMenuTitles.add(StringUtil.GetResource("Polling", "Polling", main));
        }
        else if (UserType == 14)
        {
            navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_lop", "Danh sách lớp", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main));
            navMenuTitles.add(StringUtil.GetResource("Nhan_xet", "Nhận xét", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_danh", "Điểm danh", main));
            navMenuTitles.add(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main));
            navMenuTitles.add(StringUtil.GetResource("Check_in", "Check in", main));
            navMenuTitles.add(StringUtil.GetResource("Check_out", "Check out", main));
        }
        else if (UserType == 9 || UserType == 2)
        {
            navMenuTitles.add(StringUtil.GetResource("Thong_tin_chung", "Thông tin chung", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_lop", "Danh sách lớp", main));
            navMenuTitles.add(StringUtil.GetResource("Danh_sach_nhan_su", "Danh sách nhân sự", main));
            navMenuTitles.add(StringUtil.GetResource("Nhan_xet", "Nhận xét", main));
            navMenuTitles.add(StringUtil.GetResource("Diem_danh", "Điểm danh", main));
            navMenuTitles.add(StringUtil.GetResource("Lich_su_gui_tin", "Lịch sử gửi tin", main));
            navMenuTitles.add(StringUtil.GetResource("Ý_kien_phan_hoi", "Ý kiến phản hồi", main));
            navMenuTitles.add(StringUtil.GetResource("Request_permission", "Request Permission", main));
            navMenuTitles.add(StringUtil.GetResource("Polling", "Polling", main));
        }
        // Appended for every user type, so even an unknown type gets one title at index 0.
        navMenuTitles.add(StringUtil.GetResource("Dang_xuat", "Đăng xuất", main));

        if (UserType != 12)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.get(Calendar.YEAR);
        }


        if (!studentData.equals(""))
        {
            String studentId = sharedPreferences.getString("STUDENTID", "");
            // TypeToken carries the generic ArrayList<Student> type to Gson, which needs it to
            // build Student objects rather than plain maps.
            Type listType = new TypeToken<ArrayList<Student>>(){}.getType();
            lstStudent = new Gson().fromJson(studentData, listType);
            // Linear search for the saved STUDENTID. The loop stops at the first match, so if ids
            // were duplicated the earlier entry would win.
            for (int i = 0; i < lstStudent.size(); i++)
            {
                if (lstStudent.get(i).id.equals(studentId))
                {
                    stu = lstStudent.get(i);
                    break;
                }
            }
            studentName = stu.studentName;
            SqlLiteProviders slp = new SqlLiteProviders(getApplicationContext());

            // The count is the size of the full SMS list that SqlLiteProviders returns for this
            // student id.
            msgCount = slp.getListSMSbyStudentId(studentId).size();

            // enabling action bar app icon and behaving it as toggle button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // savedInstanceState is null only on a fresh start. On recreation the fragment manager
            // restores the previous fragment, and replacing it here would discard that state.
            if (savedInstanceState == null)
            {
                // on first time display view for first nav item
                displayView(0);
            }
            // May replace the fragment just shown with the screen the launching notification asks
            // for. Both transactions are committed, and the later one is the one that stays.
            if(studentData != "")
            {
                loadFragmentWhenNotify();
            }
            // Runs the web-service version check off the main thread. The result arrives after
            // onCreate, and a dialog appears only for a reported value of 1.
            CheckVersion checkVersion = new CheckVersion();
            checkVersion.execute();

            // Runs after displayView has already been called, which is why displayView and
            // displayViewById test drawerLayout for null before closing the drawer.
            initNavigationDrawer();
        }
        else
        {
            // finish() removes this activity so that Back from login cannot return to a screen
            // with no student data.
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
        }
    }

    /**
     * Hides the soft keyboard before a fragment swap. Without a focused view there is no window
     * token to pass, so nothing happens.
     */
    public void hideKeyboard()
    {
        // Only hide when a view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Routes a launch from a notification. The intent action and type are the defaults, and the
     * "type" and "messageId" extras override them. Each routed position is the one for that screen
     * in the current user type's table. If no action and no type extra are present, action is null
     * and toUpperCase throws; the empty catch absorbs this and the screen chosen in onCreate
     * stays.
     */
    private void loadFragmentWhenNotify()
    {
        Intent i= getIntent();
        try
        {
            String action			= i.getAction(); //type
            // This local shadows the notificationId field of the same name. The field is written
            // explicitly through main further down.
            String notificationId	= i.getType(); //messageId

            if(i.getExtras() != null)
            {
                // Iterating the key set means that a missing "type" or "messageId" key leaves the
                // defaults from the intent untouched. Bundle.getString returns null when the
                // stored value is not a String.
                for (String key : i.getExtras().keySet())
                {
                    if(key.equals("type"))
                    {
                        action = i.getExtras().getString(key); //type
                    }
                    if(key.equals("messageId"))
                    {
                        notificationId	= i.getExtras().getString(key); //messageId
                    }

                }
            }
            if(notificationId != null && !notificationId.equals(""))
            {
                main.notificationId = notificationId;
            }

            // "SHOWMESSAGE" is compared without regard to case; the numeric codes below must match
            // exactly.
            if(action.toUpperCase().equals("SHOWMESSAGE"))
            {
                displayView(1); // Tab tin nhan
            }
            else if(action.equals("3"))
            {
                if(UserType == 12)
                {
                    displayView(7); // Tab Comment
                }
                else if(UserType == 3)
                {
                    displayView(7); // comment of students
                }
                else if(UserType == 2 || UserType == 9)
                {
                    displayView(6); // conversation
                }
            }
            else if(action.equals("1"))
            {
                if(UserType == 12)
                {
                    displayView(2); // Tab Announcement
                }
                if(UserType == 3)
                {
                    displayView(99); // Tab Announcement of teacher
                }
            }
            else if(action.equals("6"))
            {
                if(UserType == 2 || UserType == 9)
                {
                    displayView(7); // open request permission fragment for admin
                }
            }
            else if(action.equals("7"))
            {
                if(UserType != 2 && UserType != 9)
                {
                    if(UserType == 3)
                    {
                        displayView(10); // open polling
                    }
                    else if(UserType == 12)
                    {
                        displayView(9); // open polling
                    }
                }
                else
                {
                    displayView(8); // open polling management
                }

            }
        }catch(Exception ex)
        {
        }
    }

    /**
     * Builds the fragment for a position in the current user type's table and commits it as a
     * replacement into frame_container. Positions come from the drawer listener, notification
     * routing, the broadcast receiver and fragments that call back into the activity.
     */
    public void displayView(int position)
    {
        hideKeyboard();

        Fragment fragment = null;
        // POS is recorded before the switch, so positions that create no fragment, such as logout
        // or an out-of-range value, still change it. Back then treats the current screen as not
        // home and returns to position 0.
        POS = position;
        // drawerLayout is null during the first call from onCreate, because initNavigationDrawer
        // has not assigned it yet.
        if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }

        // Each case number must equal the index of the matching title in navMenuTitles, because
        // the title is later read by that same index.
        if(UserType == 12)
        {
            switch (position)
            {
                case 0:
                    fragment = new DashboardFragment();

                    break;
                case 1:
                    fragment = new TabAnnouncementFragment();
                    // Set together with the fragment so that the tab index is in place before the
                    // transaction commits. Both position 1 and position 2 use
                    // TabAnnouncementFragment and differ only in this value.
                    annoucementActiveTab = 0;
                    break;
                case 2:
                    fragment = new TabAnnouncementFragment();
                    annoucementActiveTab = 1;
                    break;
                case 3:
                    fragment = new StudentScoresFragment();
                    break;
                case 4:
                    fragment = new TabStudentAbsenceFragment();
                    break;
                case 5:
                    fragment = new TabFragment();
                    break;
                case 6:
                    fragment = new StudentScheduleWebViewFragment();
                    break;
                case 7:
                    fragment = new TabCommentFragment();
                    break;
                case 8:
                    fragment = new StudentRequestPermissionFragment();
                    break;
                case 9:
                    fragment = new UserPollingFragment();
                    break;
                case 10:
                    // Logout only shows a confirmation dialog. The fragment stays null, so the
                    // current screen remains and the else branch below writes its error log line.
                    Logout();
                    break;
                default:
                    break;
            }
        }
        else if(UserType == 3)
        {
            switch (position)
            {
                case 0:
                    fragment = new HomeFragment();
                    break;
                case 1:
                    fragment = new TabAnnouncementFragment();
                    annoucementActiveTab = 0;
                    break;
                case 2:
                    fragment = new ListStudentFragment();
                    break;
                case 3:
                    fragment = new ListStaffFragment();
                    break;
                case 4:
                    fragment = new TeacherReviewTabFragment();
                    break;
                case 5:
                    fragment = new TeacherAbsenceTabFragment();
                    break;
                case 6:
                    fragment = new ListSendingLogFragment();
                    break;
                case 7:
                    fragment = new TabCommentFragment();
                    break;
                case 8:
                    // Check-in and check-out share BusTrackingTabFragment and differ only in the
                    // "checktype" argument, 1 or 2.
                    fragment = new BusTrackingTabFragment();
                    Bundle checkinBundle = new Bundle();
                    checkinBundle.putInt("checktype", 1); // 1: check in
                    fragment.setArguments(checkinBundle);
                    break;
                case 9:
                    fragment = new BusTrackingTabFragment();
                    Bundle checkoutBundle = new Bundle();
                    checkoutBundle.putInt("checktype", 2); // 2: check out
                    fragment.setArguments(checkoutBundle);
                    break;
                case 10:
                    fragment = new UserPollingFragment();
                    break;
                case 11:
                    Logout();
                    break;
                // Position 99 has no entry in navMenuTitles, so the title code below handles it
                // separately and does not index the list.
                case 99: // tab Announcement of teacher for notify
                    fragment = new TabAnnouncementFragment();
                    annoucementActiveTab = 1;
                    break;
                default:
                    break;
            }
        }
        else if(UserType == 14)
        {
            switch (position)
            {
                case 0:
                    fragment = new HomeFragment();
                    break;
                case 1:
                    fragment = new LisClassFragment();
                    break;
                case 2:
                    fragment = new ListStaffFragment();
                    break;
                case 3:
                    fragment = new TeacherReviewTabFragment();
                    break;
                case 4:
                    fragment = new TeacherAbsenceTabFragment();
                    break;
                case 5:
                    fragment = new ListSendingLogFragment();
                    break;
                case 6:
                    fragment = new BusTrackingTabFragment();
                    Bundle checkinBundle = new Bundle();
                    checkinBundle.putInt("checktype", 1); // 1: check in
                    fragment.setArguments(checkinBundle);
                    break;
                case 7:
                    fragment = new BusTrackingTabFragment();
                    Bundle checkoutBundle = new Bundle();
                    checkoutBundle.putInt("checktype", 2); // 2: check out
                    fragment.setArguments(checkoutBundle);
                    break;
                case 8:
                    Logout();
                    break;
                default:
                    break;
            }
        }
        else if (UserType == 9 || UserType == 2)
        {
            switch (position)
            {
                case 0:
                    fragment = new HomeFragment();
                    break;
                case 1:
                    fragment = new LisClassFragment();
                    break;
                case 2:
                    fragment = new ListStaffFragment();
                    break;
                case 3:
                    fragment = new TeacherReviewTabFragment();
                    break;
                case 4:
                    fragment = new TeacherAbsenceTabFragment();
                    break;
                case 5:
                    fragment = new ListSendingLogFragment();
                    break;
                case 6:
                    fragment = new ConversationFragment();
                    break;
                case 7:
                    fragment = new ApprovingRequestPermissionFragment();
                    break;
                case 8:
                    fragment = new PollingMngtFragment();
                    break;
                case 9:
                    Logout();
                    break;
                default:
                    break;
            }
        }

        if (fragment != null)
        {
            // Without this special case, navMenuTitles.get(99) would throw
            // IndexOutOfBoundsException, since the longest list has 12 entries.
            if(position==99){
                setTitle(StringUtil.GetResource("Thong_bao", "Annoucement", main));
            }
            else{
                setTitle(navMenuTitles.get(position));
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            // The replace is not added to the back stack, so the system Back key reaches
            // onBackPressed instead of popping fragments.
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
        }

        else
        {
            // error in creating fragment
            Log.e("RootActivity", "Error in creating fragment");
        }
    }

    /**
     * String-id variant of displayView, handled only for UserType 3; any other user type or an
     * unknown id logs the error. Each pos must equal the UserType 3 position of the same screen so
     * the title lines up. POS is set as in displayView, so Back goes home; for "message"
     * annoucementActiveTab keeps its previous value.
     */
    public void displayViewById(String id)
    {
        hideKeyboard();

        Fragment fragment = null;
        int pos = 0;
        if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawers();
        }
        if(UserType == 3)
        {
            // Only these ten ids are handled. Any other string leaves fragment null, so the title,
            // POS and screen all stay as they were.
            switch (id) {
                case "message":
                    fragment = new TabAnnouncementFragment();
                    pos = 1;
                    break;

                case "students":
                    fragment = new ListStudentFragment();
                    pos = 2;
                    break;

                case "staffs":
                    fragment = new ListStaffFragment();
                    pos = 3;
                    break;

                case "reviews":
                    fragment = new TeacherReviewTabFragment();
                    pos = 4;
                    break;

                case "absence":
                    fragment = new TeacherAbsenceTabFragment();
                    pos = 5;
                    break;

                case "history":
                    fragment = new ListSendingLogFragment();
                    pos = 6;
                    break;

                case "feedback":
                    fragment = new TabCommentFragment();
                    pos = 7;
                    break;
                // Uses the same checktype arguments as positions 8 and 9 in displayView, so both
                // entry points build the same screen.
                case "checkin":
                    fragment = new BusTrackingTabFragment();
                    Bundle checkinBundle = new Bundle();
                    checkinBundle.putInt("checktype", 1); // 1: check in
                    fragment.setArguments(checkinBundle);
                    pos = 8;
                    break;
                case "checkout":
                    fragment = new BusTrackingTabFragment();
                    Bundle checkoutBundle = new Bundle();
                    checkoutBundle.putInt("checktype", 2); // 2: check out
                    fragment.setArguments(checkoutBundle);
                    pos = 9;
                    break;
                case "polling":
                    fragment = new UserPollingFragment();
                    pos = 10;
                    break;

            }
        }
        if (fragment != null)
        {
            // Unlike displayView, POS changes here only when a fragment was actually built.
            POS = pos;
            setTitle(navMenuTitles.get(pos));

            // replace fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
        }

        else
        {
            // error in creating fragment
            Log.e("RootActivity", "Error in creating fragment");
        }
    }

    /**
     * Fills the drawer for the current user type. It inflates the matching menu resource,
     * overwrites the item titles by index from navMenuTitles and installs a listener that turns
     * menu ids back into displayView positions. It then fills the header and wires the drawer
     * toggle. Every menu resource must list its items in the same order as the title list and
     * contain at least as many items, otherwise titles land on the wrong entries or getItem
     * throws.
     */
    public void initNavigationDrawer()
    {
        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        // Clearing first keeps items from piling up if this method runs more than once.
        navigationView.getMenu().clear(); //clear old inflated items.

        if (UserType == 3)
        {
            navigationView.inflateMenu(R.menu.menu_navigation_teacher);
        }
        else if (UserType == 14)
        {
            navigationView.inflateMenu(R.menu.menu_navigation_editor);
        }
        else if (UserType == 9 || UserType == 2)
        {
            navigationView.inflateMenu(R.menu.menu_navigation_admin);
        }
        else if (UserType == 12)
        {
            navigationView.inflateMenu(R.menu.menu_navigation_student);
        }

        // The title list is the source of truth for the labels, so the text in the menu resources
        // is replaced.
        for (int i = 0; i < navMenuTitles.size(); i++)
        {
            navigationView.getMenu().getItem(i).setTitle(navMenuTitles.get(i));
            MenuItem item = navigationView.getMenu().getItem(i);

            int itemId = navigationView.getMenu().getItem(i).getItemId();

            // A type 3 user whose student record has no classes gets the check-in, check-out,
            // absence and review items hidden. The other items keep their titles and stay visible.
            if (main.stu.lstClass.size() == 0 && main.UserType == 3)
            {
                if (itemId == R.id.checkin)
                {
                    item.setVisible(false);
                }
                if (itemId == R.id.checkout)
                {
                    item.setVisible(false);
                }
                if (itemId == R.id.absence)
                {
                    item.setVisible(false);
                }
                if (itemId == R.id.reviews)
                {
                    item.setVisible(false);
                }
            }
        }

        // Setup item selected listener
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener()
                {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem)
                    {
                        // Handle item selection

                        int position = 0;
                        int menuId = menuItem.getItemId();

                        if (UserType == 3)
                        {
                            switch (menuId)
                            {
                                case R.id.home:
                                    position = 0;
                                    break;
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
                                case R.id.checkin:
                                    position = 8;
                                    break;
                                case R.id.checkout:
                                    position = 9;
                                    break;
                                case R.id.polling:
                                    position = 10;
                                    break;
                                case R.id.logout:
                                    position = 11;
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (UserType == 14)
                        {
                            switch (menuId)
                            {
                                case R.id.home:
                                    position = 0;
                                    break;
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
                                case R.id.checkin:
                                    position = 6;
                                    break;
                                case R.id.checkout:
                                    position = 7;
                                    break;
                                case R.id.logout:
                                    position = 8;
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (UserType == 9 || UserType == 2)
                        {
                            switch (menuId)
                            {
                                case R.id.home:
                                    position = 0;
                                    break;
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
                                case R.id.request_permission:
                                    position = 7;
                                    break;
                                case R.id.polling:
                                    position = 8;
                                    break;
                                case R.id.logout:
                                    position = 9;
                                    break;
                                default:
                                    break;
                            }

                        }
                        // This is a separate if rather than an else-if, but the earlier branches
                        // cannot match type 12, so at most one switch runs.
                        if (UserType == 12)
                        {
                            switch (menuId)
                            {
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
                                case R.id.request_permission:
                                    position = 8;
                                    break;
                                case R.id.polling:
                                    position = 9;
                                    break;
                                case R.id.logout:
                                    position = 10;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Always reports the event as handled, so the menu item shows as selected
                        // even for logout, which changes no screen.
                        displayView(position);
                        return true;
                    }
                });


        // Set the name and email in the nav drawer header from a TextView.
        View headerView = navigationView.getHeaderView(0);

        // The view with id tv_email shows the student name, not an email. Tapping it opens the
        // student chooser, but only for type 12.
        TextView tvName = (TextView) headerView.findViewById(R.id.tv_email);
        tvName.setText(studentName);
        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserType == 12) {
                    Dialog dialog = onCreateDialogSingleChoice();
                    dialog.show();
                }
            }
        });

        Button btSwapUser = (Button) headerView.findViewById(R.id.btnSwapUser);
        btSwapUser.setText(StringUtil.GetResource("Switch_student", "Switch", main));
        // The switch button is shown only when more than one student is saved. Its click still
        // does nothing unless the user type is 12.
        if (main.lstStudent.size() > 1)
        {
            btSwapUser.setVisibility(View.VISIBLE);
        }
        else
        {
            btSwapUser.setVisibility(View.GONE);
        }
        btSwapUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserType == 12) {
                    Dialog dialog = onCreateDialogSingleChoice();
                    dialog.show();
                }
            }
        });

        Button btnChangeLanguage = (Button) headerView.findViewById(R.id.btnChangeLanguage);
        // CURRENT_LANGUAGE defaults to "cam". Any other stored value, such as "en", shows the
        // English icon.
        String currentLanguage = sharedPreferences.getString("CURRENT_LANGUAGE", "cam");
        if (currentLanguage.equals("cam"))
        {
            btnChangeLanguage.setBackgroundResource(R.drawable.ic_cam);
        }
        else
        {
            btnChangeLanguage.setBackgroundResource(R.drawable.ic_eng);
        }

        btnChangeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = onCreateDialogLanguageChoice();
                dialog.show();
            }
        });


        imgAvatar = (ImageView) headerView.findViewById(R.id.imgAvatar);
        imgAvatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (UserType == 12) {
                    Dialog dialog = onCreateDialogAvatar();
                    dialog.show();
                }
            }
        });
        // The AVATAR preference is tried first, and the avatar field of the selected student is
        // the fallback. The literal string "null" counts as absent, just like an empty value.
        String avatar = sharedPreferences.getString("AVATAR", "");
        if (!avatar.equals("") && !avatar.equals("null"))
        {
            new LoadAvatar(imgAvatar).execute(avatar);
        }
        else
        {
            if (main.stu.avatar != null && !main.stu.avatar.equals("") && !main.stu.avatar.equals("null"))
            {
                new LoadAvatar(imgAvatar).execute(main.stu.avatar);
            }
        }

        // Set school name
        TextView tvAdditionInfo = (TextView) headerView.findViewById(R.id.tv_addition_info);
        tvAdditionInfo.setText(main.stu.schoolName);


        // Assigned only here, which is why earlier displayView calls see null.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);


        StringUtil.GetResource("Truot_de_mo", "Slide to lock", main);
        StringUtil.GetResource("Truot_de_dong", "Slide to lock", main);
        // let support app bar display a toggle to open and close the drawer.

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name
        )
        {
            // Resyncing on every open and close keeps the toolbar indicator in step with the
            // drawer state.
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                actionBarDrawerToggle.syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                actionBarDrawerToggle.syncState();
            }
        };


        // add toggle button to activity action bar
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Together with the later post, this syncs once immediately and once after the drawer has
        // been laid out, when its open or closed state is final.
        actionBarDrawerToggle.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

        // post defers syncState until after the current layout pass, so the toggle reads the
        // drawer state once the view has been measured.
        drawerLayout.post(new Runnable() {
            @Override
            public void run()
            {
                actionBarDrawerToggle.syncState();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has returned, by which point initNavigationDrawer has created the
        // toggle. Its indicator call comes after the one in initNavigationDrawer.
        actionBarDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.list_item_bg_normal);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle keeps its own drawable state, so it must hear about configuration changes
        // such as rotation.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Pass the event to ActionBarDrawerToggle if it returns true, then it has
     * handled the app icon touch event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle nav drawer on selecting action bar app icon/title
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            // A true result means the tap on the home icon opened or closed the drawer, so the
            // menu items below are not checked.
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_settings: {
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Attaches this activity's searchable configuration to the search view in the menu, so
        // search queries go to the component declared for it.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setQueryHint(getResources().getString(R.string.app_name));

        super.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Marks the current student offline in the realtime database. It writes a server timestamp
     * under users/<id>/lastOnline/<id> and deletes
     * users/<id>/connections/<id>/<firebaseKeyOnline>. It reads stu.id, so it must run before stu
     * is replaced or cleared.
     */
    private void logOutFireBase()
    {
        DatabaseReference connectionsRef = FirebaseDatabase.getInstance().getReference("users")
                .child(stu.id).child("connections").child(stu.id);
        DatabaseReference lastOnlineRef = FirebaseDatabase.getInstance().getReference("users")
                .child(stu.id).child("lastOnline").child(stu.id);
        lastOnlineRef.setValue(ServerValue.TIMESTAMP);
        connectionsRef.child(firebaseKeyOnline).removeValue();
    }

    private SharedPreferences getGcmPreferences(Context context) {
        // This file is named after LoginActivity's simple class name and is separate from the
        // default preferences. Logout clears both files.
        return getSharedPreferences(LoginActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * Sends the logout call to the web service. execute() runs onPreExecute on the calling thread
     * before it returns, so the values are captured before Logout clears the preferences.
     */
    private class CallLogoutWS extends AsyncTask<String, Void, Void>
    {
        private String deviceId, userName;
        @Override
        protected void onPreExecute()
        {
            // Read here, on the main thread, before Logout() clears the preferences.
            SharedPreferences preferencesNotify = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            deviceId = preferencesNotify.getString("registration_id", "");
            userName = sharedPreferences.getString("USERNAME", "");
        }
        @Override
        protected Void doInBackground(String... params)
        {
            // Passes the saved user name and the push registration id. The result is ignored, and
            // onPostExecute does nothing.
            WebService.Logout(userName, deviceId );

            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
    /**
     * Shows a confirmation dialog. On Agree it disables FCM, starts the web-service logout, marks
     * the student offline, clears both preference files and opens LoginActivity. Choosing Skip
     * closes the dialog and changes nothing.
     */
    void Logout()
    {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(StringUtil.GetResource("Thong_bao", "Thông báo", main))
                .setMessage(StringUtil.GetResource("Ban_co_chac_muon_thoat",
                        "Bạn có chắc muốn thoát", main) + " ?")

                .setPositiveButton(StringUtil.GetResource("Dong_y", "Đồng ý", main), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FCMHandler fcmHandler = new FCMHandler();
                        fcmHandler.disableFCM();
                        // Starts before the preferences are cleared, and its onPreExecute has
                        // already read them by the time execute() returns, so the clears below
                        // cannot blank the values it sends.
                        new CallLogoutWS().execute();

                        // Uses the in-memory stu, which clearing the preferences does not affect.
                        logOutFireBase();

                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());

                        SharedPreferences.Editor editorGCM = getGcmPreferences(context).edit();
                        editorGCM.clear();
                        editorGCM.commit();

                        // Clearing the default file removes STUDENTS, so the next launch of this
                        // activity goes straight to LoginActivity.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.clear();
                        editor.commit();

                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        // finish() is called so that Back from the login screen cannot return to
                        // the logged-out session.
                        finish();
                    }

                })
                .setNegativeButton(StringUtil.GetResource("Bo_qua", "Bỏ qua", main), null).show();
    }

    /**
     * Appends the count to the menu item at index 1, for example "Tin nhắn đến (5)" when msgCount
     * is 5. Index 1 is the message entry in the UserType 3 and 12 lists.
     */
    public void RefreshMsgCount()
    {
        // Builds the title from the message resource plus the count. For example, msgCount 5 gives
        // the base text followed by " (5)". Each call rewrites the whole title, so an older count
        // does not build up.
        String menuSms = StringUtil.GetResource("Tin_nhan_den", "Tin nhắn đến", main);

        if (UserType == 3 || UserType == 12)
        {
            // navigationView is assigned in initNavigationDrawer, so this must not be called
            // before the drawer has been built.
            MenuItem item1 = navigationView.getMenu().getItem(1);

            item1.setTitle(menuSms + " (" + String.valueOf(msgCount) + ")");
        }
    }

    /**
     * Lists each saved student as name, class label and class name, in the same order as
     * lstStudent. The index of the tapped row therefore picks the matching Student.
     */
    public Dialog onCreateDialogSingleChoice()
    {
        List<String> lstDisplay = new ArrayList<String>();
        for (int i = 0; i < lstStudent.size(); i++)
        {
            lstDisplay.add(lstStudent.get(i).studentName + " - " + StringUtil.GetResource("Lop", "Lớp", main) + " " + lstStudent.get(i).className);
        }

        final CharSequence[] items = lstDisplay.toArray(new CharSequence[lstDisplay.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( StringUtil.GetResource("Chon_hoc_sinh", "Chọn học sinh", main) )
                .setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Runs while stu still refers to the outgoing student, so that student's
                        // online entry is the one cleared.
                        logOutFireBase();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        stu = lstStudent.get(which);
                        editor.putString("STUDENTID", stu.id);
                        editor.putString("SCHOOLNAME", stu.schoolName);
                        // The cached schedule, absence and review data is blanked so that it no
                        // longer holds the previous student's values.
                        editor.putString("SCHEDULE_DATA", "");
                        editor.putString("ABSENCE_DATA", "");
                        editor.putString("REVIEWMARK_DATA", "");
                        // Clearing AVATAR makes initNavigationDrawer fall back to the avatar field
                        // of the newly chosen student.
                        editor.putString("AVATAR", "");
                        editor.commit();

                        // Reload activity
                        Intent intent = new Intent(getApplicationContext(), RootActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        return builder.create();
    }

    /**
     * Offers three rows: row 0 is the camera, row 1 is the gallery and row 2 dismisses the dialog.
     * The choice is recorded before the permission result is known, so onRequestPermissionsResult
     * can resume the same action.
     */
    public Dialog onCreateDialogAvatar()
    {
        List<String> lstDisplay = new ArrayList<String>();
        lstDisplay.add(StringUtil.GetResource("Take_photo", "Take Photo", main));
        lstDisplay.add(StringUtil.GetResource("Choose_from_library", "Choose from Library", main));
        lstDisplay.add(StringUtil.GetResource("Cancel", "Cancel", main));

        final CharSequence[] items = lstDisplay.toArray(new CharSequence[lstDisplay.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( StringUtil.GetResource("Choose_avatar", "Choose avatar", main) )
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // When Utility.checkPermission returns false, no intent starts here and
                        // only userChoosenTask is updated.
                        boolean result = Utility.checkPermission(RootActivity.this);

                        if (which == 0)
                        {
                            userChoosenTask = "Take Photo";
                            if (result)
                                cameraIntent();
                        }
                        else if (which == 1)
                        {
                            userChoosenTask = "Choose from Library";
                            if (result)
                                galleryIntent();
                        }
                        else
                        {
                            dialog.dismiss();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * The stored text must match the literals compared in onRequestPermissionsResult exactly, or a
     * granted permission resumes nothing.
     */
    String userChoosenTask = "";

    /**
     * Starts the camera only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted. It tells the
     * camera to write to a fixed file exposed through the FileProvider authority. Otherwise it
     * requests both permissions with code 0x7b.
     */
    private void cameraIntent()
    {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
        {
            File rootDir= new File(main.getFilesDir(),"images");
            if(!rootDir.exists())
            {
                rootDir.mkdirs();
            }

            // onCaptureImageResult reads back this same file name, and every capture overwrites
            // the previous image.
            File newfile = new File(Environment.getExternalStorageDirectory(), "image.png");
            Uri uriForFile = FileProvider.getUriForFile(context, "brivedor.com.sschool.provider", newfile);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
        else
        {
            // Request code 0x7b is the one onRequestPermissionsResult handles. Any other code is
            // ignored there.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0x7b);
        }
    }

    private void galleryIntent()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chooser wraps this ACTION_PICK intent for images in external media storage.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try
        {
            // If no app can handle the pick, ActivityNotFoundException is caught and nothing
            // happens.
            startActivityForResult(Intent.createChooser(pickIntent, "Select File"), SELECT_FILE);
        }
        catch (ActivityNotFoundException ex)
        {
        }
    }

    /**
     * Only grantResults[0], which is CAMERA in the request above, is checked. cameraIntent tests
     * both permissions again and asks again if storage is still denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 0x7b:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    if (userChoosenTask.equals("Take Photo"))
                    {
                        cameraIntent();
                    }
                    else if (userChoosenTask.equals("Choose from Library"))
                    {
                        galleryIntent();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the avatar stays unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data);
            }
            else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }

        }

    }

    /**
     * Builds the avatar from the picked image. It decodes the bitmap, resizes and crops the centre
     * to 400, reads the orientation from the resolved file path, rotates and rounds the image,
     * shows it, then PNG-encodes and Base64-encodes it for upload. Any exception, such as null
     * data or an unreadable URI, is swallowed, and in that case the avatar view is left as it was.
     */
    private void onSelectFromGalleryResult(Intent data)
    {
        Uri selectedImage = data.getData();
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Bitmap bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                   selectedImage);

            String filePath = StringUtil.getPath(context, selectedImage);
            String filename = selectedImage.getLastPathSegment();

            bmp = Utility.resizeAndCropCenter(bmp, 400, true);

            int orientation = Utility.getCameraPhotoOrientation(filePath);

            Bitmap rotateBMP = Utility.rotateImage(bmp, orientation);

            Bitmap roundBitmap = Utility.getRoundBitmap(rotateBMP);

            imgAvatar.setImageBitmap(roundBitmap);


            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            roundBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

            // Base64.DEFAULT adds line breaks, so the string sent contains a newline roughly every
            // 76 characters.
            String bytesStr = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);

            UploadImage uploadImage = new UploadImage(context, roundBitmap);
            uploadImage.execute(bytesStr);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the whole file into an array sized from File.length cast to int. A first read fills
     * what it can, and the loop copies each further read into the remaining tail. For example,
     * with size 1000 and a first read of 600, remain is 400 and the next read is copied starting
     * at offset 600.
     */
    private static byte[] fullyReadFileToBytes(String path) throws IOException
    {
        File f = new File(path);
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];
        FileInputStream fis= new FileInputStream(f);
        try {

            int read =fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        }
        finally {
            fis.close();
        }

        return bytes;
    }

    /**
     * The result intent is not read, because with EXTRA_OUTPUT the camera writes to the fixed
     * file. The image is rebuilt from that file through the same resize, rotate, round and upload
     * steps as the gallery path.
     */
    private void onCaptureImageResult(Intent data) {
        File rootDir= new File(context.getFilesDir(),"images");
        if(!rootDir.exists())
        {
            rootDir.mkdirs();
        }

        File newfile = new File(Environment.getExternalStorageDirectory(), "image.png");

        // decodeFile returns null when the file is missing or cannot be decoded. Any exception
        // that follows is caught below.
        Bitmap bmp = BitmapFactory.decodeFile(newfile.getAbsolutePath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            String filePath = newfile.toString();
            bmp = Utility.resizeAndCropCenter(bmp, 400,true);

            // The orientation is read from the file on disk, since the decoded bitmap does not
            // keep it.
            int orientation = Utility.getCameraPhotoOrientation(filePath);
            Bitmap rotateBMP = Utility.rotateImage(bmp, orientation);

            Bitmap roundBitmap = Utility.getRoundBitmap(rotateBMP);
            imgAvatar.setImageBitmap(roundBitmap);

            roundBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

            String bytesStr = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);

            UploadImage uploadImage = new UploadImage(context, roundBitmap);
            uploadImage.execute(bytesStr);
        }
        catch (Exception ex)
        {

        }
    }


    /**
     * Downloads an avatar by file name and puts it into the given ImageView once the download
     * finishes.
     */
    private class LoadAvatar extends AsyncTask<String, Void, Bitmap>
    {
        ImageView imgView;
        public LoadAvatar( ImageView image)
        {
            this.imgView = image;
        }

        protected Bitmap doInBackground(String... args)
        {
            Bitmap bitmap = null;
            // The base URL comes from the system property sschool.media.url when it is set,
            // otherwise from the built-in default, and the file name is appended.
            String url = System.getProperty("sschool.media.url", "http://media.example//Media/Avatar/") + args[0];
            try
            {
                InputStream in = new URL(url).openStream();
                // Any network or decode failure is logged and leaves the bitmap null.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result)
        {
            // A null result clears the image, so a failed download shows no avatar rather than
            // keeping an older one.
            imgView.setImageBitmap(result);
        }
    }

    /**
     * Uploads the Base64 avatar for the selected student and records the name the server returns
     * in the AVATAR preference, in the matching lstStudent entries and in stu.
     */
    private class UploadImage extends AsyncTask<String, Void, Void>
    {
        private String imgName = "";
        private String bytesStr = "";
        private byte[] bytes;
        private String path = "";
        private Context context;
        Bitmap bmp;
        public UploadImage(Context context, Bitmap bmp) {
            this.context = context;
            this.bmp = bmp;
        }


        @Override
        protected Void doInBackground(String... args)
        {
            try
            {
                // The local name is the current time in milliseconds plus ".png". The value
                // returned by the web service replaces it and is the one stored.
                imgName = String.valueOf(System.currentTimeMillis()) + ".png";
                bytesStr = args[0];
                imgName = WebService.uploadStudentAvatar(main.stu.id, bytesStr, imgName);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("AVATAR", imgName);
                editor.commit();

                // Every entry whose id matches is updated, so duplicate ids all receive the new
                // name. The STUDENTS preference itself is not rewritten here.
                for (int i = 0; i < lstStudent.size(); i++)
                {
                    Student stu = lstStudent.get( i );
                    if (stu.id.equals(main.stu.id))
                    {
                        stu.avatar = imgName;
                    }
                }


                main.stu.avatar = imgName;
            }
            catch (Exception e)
            {
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result)
        {

        }

        @Override
        protected void onPreExecute()
        {

        }


    }


    /**
     * Compares the installed versionCode with the server's. If the package lookup fails,
     * newVersionAvailable stays 0 and no dialog appears.
     */
    private class CheckVersion extends AsyncTask<String, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {

        }

        /**
         * Sends the installed versionCode to the web service, which returns the value
         * onPostExecute tests.
         */
        @Override
        protected Void doInBackground(String... params)
        {

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                int version = pInfo.versionCode;
                newVersionAvailable = WebService.checkCurrentVersion(version);
            } catch (PackageManager.NameNotFoundException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Only a result of 1 opens the dialog; 0 or any other value does nothing.
            if (newVersionAvailable == 1) //Not updated version
            {
                onCreateDialogUpdate();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Shows the update notice with an HTML link and makes the link tappable.
     */
    public void onCreateDialogUpdate()
    {
        AlertDialog d = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(
                        Html.fromHtml(StringUtil.GetResource("Ủng_dung_da_cap_nhat_phien_ban_moi_Nhan_vao_duong_link_ben_duoi_de_tai_ve", "Ủng dụng đã cập nhật phiên bản mới. Nhấn vào đường link bên dưới để tải về", main)
                        + " <a href=\"https://play.google.com/store/apps/details?id=brivedor.com.sschool\">https://play.google.com/store/apps/details?id=brivedor.com.sschool</a>."))
                .create();


        // The dialog's message view exists only once the dialog is shown, so the movement method
        // is set afterwards. Without it the link would be displayed but not open.
        d.show();
        ((TextView) d.findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());

    }


    /**
     * The position last passed to displayView, or the matched position from displayViewById.
     * Position 0 means the home screen for Back handling, and the notification receiver refreshes
     * the screen when this is 1.
     */
    public int POS;
    public String class_detail_type;

    public int TaskTabFilterId;

    public String title;

    public int toUserTypeConversation;

    /**
     * From any screen other than position 0, Back returns to the home fragment: DashboardFragment
     * for type 12 and HomeFragment for the others, matching case 0 in displayView. From position 0
     * it closes the activity.
     */
    @Override
    public void onBackPressed()
    {
        Fragment fragment = new DashboardFragment();
        if (UserType != 12)
        {
            fragment = new HomeFragment();
        }

        if(POS == 0)
        {
            // finish() ends the activity, and the default Back handling then runs on an activity
            // that is already finishing.
            super.finish();
            super.onBackPressed();
            return;
        }
        // Index 0 is the home title in every user type's list.
        setTitle(navMenuTitles.get(0));
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
        POS = 0;
    }

    public Fragment currentFragment()
    {
        // Returns the fragment now shown in frame_container, or null before the first transaction.
        return getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Row 0 stores "cam" and row 1 stores "en" in CURRENT_LANGUAGE. Either choice then fetches
     * that language's resources and restarts the activity, even when the language chosen is
     * already the current one.
     */
    public Dialog onCreateDialogLanguageChoice()
    {
        List<String> lstDisplay = new ArrayList<String>();
        lstDisplay.add("កម្ពុជា");
        lstDisplay.add("English");

        final CharSequence[] items = lstDisplay.toArray(new CharSequence[lstDisplay.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( StringUtil.GetResource("Choose_language", "Choose Language", main) )
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 1)
                        {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("CURRENT_LANGUAGE", "en");
                            editor.commit();

                            GetResourceLanguage ge = new GetResourceLanguage();
                            ge.execute();
                        }
                        else if (which == 0)
                        {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("CURRENT_LANGUAGE", "cam");
                            editor.commit();

                            GetResourceLanguage ge = new GetResourceLanguage();
                            ge.execute();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Fetches the resource strings for the stored language code, saves them as JSON under
     * LANGUAGES and then restarts the activity so that every title is built again.
     */
    private class GetResourceLanguage extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
        }
        @Override
        protected Void doInBackground(String... param)
        {
            try
            {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                String strLangCode = preferences.getString("CURRENT_LANGUAGE", "cam");
                String result = WebService.getResourceByLanguage(strLangCode);

                // If the response cannot be parsed, the JSONException is caught, LANGUAGES keeps
                // its previous value and the restart still happens.
                ArrayList<ResourceLanguage> lstData = StringUtil.toLanguageResult(result);

                SharedPreferences.Editor editor = preferences.edit();
                Gson gson = new Gson();
                String json = gson.toJson(lstData);

                editor.putString("LANGUAGES", json);
                editor.commit();
            }
            catch (JSONException json)
            {
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            // Restarting with the original intent replays any notification extras, so
            // loadFragmentWhenNotify routes to that screen again after the language change.
            RootActivity.this.finish();
            Intent intent = RootActivity.this.getIntent();
            RootActivity.this.startActivity(intent);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Shows a toast with the message extra of an incoming push broadcast. If the current screen is
     * position 1, it rebuilds that screen with a fresh fragment.
     */
    private final BroadcastReceiver gcmBroadCastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();

            String message = extras.getString("message");


            synchronized (LOCK)
            {
                if (wakeLock == null)
                {
                    PowerManager powerManager  =(PowerManager) context.getSystemService(Context.POWER_SERVICE);
                }
                wakeLock.acquire();
            }
            Toast.makeText(getApplicationContext(), StringUtil.GetResource("Thong_bao_moi", "Thông báo mới", main) + " : " + message, Toast.LENGTH_LONG).show();

            // For types 12 and 3, position 1 is the announcement tab. For types 14, 9 and 2 it is
            // the class list, which is rebuilt as well.
            if (POS == 1) //TAB MESSGAGE
            {
                displayView(POS);
            }

            wakeLock.release();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message = intent.getStringExtra("message");
        }
    };
}
