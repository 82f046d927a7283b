/*
 * Shows students' bus check-in or check-out status for one class (or all of the user's classes) on
 * one date, and lets the user record a check for a student. Each change of class or date calls
 * bindData, which runs GetListStudent in the background. When it finishes, the result is split
 * into checked students (non-empty CheckTime) and unchecked students, and the list for the current
 * tab is shown. The tab index and check type come from the fragment arguments and stay fixed.
 * selectedClassId, selectedDate and checkType are shared by every request. Tapping a student on
 * tab 2 opens a confirmation dialog that sends the check through SendOTT and then reloads the
 * list.
 */
package brivedor.com.sschool;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import brivedor.com.RootActivity;
import brivedor.com.adapter.CheckInOutListAdapter;
import brivedor.com.model.BusTrackingModel;
import brivedor.com.model.DropDownModel;
import brivedor.com.util.WebService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as both the screen's data holder and its search listener; everything runs on the UI thread
 * except the two tasks' doInBackground methods.
 */
public class CheckInOutFragment  extends Fragment implements SearchView.OnQueryTextListener {
    SurfaceView cameraPreview;
    TextView txtResult;
    final int RequestCameraPermissionID = 1001;
    BarcodeDetector barcodeDetector;

    private SearchView searchView;
    CameraSource cameraSource;
    private ListView listView;
    private CheckInOutListAdapter adapter;
    /**
     * Last full result from the web service; checkList and uncheckList are rebuilt from it after
     * each load and are the only sources for display and search.
     */
    ArrayList<BusTrackingModel> studentList = new ArrayList<>();
    ArrayList<BusTrackingModel> checkList = new ArrayList<>();
    ArrayList<BusTrackingModel> uncheckList = new ArrayList<>();
    private Button[] btn = new Button[2];
    private Button btn_unfocus;
    /**
     * Tab index from the arguments: 1 shows checkList; any other value shows uncheckList, and the
     * check dialog opens only when it is 2.
     */
    private int selectedTabId = 1;
    private ProgressDialog pDialog;
    Context context;
    private Calendar cal;
    private SharedPreferences sharedPreferences;
    /**
     * Either one class Id or several Ids joined by commas for the "All" entry; sent unchanged as
     * the class filter of each request.
     */
    private String selectedClassId = "";
    public Button tvClasses, tvDate;
    /**
     * Position in lstClass of the current choice; it starts at 0, which is the "All" entry when
     * there is more than one class.
     */
    private int selectedClassIndex = 0;
    RootActivity main;
    private int selectedMonth = 0;
    private int selectedDay = 0;
    private int selectedYear = 0;
    /**
     * The date as shown on tvDate in dd/MM/yyyy form; this same text is sent to the web service.
     */
    private String selectedDate = "";
    /**
     * Read from the arguments; 2 selects the check-out label, and the value is passed with both
     * the list request and the send request.
     */
    public int checkType=0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a RootActivity, since main.stu supplies the class list, user id and
        // school id used below.
        main = (RootActivity) getActivity();
        checkList = new ArrayList<>();
        uncheckList = new ArrayList<>();
        studentList = new ArrayList<>();
        // getArguments must not be null here; a missing "index" or "checktype" key falls back to
        // 0.
        Bundle extras = getArguments();
        selectedTabId = extras.getInt("index", 0);
        checkType = extras.getInt("checktype", 0);

        View rootView = inflater.inflate(R.layout.fragment_check_in_out,
                container, false);
        context = rootView.getContext();
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        this.listView = (ListView) rootView.findViewById(R.id.list_check_in_out);
        listView.setOnItemClickListener(new  ListViewItemClickListener());
        // The adapter starts on the empty studentList; each load or search later replaces the
        // adapter instead of changing its list.
        adapter = new CheckInOutListAdapter(context,
                studentList);
        listView.setAdapter(adapter);
        tvClasses = (Button) rootView.findViewById(R.id.tvClasses);
        tvDate = (Button) rootView.findViewById(R.id.tvDate);

        // The list is copied so an "All" entry can be added for this screen without touching
        // main.stu.lstClass.
        ArrayList<String> lstClassId = new ArrayList<>();
        final ArrayList<DropDownModel> lstClass = new ArrayList<>();
        for (int i = 0; i < main.stu.lstClass.size(); i++) {
            lstClass.add(main.stu.lstClass.get(i));
            lstClassId.add(main.stu.lstClass.get(i).Id);
        }
        String classesId = TextUtils.join(",", lstClassId);
        // With more than one class, an entry whose Id joins every class Id is put first and
        // selected. For example, Ids "5" and "7" give "5,7". With one class, that class is used.
        // With none, selectedClassId stays empty and the label is not changed.
        if (lstClass.size() > 1) {
            DropDownModel dropDownModel = new DropDownModel();
            dropDownModel.Id = classesId;
            dropDownModel.Name = brivedor.com.util.StringUtil.GetResource("Tat_ca", "All", main);
            tvClasses.setText(dropDownModel.Name);
            lstClass.add(0, dropDownModel);
            selectedClassId = classesId;
        } else if (lstClass.size() == 1) {
            selectedClassId = lstClass.get(0).Id;
            tvClasses.setText(lstClass.get(0).Name);
        }

        tvClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(brivedor.com.util.StringUtil.GetResource("Chon_lop", "Chọn lớp", main));
                // Labels are rebuilt from lstClass on each click, so the picked position indexes
                // lstClass directly.
                String[] arr = new String[lstClass.size()];
                for (int i = 0; i < lstClass.size(); i++) {
                    arr[i] = lstClass.get(i).Name;
                }
                builder.setSingleChoiceItems(arr, selectedClassIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();

                        selectedClassId = lstClass.get(which).Id;
                        selectedClassIndex = which;

                        tvClasses.setText(lstClass.get(which).Name);

                        // Reloads using the date already chosen, so changing the class keeps the
                        // date.
                        bindData(selectedDate);

                    }
                });
                builder.create().show();
            }

        });
        //create on date current
        cal = Calendar.getInstance();
        // Day and month have two digits and the year has four, in the device locale; the picker
        // callback uses the same formatter so the label and the request always match.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String today = dateFormat.format(cal.getTime());
        selectedDate = today;
        tvDate.setText(today);

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // cal is kept between picks, so the picker below reopens on the last chosen day
                // and not on today.
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String pickedDate = dateFormat.format(cal.getTime());
                tvDate.setText(pickedDate);

                // Calendar months are zero-based, so 1 is added to get the calendar month number.
                selectedDay = cal.get(Calendar.DAY_OF_MONTH);
                selectedMonth = cal.get(Calendar.MONTH) + 1;
                selectedDate = pickedDate;
                bindData(selectedDate);

            }

        };

        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker opens with its three fields taken from cal.
                new DatePickerDialog(main, date, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        // The first load runs only after selectedClassId has been set from the class list above,
        // so it uses the default class choice and today.
        bindData(today);

        // Required so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        if(searchView.isShown()) {
            ArrayList<BusTrackingModel> filteredStudents = new ArrayList<>();
            String str = newText.toString().toLowerCase();
            if (selectedTabId == 1) {
                for (int i = 0; i < checkList.size(); i++) {
                    BusTrackingModel temp = checkList.get(i);

                    String searchString = brivedor.com.util.StringUtil.ConvertStringTextToNonAccent(str.toString());
                    String search = brivedor.com.util.StringUtil.ConvertStringTextToNonAccent(temp.StudentName.toLowerCase());
                    if (search.contains(searchString)) {
                        filteredStudents.add(temp);
                    }

                }
            } else {
                for (int i = 0; i < uncheckList.size(); i++) {
                    BusTrackingModel temp = uncheckList.get(i);

                    String searchString = brivedor.com.util.StringUtil.ConvertStringTextToNonAccent(str.toString());
                    String search = brivedor.com.util.StringUtil.ConvertStringTextToNonAccent(temp.StudentName.toLowerCase());
                    if (search.contains(searchString)) {
                        filteredStudents.add(temp);
                    }

                }
            }
            adapter = new CheckInOutListAdapter(context, filteredStudents);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Each call starts a new task for the given date; the class id and check type are read when
     * that task runs, not when it is created.
     */
    void bindData(String date){

        new GetListStudent(date).execute();
    }


    /**
     * Loads the students for the current class, date and check type, then splits them into checked
     * and unchecked lists and shows the list for the current tab.
     */
    private class GetListStudent extends AsyncTask<String, Void, Void> {
        private String date;
        public GetListStudent(String date) {
            this.date=date;

        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... args) {
            WebService webService = new WebService();

            // Runs off the UI thread; the result replaces studentList, which onPostExecute reads
            // next.
            studentList = webService.getListBusTracking(selectedClassId,date,main.stu.id,checkType);

            return null;
        }



        @Override
        protected void onPostExecute(Void result) {
            // New lists for each load, so students from an earlier class or date never mix into
            // the split below.
            uncheckList = new ArrayList<>();
            checkList = new ArrayList<>();
            // On an empty result both lists are left empty and an empty adapter replaces the
            // current one, so no students of the previous class or date stay listed.
            if (studentList.size() == 0) {
                adapter = new CheckInOutListAdapter(context, uncheckList);
                listView.setAdapter(adapter);
                hidePDialog();
                return;
            }

            for (int i = 0; i < studentList.size(); i++) {
                BusTrackingModel tmp = studentList.get(i);
                // An empty CheckTime means no check has been recorded yet. For example, three
                // students where only one has a CheckTime give one row in checkList and two in
                // uncheckList.
                if (tmp.CheckTime.equals("")) {
                    uncheckList.add(tmp);
                } else {
                    checkList.add(tmp);
                }

            }

            if(selectedTabId==1){//checked
                adapter = new CheckInOutListAdapter(context, checkList);
            }else{
                adapter = new CheckInOutListAdapter(context, uncheckList );
            }
            // Setting a new adapter also drops any filtered adapter left from a search.
            listView.setAdapter(adapter);
            hidePDialog();

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }


    /**
     * Uses reflection to find the first field of type Camera in CameraSource and switches that
     * camera to auto focus. It returns true only when the camera exists. It returns false when
     * that field holds null, when no such field is found, or when reading it throws
     * IllegalAccessException.
     */
    private static boolean cameraFocus(CameraSource cameraSource,
                                       String focusMode) {
        Field[] declaredFields = CameraSource.class.getDeclaredFields();

        for (Field field : declaredFields) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    Camera camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(params);

                        return true;
                    }

                    return false;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        return false;
    }
    /**
     * Shows click in grey with dark text and unclick in white text on blue, and remembers unclick
     * in btn_unfocus.
     */
    private void setFocus(Button click, Button unclick) {

        click.setTextColor(Color.rgb(49, 50, 51));
        click.setBackgroundColor(Color.rgb(207, 207, 207));

        unclick.setTextColor(Color.rgb(255, 255, 255));
        unclick.setBackgroundColor(Color.rgb(3, 106, 150));
        btn_unfocus = unclick;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The send action is consumed here with no effect; other ids go to the default handling.
        if (id == R.id.action_send) {


            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The search item's action view must be a SearchView, since it is cast and given a
        // listener here.
        final MenuItem search = menu.findItem(R.id.menu_search);

        searchView = (SearchView)search.getActionView();
        searchView.setOnQueryTextListener(this);
        // Filters as the user types; returning false leaves submit and change events to the
        // SearchView's default handling as well.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering only happens while the search field is on screen.
                if(searchView.isShown()) {
                    ArrayList<BusTrackingModel> filteredStudents = new ArrayList<>();
                    // The query and each name are lowercased and stripped of accents before a
                    // substring test, so matching ignores case and accents. For example, "AN"
                    // becomes "an" and matches any name that contains "an" once its accents are
                    // removed.
                    String str = newText.toString().toLowerCase();
                    if (selectedTabId == 1) {
                        for (int i = 0; i < checkList.size(); i++) {
                            BusTrackingModel temp = checkList.get(i);

                            String searchString = brivedor.com.util.StringUtil.ConvertStringTextToNonAccent(str.toString());
                            String  search = brivedor.com.util.StringUtil.ConvertStringTextToNonAccent(temp.StudentName.toLowerCase());
                            if (search.contains(searchString)) {
                                filteredStudents.add(temp);
                            }

                        }
                    } else {
                        for (int i = 0; i < uncheckList.size(); i++) {
                            BusTrackingModel temp = uncheckList.get(i);

                            String searchString = brivedor.com.util.StringUtil.ConvertStringTextToNonAccent(str.toString());
                            String  search = brivedor.com.util.StringUtil.ConvertStringTextToNonAccent(temp.StudentName.toLowerCase());
                            if (search.contains(searchString)) {
                                filteredStudents.add(temp);
                            }

                        }
                    }
                    // The filter shows a new list, so checkList and uncheckList stay whole for the
                    // next search or reload.
                    adapter = new CheckInOutListAdapter(context, filteredStudents);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });


        // Every item looked up here is hidden, including the search item set up above.
        MenuItem menu_item = menu.findItem(R.id.action_filter);
        menu_item.setVisible(false);
        MenuItem item1 = menu.findItem(R.id.action_send);
        item1.setVisible(false);
        MenuItem item2 = menu.findItem(R.id.action_back);
        item2.setVisible(false);
        MenuItem item3 = menu.findItem(R.id.menu_search);
        item3.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Does nothing when no dialog is held; clearing the field makes later calls do nothing as
     * well.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the camera request code is handled, and grantResults must hold at least one entry.
        // The permission is checked again because CameraSource.start needs it to have been
        // granted.
        if (requestCode == RequestCameraPermissionID) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(main.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    // Starts the camera into the surface of cameraPreview; an IOException is only
                    // logged.
                    cameraSource.start(cameraPreview.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }



    /**
     * Opens a check dialog for the tapped student; the dialog is built for every tap but shown
     * only on tab 2.
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int i, long l) {

            // The item comes from the list's current adapter, so after a search it is the filtered
            // row that was tapped.
            final BusTrackingModel m = (BusTrackingModel) parent.getItemAtPosition(i);
            final String studentName = m.StudentName;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(studentName+" "+m.ClassName);
            // The button label and the action both follow checkType: 2 means check-out, and any
            // other value means check-in.
            builder.setPositiveButton(checkType==2?brivedor.com.util.StringUtil.GetResource("Checkout","Check Out",main): brivedor.com.util.StringUtil.GetResource("CheckIn ","Check In",main), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Starts the send for this one student and then starts a reload of the current
                    // class and date as a separate background task.
                    new SendOTT(m.StudentId).execute();
                    bindData(selectedDate);

                }
            });
            builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            if(selectedTabId==2) {
                dialog.show();
            }



        }
    }

    /**
     * Sends one check-in or check-out for a student and reports the result in a toast.
     */
    private class SendOTT extends AsyncTask<String, Void, Void> {
        private String studentIds;
        private String content = "";
        public SendOTT(String studentIds) {
            this.studentIds = studentIds;
        }

        @Override
        protected void onPreExecute() {


        }



        @Override
        protected Void doInBackground(String... args) {

            WebService webService = new WebService();

            // The sender's id and user name come from default shared preferences; a missing key
            // gives an empty string.
            String userId = sharedPreferences.getString("STUDENTID", "");
            String userName = sharedPreferences.getString("USERNAME", "");
            String fullName = main.stu.studentName;
            int userType = main.UserType;
            // The raw reply is kept in content so onPostExecute can judge success on the UI
            // thread.
            content = webService.sendCheckInOut(studentIds,checkType,main.stu.schoolId,userId,userName,fullName,userType,main);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Any progress dialog is closed before the toast shows the outcome.
            hidePDialog();
            // Only a reply with ret 1 is a success; a refusal or a failed request shows That_bai.
            Toast.makeText(context, brivedor.com.util.StringUtil.isSucceeded(content) ? brivedor.com.util.StringUtil.GetResource("Gui_thong_tin_thanh_cong","Message has sent to student",main) : brivedor.com.util.StringUtil.GetResource("That_bai","Thất bại",main), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }
}
