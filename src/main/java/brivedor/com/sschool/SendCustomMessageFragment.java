/*
 * Lets the user write one text message and send it to the students, staff or classes already
 * picked in the host activity's shared sending state, where Type 1, 2 and 3 select the recipient
 * kind. onCreateView builds a recipient summary, a live character counter and a send button. The
 * button turns the selected entries into a star-joined id string and asks for confirmation.
 * Confirming starts ProcessMessage, which sends the message through the matching web service call
 * off the UI thread and then swaps back to the matching list screen. The message, the id string
 * and the result code pass between these steps through the fragment's public fields.
 */
package brivedor.com.sschool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import brivedor.com.RootActivity;
import brivedor.com.model.Staff;
import brivedor.com.model.Student;
import brivedor.com.model.iClasses;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

public class SendCustomMessageFragment extends Fragment {
    /**
     * Filled by the send button before ProcessMessage starts, which reads both; ids holds the
     * selected recipient ids joined with "*".
     */
    public String message,ids;
    public RootActivity main;
    private SharedPreferences sharedPreferences;
    private ListView listview;
    private Context context;
    EditText msContent;
    /**
     * Result code written by the background call; only 1 counts as success in onPostExecute. If
     * the call throws, the value from before the call is kept, which is 0 for a fresh fragment.
     */
    public int ret;
    TextView llMsgInfo;
    TextView llNotice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be a RootActivity; its sendingSms object supplies the
        // Type, the selection and the recipient lists used throughout this fragment.
        this.main = (RootActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_send_message, container, false);
        this.context = view.getContext();

        msContent = (EditText) view.findViewById(R.id.inputMsg);
        msContent.setHint(StringUtil.GetResource("Noi_dung_tin_nhan", "Nội dung tin nhắn", main));
        llNotice = (TextView) view.findViewById(R.id.llNotice);
        llMsgInfo = (TextView) view.findViewById(R.id.llMsgInfo);
        // For Types 1 and 2 the count is the number of entries in selectedIds, including any whose
        // value is false.
        String notice = StringUtil.GetResource("Tin_nhan_nay_se_duoc_gui_den", "Tin nhắn này sẽ được gửi đến", main)  + " " + main.sendingSms.selectedIds.size();
        if(main.sendingSms.Type == 1)
            notice += " " + StringUtil.GetResource("Hoc_sinh", "Học sinh", main);
        else if(main.sendingSms.Type == 2)
            notice += " " + StringUtil.GetResource("Nhan_su", "Nhân sự", main);
        else if(main.sendingSms.Type == 3){
            // Type 3 rebuilds the notice: it sums studentCount of each class whose selection value
            // is true, then names the number of selection entries as the class count. For example,
            // two selected classes of 30 and 25 students give 55 students of 2 classes.
            int totalStudent = 0;
            for(int i = main.sendingSms.selectedIds.size()-1;i>=0;i--){
                if(main.sendingSms.selectedIds.valueAt(i)) {
                    // Keys of selectedIds are positions in lstClasses, so the list must still hold
                    // the entries the selection was made against.
                    iClasses aClass = main.sendingSms.lstClasses.get(main.sendingSms.selectedIds.keyAt(i));
                    totalStudent += aClass.studentCount;
                }
            }

            notice = StringUtil.GetResource("Tin_nhan_nay_se_duoc_gui_den", "Tin nhắn này sẽ được gửi đến", main) + " " + totalStudent;
            notice += " " + StringUtil.GetResource("hoc_sinh_cua", "học sinh của", main) + " " + main.sendingSms.selectedIds.size() + " " + StringUtil.GetResource("lop", "lớp", main);
        }

        llNotice.setText(notice);
        msContent.setFocusable(true);
        // Used by ProcessMessage to read the stored STUDENTID value.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        ImageButton btnSend = (ImageButton) view.findViewById(R.id.btnSend);

        msContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Show the character count and the number of SMS parts it takes
                int count_input=s.length();
                String message_info = "";
                message_info += count_input ;
                // Thresholds follow GSM SMS limits: 160 characters fit one message, while longer
                // text is split into parts of 153 characters each. For example, 200 characters
                // show "200 / 306 (2)" and 460 show "460 / (4+)". Length is counted in Java chars,
                // whatever characters the text holds.
                if(count_input  <= 160)
                    message_info += " / 160 (1)";
                else if(count_input>160 && count_input <= 153*2)
                    message_info += " / 306 (2)";
                else if(count_input>153*2 && count_input <= 153*3)
                    message_info += " / 459 (3)" ;
                else if(count_input > 153*3)
                    message_info += " / (4+)";
                llMsgInfo.setText(message_info);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Concatenating with "" turns the Editable into a String that is kept for the
                // background task.
                message = msContent.getText()+"";

                // A message of only whitespace counts as empty; a prompt is shown and nothing is
                // sent.
                if(message.trim().length() == 0) {
                    Toast.makeText(context, StringUtil.GetResource("Vui_long_nhap_noi_dung_tin_nhan", "Vui lòng nhập nội dung tin nhắn", main)+"", Toast.LENGTH_SHORT).show();
                }
                else{
                    // Reset on each press so ids from an earlier press do not carry over.
                    ids = "";
                    SparseBooleanArray selected = main.sendingSms.selectedIds;
                    // Goes from the highest index down to 0, so ids come out in reverse order.
                    // Index 0 is appended last and gets no "*" after it; a "*" left at the end
                    // (index 0 skipped) is dropped after the loop. For example, selected keys 2
                    // and 5 give "id5*id2". Entries whose value is false are skipped.
                    for(int i = selected.size() -1;i>=0;i--){
                        if(selected.valueAt(i)) {
                            if(main.sendingSms.Type == 1) {
                                Student aStudent = main.sendingSms.lstStudent.get(selected.keyAt(i));
                                if (aStudent.id != "all") {
                                    if (i == 0)
                                        ids += aStudent.id;
                                    else
                                        ids += aStudent.id + "*";
                                }
                            }
                            else if(main.sendingSms.Type == 2) {
                                Staff aStaff = main.sendingSms.lstStaffs.get(selected.keyAt(i));
                                if (aStaff.id != "all") {
                                    if (i == 0)
                                        ids += aStaff.id;
                                    else
                                        ids += aStaff.id + "*";
                                }
                            }
                            else if(main.sendingSms.Type == 3) {
                                iClasses aClass = main.sendingSms.lstClasses.get(selected.keyAt(i));
                                if (aClass.id != "all") {
                                    if (i == 0)
                                        ids += aClass.id;
                                    else
                                        ids += aClass.id + "*";
                                }
                            }
                        }
                    }
                    if (ids.endsWith("*"))
                        ids = ids.substring(0, ids.length() - 1);

                    // Nothing is sent unless the user confirms. The negative button only closes
                    // the dialog, leaving message and ids set until the next press.
                    new AlertDialog.Builder(main)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(StringUtil.GetResource("Canh_bao", "Cảnh báo", main))
                            .setMessage(StringUtil.GetResource("Ban_co_chac_muon_gui_tin_nay_di", "Bạn có chắc muốn gửi tin này đi", main) + " ?")
                            .setPositiveButton(StringUtil.GetResource("Gui", "Gửi", main), new DialogInterface.OnClickListener()

                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A new task instance is created for each confirmation because
                                    // an AsyncTask can be executed only once.
                                    new ProcessMessage().execute();
                                }
                            })
                            .setNegativeButton(StringUtil.GetResource("Bo_qua", "Bỏ qua", main), null).show();
                }
            }
        });

        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        Log.i("SEARCH", "search log");
        // This screen hides the filter and search items and shows only the back item, which
        // onOptionsItemSelected handles.
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.action_back).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_back:
                FragmentManager fragmentManager = main.getSupportFragmentManager();
                // Falls back to an empty Fragment when Type is not 1, 2 or 3, so the container is
                // still replaced.
                Fragment mContent = new Fragment();
                if(main.sendingSms.Type == 1)
                    mContent = new ListStudentFragment();
                else if(main.sendingSms.Type == 2)
                    mContent = new ListStaffFragment();
                else if(main.sendingSms.Type == 3)
                    mContent = new LisClassFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, mContent).commit();
                // Closes the keyboard opened for the message field, since the field leaves the
                // screen with this fragment.
                main.hideKeyboard();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the web service call in doInBackground and reports the outcome in onPostExecute on the
     * UI thread. It reads the fields set by the send button and writes ret.
     */
    private class ProcessMessage extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try
            {
                // The stored STUDENTID value, or an empty string when none is stored, is passed to
                // the service as the sender id together with the activity's UserType.
                String studentId = sharedPreferences.getString("STUDENTID", "");

                // Any exception from these calls is swallowed, so a failed request reaches
                // onPostExecute with ret unchanged from before the call.
                if(main.sendingSms.Type == 1)
                    ret = WebService.sendMessageToStudent(ids, message, studentId, main.UserType);
                else if(main.sendingSms.Type == 2)
                    ret = WebService.sendMessageToStaff(ids, message, studentId, main.UserType);
                else if(main.sendingSms.Type == 3)
                    ret = WebService.sendMessageToClasses(ids, message, studentId, main.UserType);
            }
            catch(Exception ex)
            { }

            return null;
        }

        @Override
        protected void onPreExecute(){}

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(Void result) {
            // On success each Type shows the same queued-notice toast, returns to its own list
            // screen and sets its title. Any other ret value shows a no-permission message and
            // keeps this screen with the typed text.
            if(ret == 1){
                if(main.sendingSms.Type == 1){
                    Toast.makeText( context, StringUtil.GetResource("Da_dat_lenh_thanh_cong_Vui_long_cho_trong_it_phut_he_thong_dang_tien_hanh_gui_thong_bao", "Đã đặt lệnh thành công. Vui lòng chờ trong ít phút, hệ thống đang tiến hành gửi thông báo", main) + ".", Toast.LENGTH_SHORT).show();
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new ListStudentFragment()).commit();
                    main.setTitle("" + StringUtil.GetResource("Danh_sach_hoc_sinh", "Danh sách học sinh", main));
                }
                else  if(main.sendingSms.Type == 2){
                    Toast.makeText( context, StringUtil.GetResource("Da_dat_lenh_thanh_cong_Vui_long_cho_trong_it_phut_he_thong_dang_tien_hanh_gui_thong_bao", "Đã đặt lệnh thành công. Vui lòng chờ trong ít phút, hệ thống đang tiến hành gửi thông báo", main) + ".", Toast.LENGTH_SHORT).show();
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new ListStaffFragment()).commit();
                    main.setTitle("Danh sách nhân sự");
                }
                else if(main.sendingSms.Type == 3){
                    Toast.makeText( context, StringUtil.GetResource("Da_dat_lenh_thanh_cong_Vui_long_cho_trong_it_phut_he_thong_dang_tien_hanh_gui_thong_bao", "Đã đặt lệnh thành công. Vui lòng chờ trong ít phút, hệ thống đang tiến hành gửi thông báo", main) + ".", Toast.LENGTH_SHORT).show();
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new LisClassFragment()).commit();
                    main.setTitle("" + StringUtil.GetResource("Danh_sach_lop", "Danh sách lớp", main));
                }

                main.hideKeyboard();
            }
            else
                Toast.makeText( context, "" + StringUtil.GetResource("Ban_khong_co_quyen_gui_tin_nhan_Lien_he_voi_admin_de_biet_them_chi_tiet", "Bạn không có quyền gửi tin nhắn. Liên hệ với admin để biết thêm chi tiết", main), Toast.LENGTH_SHORT).show();
        }
    }
}
