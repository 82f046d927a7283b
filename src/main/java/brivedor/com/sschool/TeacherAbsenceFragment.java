/*
 * Lets a teacher pick a class and a day, see each student's absence status for this tab's session,
 * change one student's status, and send notices for selected students. onCreateView wires the
 * class dialog, the date picker, the list and the floating menu, then starts the first load for
 * today. Changing the class or date, and every finished update or send, goes through bindData,
 * which runs a LoadData task against WebService. The tasks share the pDialog field, the selected
 * class and date, and the absenceList/adapter pair that search, check-all and send read later.
 */
package brivedor.com.sschool;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import brivedor.com.RootActivity;
import brivedor.com.adapter.StudentAbsenceListAdapter;
import brivedor.com.model.AbsenceModel;
import brivedor.com.model.AbsenceResult;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shows the absence list of one class for one day and lets the teacher change a student's status
 * or send the list. The session comes from the "index" argument, where 0, 1 and 2 pick the Ca_ngay,
 * Buoi_sang and Buoi_chieu titles, and it goes with every web service call.
 */
public class TeacherAbsenceFragment extends Fragment {

    private ListView listView;
    /**
     * Holds the unfiltered rows of the last finished load; search and check-all build new adapters
     * from it, while the adapter set after a load holds a copy.
     */
    private List<AbsenceModel> absenceList = new ArrayList<AbsenceModel>();
    public Context context;
    private ProgressDialog pDialog;
    private SharedPreferences sharedPreferences;
    private int session = 0;
    public RootActivity main;
    private StudentAbsenceListAdapter adapter;
    private View rootView;
    private int selectedWeek = 0;
    /**
     * Position in main.stu.lstClass, kept in step with selectedClassId so the class dialog opens
     * with the current class checked.
     */
    private int selectedClassIndex = 0;
    /**
     * 1-based month, i.e. Calendar.MONTH + 1, so a Calendar month of 2 is stored as 3.
     */
    private int selectedMonth = 0;
    private int selectedDay = 0;
    /**
     * Stays empty while the class list is empty; LoadData sends whatever value it holds at run
     * time.
     */
    private String selectedClassId = "";
    private int checkAll = 0;

    /**
     * Shared by the date listener and every task start: its year, with selectedMonth and
     * selectedDay, forms the date sent to WebService.
     */
    private Calendar cal;
    public Button tvClasses;
    public Button tvDropDown;

    /**
     * Session title, shown as the heading of the status dialog that opens on a row click.
     */
    public String finalChooseTitle;

    public TeacherAbsenceFragment() {

    }

    @Override

    public View onCreateView(final LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_absence_for_teacher, container, false);

        // The hosting activity must be a RootActivity; its stu field supplies the class list, the
        // week value and the SMS flag used below.
        main = (RootActivity) getActivity();
        this.context = rootView.getContext();

        listView = (ListView) rootView.findViewById(R.id.list_student_review);

        absenceList = new ArrayList<AbsenceModel>();
        listView.setOnItemClickListener(new ListViewItemClickListener());
        adapter = new StudentAbsenceListAdapter(context, absenceList, 0);
        listView.setAdapter(adapter);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // getArguments() returns null when no Bundle was set, so the fragment must be created with
        // one. If the Bundle has no "index" key, session falls back to 0.
        session = getArguments().getInt("index", 0);

        setHasOptionsMenu(true);

        cal = Calendar.getInstance();

        // This year is used only by the first bindData call at the end of onCreateView.
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        selectedWeek = main.stu.weekResult.selected;
        selectedMonth = month + 1;

        tvClasses = (Button) rootView.findViewById(R.id.tvClasses);
        tvDropDown = (Button) rootView.findViewById(R.id.tvDropDown);

        String title = "";

        if (session == 0) {
            title = StringUtil.GetResource("Ca_ngay", "Cả ngày", main);
        } else if (session == 1) {
            title = StringUtil.GetResource("Buoi_sang", "Buổi sáng", main);
        } else if (session == 2) {
            title = StringUtil.GetResource("Buoi_chieu", "Buổi chiều", main);
        }

        // A fresh Calendar replaces the first one and becomes the shared date for the picker and
        // all later task starts.
        cal = Calendar.getInstance();
        final SimpleDateFormat dft = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String value = dft.format(cal.getTime());
        tvDropDown.setText(value);

        // Today's day and month start as the selection, so the first load fetches today's list.
        selectedDay = cal.get(Calendar.DAY_OF_MONTH);
        selectedMonth = cal.get(Calendar.MONTH) + 1;

        // Moves cal to the picked date, shows it as dd/MM/yyyy and reloads; monthOfYear is
        // 0-based, so a picked monthOfYear of 2 is stored as selectedMonth 3.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String value = dft.format(cal.getTime());
                tvDropDown.setText(value);

                selectedDay = cal.get(Calendar.DAY_OF_MONTH);
                selectedMonth = cal.get(Calendar.MONTH) + 1;
                bindData(cal.get(Calendar.YEAR), selectedMonth, selectedDay);

            }

        };
        tvDropDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picker opens at cal's current date, which is either today or the last picked
                // date.
                new DatePickerDialog(main, date, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();


            }
        });

        finalChooseTitle = title;

        // With an empty class list the button keeps its layout text and no class id is set.
        if (main.stu.lstClass.size() > 0) {
            selectedClassId = main.stu.lstClass.get(0).Id;
            tvClasses.setText(main.stu.lstClass.get(0).Name);
        }
        tvClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(StringUtil.GetResource("Chon_lop", "Chọn lớp", main));
                // Names are rebuilt on every click, so the dialog follows the current contents of
                // lstClass.
                String[] classNames = new String[main.stu.lstClass.size()];
                for (int i = 0; i < main.stu.lstClass.size(); i++) {
                    classNames[i] = main.stu.lstClass.get(i).Name;
                }

                // Picking a class stores its id and index before reloading, because LoadData reads
                // selectedClassId only when it runs.
                builder.setSingleChoiceItems(classNames, selectedClassIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        selectedClassId = main.stu.lstClass.get(which).Id;
                        selectedClassIndex = which;
                        bindData(cal.get(Calendar.YEAR), selectedMonth, selectedDay);
                        tvClasses.setText(main.stu.lstClass.get(which).Name);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        // The hint appears only while the button has no text, so it matters only if the date text
        // is cleared.
        value = "--" + StringUtil.GetResource("Chon_ngay", "Chọn ngày", main) + "--";
        // First load, for today's date and the first class when one exists.
        bindData(year, selectedMonth, selectedDay);
        tvDropDown.setHint(value);

        setFloatingButtonControls();

        return rootView;

    }


    /**
     * Each call starts its own load and nothing cancels earlier ones, so the load that finishes
     * last decides absenceList and the adapter.
     */
    public void bindData(int year, int month, int day) {
        new LoadData(year, month, day).execute();
    }

    /**
     * Links the floating menu to a dimmer view, so expanding the menu shows the dimmer and
     * collapsing hides it.
     */
    private void setFloatingButtonControls() {

        final View bckgroundDimmer = rootView.findViewById(R.id.background_dimmer);

        final FloatingActionsMenu floatingActionsMenu = (FloatingActionsMenu) rootView.findViewById(R.id.multiple_actions);

        FloatingActionButton fabReviews = (FloatingActionButton) rootView.findViewById(R.id.fabReviews);

        fabReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionsMenu.toggle();
                bckgroundDimmer.setVisibility(View.GONE);

                // Shows a short message when the adapter reports no selected students.
                if (adapter.getSelectedIds().size() == 0) {
                    Toast.makeText(context, StringUtil.GetResource("Ban_chua_chon_hoc_sinh", "Bạn chưa chọn học sinh", main), Toast.LENGTH_SHORT).show();
                }

            }
        });


        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                bckgroundDimmer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMenuCollapsed() {
                bckgroundDimmer.setVisibility(View.GONE);
            }
        });

    }

    /*Manage the search menu functionality*/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu passed in must already hold menu_search, action_checkall and action_send, since
        // each item is used without a null check.
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        final SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filtering runs only while the search view is on screen.
                if (searchView.isShown()) {
                    ArrayList<AbsenceModel> filteredModelList = new ArrayList<>();
                    String text = newText.toString().toLowerCase();

                    AbsenceModel absence;
                    for (int i = 0; i < absenceList.size(); i++) {
                        absence = absenceList.get(i);
                        String temp = StringUtil.ConvertStringTextToNonAccent(text.toString());
                        // Matching is a case- and accent-insensitive substring test on
                        // StudentName. It always runs over the full absenceList, never over the
                        // previous filtered result.
                        if (StringUtil.ConvertStringTextToNonAccent(absence.StudentName.toLowerCase()).contains(temp)) {
                            filteredModelList.add(absence);
                        }

                    }
                    // The new adapter covers only the matches and uses check-all value 0;
                    // absenceList is left as is, so clearing the text shows every row again.
                    adapter = new StudentAbsenceListAdapter(context, filteredModelList, 0);
                    listView.setAdapter(adapter);

                }

                return false;
            }
        });


        menu.findItem(R.id.action_checkall).setVisible(true);
        // action_send and action_checkall are shown only together, and only when allowSendSMS is
        // true.
        if (main.stu.allowSendSMS == false) {
            menu.findItem(R.id.action_send).setVisible(false);
            menu.findItem(R.id.action_checkall).setVisible(false);
        } else {
            menu.findItem(R.id.action_send).setVisible(true);
            menu.findItem(R.id.action_checkall).setVisible(true);
        }

        // The search item is hidden whatever the SMS flag is.
        menu.findItem(R.id.menu_search).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // checkAll starts at 0, the first press sets 1, and after that it alternates between 2 and
        // 1. The adapter is rebuilt from the full absenceList with that value, while plain loads
        // always pass 0.
        if (id == R.id.action_checkall) {
            if (checkAll != 0 && checkAll != 2) {
                checkAll = 2;
            } else {
                checkAll = 1;
            }
            adapter = new StudentAbsenceListAdapter(context, absenceList, checkAll);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            return true;
        } else if (id == R.id.action_send) {
            {
                // Sending needs at least one selected row, and a confirm dialog comes before any
                // request.
                if (adapter.getSelectedIds().size() == 0) {
                    Toast.makeText(context, StringUtil.GetResource("Ban_chua_chon_hoc_sinh_de_gui", "Bạn chưa chọn học sinh để gửi", main), Toast.LENGTH_SHORT).show();
                } else {

                    new AlertDialog.Builder(context)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(StringUtil.GetResource("Gui_diem_danh", "Gửi điểm danh", main))
                            .setMessage(StringUtil.GetResource("Ban_co_chac_chan_gui_thong_tin_diem_danh", "Bạn có chắc chắn gửi thông tin điểm danh", main))
                            .setPositiveButton(StringUtil.GetResource("Dong_y", "Đồng ý", main), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Selected ids are joined with commas, so ids 12 and 15 give
                                    // "12,15".
                                    String listId = TextUtils.join(",", adapter.getSelectedArrIds());
                                    // The send date is cal's year with selectedMonth and
                                    // selectedDay, i.e. the date shown on the button.
                                    new SendAbsenceTask(listId, cal.get(Calendar.YEAR), selectedMonth, selectedDay).execute();
                                }
                            })
                            .setNegativeButton(StringUtil.GetResource("Huy_bo", "Hủy bỏ", main), null).show();
                }
            }

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a single-choice dialog of four statuses for the tapped row; the row's current type is
     * the checked position, so types 0 to 3 line up with the entries in order.
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {


        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // Reads from whichever adapter is set, which may hold search results, so the model
            // matches the tapped row.
            final AbsenceModel absence = (AbsenceModel) adapterView.getItemAtPosition(i);

            int absenceType = absence.getAbsenceType();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(finalChooseTitle);

            String[] absenceTypes = new String[]{StringUtil.GetResource("Khong_nghi", "Not absence", main), StringUtil.GetResource("Nghi_co_phep", "Nghỉ có phép", main), StringUtil.GetResource("Nghi_khong_phep", "Nghỉ không phép", main), StringUtil.GetResource("Den_muon", "Late", main)};
            builder.setSingleChoiceItems(absenceTypes, absenceType, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The chosen position becomes the new status value, so the third entry sends
                    // 2.
                    new UpdateAbsenceTask(absence.StudentId, cal.get(Calendar.YEAR), selectedMonth, selectedDay, which).execute();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Writes one student's status for one day and session, then reloads the list.
     */
    private class UpdateAbsenceTask extends AsyncTask<String, Void, Void> {

        private int year = 0;
        private int month = 0;
        private int week = 0;
        private int day = 0;

        private String studentId = "";
        private String content = "";
        private int value = 0;

        public UpdateAbsenceTask(String studentId, int year, int month, int day, int value) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.studentId = studentId;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Runs off the main thread; the reply text is kept for onPostExecute.
            content = WebService.updateAbsence(studentId, day, year, month, value, session);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            hidePDialog();

            // Reloads with the date captured when the task was created, not with the current
            // selection.
            bindData(year, month, day);
            // Only a reply with ret 1 is a success; a refusal or a failed request shows That_bai.
            Toast.makeText(context, StringUtil.isSucceeded(content) ? StringUtil.GetResource("Cap_nhat_thanh_cong", "Cập nhật thành công", main) : StringUtil.GetResource("That_bai", "Thất bại", main), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Asks the web service to send notices for the comma-joined student ids for one day and this
     * session, then reloads that day and reports the outcome.
     */
    private class SendAbsenceTask extends AsyncTask<String, Void, Void> {

        private int year = 0;
        private int month = 0;
        private int week = 0;
        private int day = 0;

        private String studentIds = "";
        private String content = "";

        public SendAbsenceTask(String studentIds, int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.studentIds = studentIds;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Besides the ids and date, the request carries the user's id, name and user type
            // taken from main.
            content = WebService.sendAbsence(main.stu.id, main.stu.studentName, main.UserType, studentIds, session, year, month, day, main);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            hidePDialog();

            // Reloads the day the send was made for, so the list shows the state after sending.
            bindData(year, month, day);
            Toast.makeText(context, StringUtil.isSucceeded(content) ? StringUtil.GetResource("Da_dat_lenh_thanh_cong_Vui_long_cho_trong_it_phut_he_thong_dang_tien_hanh_gui_thong_bao", "Đã đặt lệnh thành công. Vui lòng chờ trong ít phút, hệ thống đang tiến hành gửi thông báo", main) + "." : StringUtil.GetResource("That_bai", "Thất bại", main), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Fetches the absences of selectedClassId for one day and session. The class id is read
     * when the load runs, not when it is created.
     */
    private class LoadData extends AsyncTask<String, Void, Void> {

        private int year = 0;
        private int month = 0;
        private int day = 0;

        private AbsenceResult absenceResult;

        public LoadData(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        protected void onPreExecute() {
            // Each task stores its own dialog in the shared pDialog field, so hidePDialog
            // dismisses whichever dialog was opened last.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            absenceResult = WebService.getListAbsenceByClass(selectedClassId, session, year, month, day);
            // absenceList is replaced on the background thread. Search and check-all read this field
            // afterwards.
            absenceList = absenceResult.ret;
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            // When the result is null or empty, an empty list and adapter replace the previous
            // ones, so no rows of the earlier class or date remain on screen.
            if (absenceList == null || absenceList.size() == 0) {
                absenceList = new ArrayList<AbsenceModel>();
                adapter = new StudentAbsenceListAdapter(context, absenceList, 0);
                listView.setAdapter(adapter);
                hidePDialog();
            } else {
                // The adapter gets a copy, so it never shares the list object that absenceList points
                // to.
                ArrayList<AbsenceModel> filteredModelList = new ArrayList<>();

                AbsenceModel absence;
                for (int i = 0; i < absenceList.size(); i++) {
                    absence = absenceList.get(i);
                    filteredModelList.add(absence);
                }
                adapter = new StudentAbsenceListAdapter(context, filteredModelList, 0);
                listView.setAdapter(adapter);
                // Scrolls toward position 20 after the new rows are set.
                listView.smoothScrollToPosition(20);
                hidePDialog();
            }

        }
    }

    /**
     * Dismisses and clears the shared dialog; a second call does nothing because the field is
     * already null.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
