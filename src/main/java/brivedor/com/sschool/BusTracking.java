/*
 * Scans QR codes with the camera to check students in or out of the school bus. On creation it
 * asks for camera permission when needed and loads today's tracking list for the student's classes
 * into studentList, and the scanner view itself becomes the fragment's view. Each scan is matched
 * by student id against that list: a student not yet checked gets a confirm button that sends the
 * check through SendOTT, while one already checked shows the recorded time. The checkType argument
 * goes to both server calls and picks the check-in or check-out wording.
 */
package brivedor.com.sschool;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.zxing.Result;

import brivedor.com.RootActivity;
import brivedor.com.model.BusTrackingModel;
import brivedor.com.model.StudentBase;
import brivedor.com.model.StudentList;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BusTracking extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * Request code that onRequestPermissionsResult uses to recognise the camera permission result.
     */
    private static final int REQUEST_CAMERA = 1;
    private static int camId;
    private ZXingScannerView scannerView;
    private ProgressDialog pDialog;
    /**
     * From the "checktype" argument; sent with the list request and with each check, and the value
     * 2 selects the check-out wording for students already checked.
     */
    private int checkType = 0;
    /**
     * Replaced when GetListStudentUnCheck's request completes; until then scans match nobody and
     * only resume the preview.
     */
    ArrayList<BusTrackingModel> studentList = new ArrayList<BusTrackingModel>();
    private Calendar cal;
    RootActivity main;
    private Context context;
    private SharedPreferences sharedPreferences;
    private boolean permissionRequested = false;
    public BusTracking() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bus_tracking, container, false);
        main = (RootActivity) getActivity();
        scannerView = new ZXingScannerView(main);
        context = rootView.getContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Requires arguments; a missing "checktype" key falls back to 0.
        checkType = getArguments().getInt("checktype", 0);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // When the permission is already held nothing is done here, because onResume starts
            // the camera.
            if (checkPermission()) {

            } else {
                requestPermission();
            }
        }

        cal = Calendar.getInstance();

        // Today's date as day/month/four-digit year separated by slashes, the form sent with the
        // tracking list request.
        String currentTime = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(cal.getTime());
        new GetListStudentUnCheck(currentTime).execute();
        setHasOptionsMenu(true);
        // The scanner view, not the inflated layout, becomes this fragment's view.
        return scannerView;
    }


    private boolean checkPermission() {
        // True only when the camera permission is granted to the application.
        return (ContextCompat.checkSelfPermission(main.getApplicationContext(), Manifest.permission
                .CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        // Asked once per screen, so the resume that follows a denial does not ask again.
        if (permissionRequested) {
            return;
        }
        permissionRequested = true;
        ActivityCompat.requestPermissions(main, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (checkPermission()) {
                // When no scanner exists a new one is created and set as the whole activity's
                // content view, not as this fragment's view.
                if (scannerView == null) {
                    scannerView = new ZXingScannerView(main);
                    main.setContentView(scannerView);
                }
                // The handler is set before the camera starts so that each decoded code reaches
                // handleResult.
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            } else {
                requestPermission();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scannerView.stopCamera();
    }

    @Override
    public void onPause() {
        // Releases the camera whenever the fragment leaves the foreground; onResume starts it
        // again.
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All four items are hidden, so this screen shows none of them; each must exist in the
        // host activity's menu.
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        filterItem.setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.action_send);
        searchItem.setVisible(false);
        searchItem = menu.findItem(R.id.action_back);
        searchItem.setVisible(false);
        searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Results arrive here for requests made through the fragment's own requestPermissions,
            // as in the dialog below; a request made with ActivityCompat on the activity reports
            // to the activity.
            case REQUEST_CAMERA:
                // An empty result array, as the system gives for an interrupted request, falls
                // through with no message.
                if (grantResults.length > 0) {

                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (cameraAccepted) {
                        Toast.makeText(main.getApplicationContext(), "Permission Granted, Now you can access camera", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(main.getApplicationContext(), "Permission Denied, You cannot access and camera", Toast.LENGTH_LONG).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The explanation and second request are offered only when the system
                            // reports that a rationale should be shown, which is false once the
                            // user has chosen not to be asked again.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                showMessageOKCancel("You need to allow access to both the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                                                            REQUEST_CAMERA);
                                                }
                                            }
                                        });
                                return;
                            }

                        }

                    }
                }


                break;
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void handleResult(Result result) {
        // The decoded QR text is used directly as the student id to look up.
        final String studentId = result.getText();
        boolean found = false;
        // The loop does not stop at a match, so each list entry with this id opens its own dialog.
        for (int i = 0; i < studentList.size(); i++) {
            BusTrackingModel s = studentList.get(i);
            if (s.StudentId.equals(studentId)) {
                final String strMsg = s.StudentName + " - " + s.ClassName;
                Vibrator mVibrator = (Vibrator) main.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(100); // Vibrate for 100 milliseconds
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(strMsg);

                // An empty CheckTime marks a student not yet checked, and only then is the confirm
                // button offered.
                if (s.CheckTime.equals("")) {
                    dialog.setPositiveButton(StringUtil.GetResource("OK", "OK", main), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The scanner pauses after delivering a result, so every dialog button
                            // and the no-match path call resumeCameraPreview to keep scanning.
                            scannerView.resumeCameraPreview(BusTracking.this);
                            // The check is sent only after confirmation; studentList is not
                            // changed here, so this student's CheckTime stays as loaded.
                            new SendOTT(studentId).execute();
                        }
                    });
                } else {

                    // Example: with checkType 2 and a recorded time, the message shows the
                    // checked-out label followed by that time; any other checkType gets the
                    // checked-in label.
                    if (checkType == 2) {
                        dialog.setMessage(StringUtil.GetResource("Checked_out_at", "Checked out at", main) + ": " + s.CheckTime);
                    } else {
                        dialog.setMessage(StringUtil.GetResource("Checked_int_at", "Checked int at", main) + ": " + s.CheckTime);
                    }
                }
                // Cancel is added in both cases; for a student already checked it is the only
                // button.
                dialog.setNeutralButton(StringUtil.GetResource("CANCEL", "CANCEL", main), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scannerView.resumeCameraPreview(BusTracking.this);
                        dialog.dismiss();
                    }
                });
                AlertDialog msg = dialog.create();
                msg.show();
                found = true;
            }
        }

        // Unknown codes give no feedback; the preview simply resumes.
        if (!found) {
            scannerView.resumeCameraPreview(this);

        }
    }


    private void hidePDialog() {
        // Does nothing when no dialog is held, and clears the field after dismissing.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Fetches the students of the host's class ids and parses them with Gson into a local
     * StudentList; a parse failure is printed and leaves that local null.
     */
    private class GetListStudent extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {
            WebService sh = new WebService();
            // Making a request to url and getting response
            String studentListJson = sh.getStudentListByClassIds(main.stu.classIds);
            StudentList studentList = null;
            try {
                Gson g = new Gson();
                studentList = g.fromJson(studentListJson, StudentList.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reads the tracking-list field, not the parsed result; when it is empty only the
            // dialog is closed.
            if (studentList.size() == 0) {
                hidePDialog();
                return;
            }
            StudentBase self = new StudentBase();
            self.id = "all";
            self.name = StringUtil.GetResource("HỌ_VÀ_TEN", "HỌ VÀ TÊN", main);
            self.className = StringUtil.GetResource("TEN_LOP", "LỚP", main);
            hidePDialog();
        }

        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Loads the tracking entries for one date into studentList, the list that handleResult
     * searches.
     */
    private class GetListStudentUnCheck extends AsyncTask<String, Void, Void> {

        private String date;

        public GetListStudentUnCheck(String date) {
            this.date = date;
        }

        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            //Webservice get bus tracking
            // Making a request to url and getting response

            WebService sh = new WebService();
            ArrayList<String> strIds = new ArrayList<String>();
            // Example: classes with ids A1 and B2 join to "A1,B2"; with no classes the joined
            // string is empty.
            for (int i = 0; i < main.stu.lstClass.size(); i++) {
                strIds.add(main.stu.lstClass.get(i).Id);
            }

            String strClassIds = TextUtils.join(",", strIds);


            // Assigned on the background thread; scans handled before this completes still search
            // the previous list.
            studentList = WebService.getListBusTracking(strClassIds, date, main.stu.id, checkType);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hidePDialog();
        }

        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Sends one check-in or check-out for the scanned student and reports the outcome in a toast.
     */
    private class SendOTT extends AsyncTask<String, Void, Void> {

        private String studentIds;
        private String content = "";

        public SendOTT(String studentIds) {
            this.studentIds = studentIds;
        }

        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            WebService sh = new WebService();
            // The sender's id and user name come from preferences, while the full name and user
            // type come from the host activity.
            String userId = sharedPreferences.getString("STUDENTID", "");
            String userName = sharedPreferences.getString("USERNAME", "");
            String fullName = main.stu.studentName;
            int usertype = main.UserType;
            // The server reply is kept in content so onPostExecute can choose the success or
            // failure message with StringUtil.isSucceeded.
            content = sh.sendCheckInOut(studentIds, checkType, main.stu.schoolId, userId, userName, fullName, usertype, main);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hidePDialog();
            Toast.makeText(context, StringUtil.isSucceeded(content) ? StringUtil.GetResource("Gui_thong_tin_thanh_cong", "Message has sent to student", main) : StringUtil.GetResource("That_bai", "Thất bại", main), Toast.LENGTH_SHORT).show();

        }

        protected void onProgressUpdate(Void... values) {
        }
    }

}
