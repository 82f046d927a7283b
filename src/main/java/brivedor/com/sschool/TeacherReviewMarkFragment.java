/*
 * Shows a teacher's list of student review marks for one class and one period, and lets the
 * teacher edit one student's review, write one note to several students, or send reviews. The
 * "index" argument sets the period kind (1 week, 2 month, 3 date), and each pick in the class,
 * week, month or date chooser calls bindData, whose LoadData task fetches rows through WebService
 * and rebuilds the list adapter. The fields selectedClassId, selectedMonth, selectedWeek,
 * selectedDay and cal hold the current filter, read by every write task, and each write task calls
 * bindData again when it finishes. All tasks share the single pDialog field, shown in onPreExecute
 * and cleared by hidePDialog. Comment templates load in parallel through GetListReviewTemplate,
 * and row taps open the template dialog only once templateList is non-empty.
 */
package brivedor.com.sschool;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import brivedor.com.RootActivity;
import brivedor.com.adapter.StudentReviewMarkListAdapter;
import brivedor.com.model.ReviewMarkModel;
import brivedor.com.model.ReviewMarkResult;
import brivedor.com.model.ReviewTemplateModel;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Must be created with an arguments Bundle and hosted by a RootActivity, because onCreateView
 * reads "index" from getArguments() and casts getActivity() to RootActivity without checks.
 */
public class TeacherReviewMarkFragment extends Fragment{
    private View rootView;
    /**
     * Rows from the latest LoadData, unfiltered; search filtering and check-all read this list,
     * while the adapter may hold a copy or a filtered subset of it.
     */
    private List<ReviewMarkModel> rvmList = new ArrayList<>();
    private StudentReviewMarkListAdapter adapter;
    private ProgressDialog pDialog;
    private SharedPreferences sharedPreferences;
    public RootActivity main;
    public Context context;
    private ListView listView;
    /**
     * 1 selects by week, 2 by month, 3 by date; any other value leaves tvDropDown without a click
     * listener, sets an empty hint and triggers no initial load.
     */
    private int ReviewType = 0;
    /**
     * Used both as a week Value sent to the server and as a 1-based position into
     * weekResult.source (see the dialog preselection and the LoadData label); 0 means no week
     * chosen.
     */
    private int selectedWeek = 0;
    /**
     * Calendar month plus one, so 1 to 12; it is set to the current month in every mode, so week
     * and date loads started from the class chooser still carry it.
     */
    private int selectedMonth = 0;
    /**
     * Day of year from Calendar.DAY_OF_YEAR, for example 32 for 1 February; only date mode sets
     * it, so it stays 0 in week and month modes.
     */
    private int selectedDay = 0;
    /**
     * Class id sent to the server; it stays empty if main.stu.lstClass has no entries, and loads
     * then run with an empty id.
     */
    private String selectedClassId = "";
    /**
     * Position of the chosen class, used only to preselect it when the class chooser reopens.
     */
    private int selectedClassIndex = 0;

    /**
     * Selection mode passed as the adapter's third argument: 0 at start, then each check-all tap
     * alternates it, so taps give 1, 2, 1, 2 and so on.
     */
    private int checkAll = 0;

    /**
     * Comment templates for the school; the integers in each row's CommentIndexs are positions in
     * this list.
     */
    private List<ReviewTemplateModel> templateList = new ArrayList<>();
    /**
     * Title for the week and month choosers; assigned after the listeners are built, which is fine
     * because they read it only when clicked.
     */
    public String finalChooseTitle;
    /**
     * Current date, moved by the date picker in date mode; every write task takes its year from
     * this field at the time it is started.
     */
    private Calendar cal;
    public Button tvClasses, tvDropDown;
    /**
     * Points at the tapped row's own CommentIndexs list, not a copy, so checking or unchecking in
     * the dialog changes that model's list directly.
     */
    private List<Integer> selectedItems;
    /**
     * Template texts of the checked items, rebuilt in template order on every toggle to fill the
     * notes box.
     */
    private List<String> selectedCommentString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String choose = "";
        rootView = inflater.inflate(R.layout.fragment_review_marks_for_teacher,container, false);
        main = (RootActivity) getActivity();
        context = rootView.getContext();
        listView = (ListView) rootView.findViewById(R.id.list_student_review);
        rvmList = new ArrayList<ReviewMarkModel>();
        listView.setOnItemClickListener(new ListViewItemClickListener());
        // An empty adapter is attached at once so the list and the selection calls made by the
        // floating button have an adapter before the first load finishes.
        adapter = new StudentReviewMarkListAdapter(context, rvmList, 0);
        listView.setAdapter(adapter);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing "index" key gives 0, which matches none of the three modes.
        ReviewType = getArguments().getInt("index", 0);
        // Needed so the fragment receives onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);
        cal = Calendar.getInstance();
        // Captured once; week, month and class chooser reloads always send this year, while date
        // mode sends the year from the picker.
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        // Default week from the host's week data; 0 here means no week is preselected and no
        // initial load runs in week mode.
        selectedWeek = main.stu.weekResult.selected;
        // Calendar.MONTH counts from 0, so January (0) becomes 1.
        selectedMonth = month + 1;
        tvClasses = (Button) rootView.findViewById(R.id.tvClasses);
        tvDropDown = (Button) rootView.findViewById(R.id.tvDropDown);

        if (ReviewType == 1) {
            choose = StringUtil.GetResource("Chon_tuan","Chọn tuần",main);
            tvDropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(finalChooseTitle);
                    // One label per week entry, in the same order as weekResult.source.
                    String[] weekNames = new String[main.stu.weekResult.source.size()];
                    for (int iz = 0; iz < main.stu.weekResult.source.size(); iz++) {
                        weekNames[iz] = main.stu.weekResult.source.get(iz).Text;
                    }
                    // The checked row is selectedWeek - 1, so week 5 highlights the fifth label;
                    // with selectedWeek 0 the value is -1, which AlertDialog treats as no row
                    // checked.
                    builder.setSingleChoiceItems(weekNames, selectedWeek - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Stores the entry's Value, not the tapped position; the preselection
                            // above and the label in LoadData read position selectedWeek - 1, so
                            // they line up when each Value equals its position plus one.
                            selectedWeek = main.stu.weekResult.source.get(id).Value;
                            // Week mode sends month 0 and day 0 so only the week filters the rows.
                            bindData(year, 0, selectedWeek, 0);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        else if (ReviewType == 2) {
            choose = StringUtil.GetResource("Chon_thang","Chọn tháng",main);
            tvDropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(finalChooseTitle);
                    // Twelve fixed labels, built as the month word plus a number from 1 to 12.
                    String[] monthNames = new String[12];
                    for (int iz = 1; iz <= 12; iz++) {
                        monthNames[iz - 1] = StringUtil.GetResource("Thang","Tháng",main) + " "+ iz;
                    }
                    builder.setSingleChoiceItems(monthNames, selectedMonth - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The chooser position counts from 0, so tapping the third label (id
                            // 2) selects month 3.
                            selectedMonth = id + 1;
                            // Passes the current selectedWeek along with the month; day is 0.
                            bindData(year, selectedMonth, selectedWeek, 0);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });
        }
        else if (ReviewType == 3) {
            choose = StringUtil.GetResource("Chon_ngay","Chọn ngày",main);
            // A new Calendar set to now, so date mode starts on today's date.
            cal = Calendar.getInstance();

            final SimpleDateFormat dft = new SimpleDateFormat("dd/MM/yyyy", Locale
                    .getDefault());
            // Today's date is shown on the button at once, so date mode never shows the hint set
            // further down.
            final String finalDateSelected = dft.format(cal.getTime());
            tvDropDown.setText(finalDateSelected);
            // Set before the initial load below, which therefore always runs in date mode because
            // a day of year is at least 1.
            selectedDay = cal.get(Calendar.DAY_OF_YEAR);
            final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // Writing the picked date into the shared cal makes the picker reopen on that
                    // date and makes later write tasks use its year.
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    String pickedDate = dft.format(cal.getTime());
                    tvDropDown.setText(pickedDate);
                    selectedDay = cal.get(Calendar.DAY_OF_YEAR);
                    // Uses the year from the picker, not the captured year, and sends month and
                    // week as 0.
                    bindData(year,0,0, selectedDay);
                }
            };
            tvDropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                        public void onClick(View view) {
                    // DatePicker months are 0-based like Calendar.MONTH, so the fields are passed
                    // straight through.
                    new DatePickerDialog(main, date, cal
                            .get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
        }
        finalChooseTitle = choose;

        // Defaults to the first class; with no classes the button keeps its layout text and
        // selectedClassId stays empty.
        if (main.stu.lstClass.size() > 0){
            selectedClassId = main.stu.lstClass.get(0).Id;
            tvClasses.setText(main.stu.lstClass.get(0).Name);
        }
        tvClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(StringUtil.GetResource("Chon_lop","Chọn lớp",main));
                String[] sourceClasses = new String[main.stu.lstClass.size()];
                for (int iz = 0; iz < main.stu.lstClass.size(); iz++) {
                    sourceClasses[iz] = main.stu.lstClass.get(iz).Name;
                }
                builder.setSingleChoiceItems(sourceClasses, selectedClassIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Id and index are updated together so the next opening of the chooser
                        // highlights this class.
                        selectedClassId = main.stu.lstClass.get(id).Id;
                        selectedClassIndex = id;
                        // Reloads with all three filter fields as they stand; for example in week
                        // mode selectedMonth still holds the current month and selectedDay is 0.
                        bindData(year, selectedMonth, selectedWeek, selectedDay);
                        tvClasses.setText(main.stu.lstClass.get(id).Name);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
        String tmpStr="";

        if (ReviewType == 1) {
            tmpStr = "--"+StringUtil.GetResource("Chon_tuan","Chọn tuần",main)+"--";
            // Week mode loads at start only when weekResult.selected is non-zero; month mode
            // always loads because selectedMonth is at least 1.
            if (selectedWeek != 0) {
                bindData(year, 0, selectedWeek, 0);
            }
        }
        else if (ReviewType == 2) {
            tmpStr = "--"+StringUtil.GetResource("Chon_thang","Chọn tháng",main)+"--";
            if (selectedMonth != 0) {
                bindData(year, selectedMonth, 0, 0);
            }
        }
        else if (ReviewType == 3) {
            tmpStr = "--"+StringUtil.GetResource("Chon_ngay","Chọn ngày",main)+"--";
            if(selectedDay != 0) {
                bindData(year, 0, 0, selectedDay);
            }
        }

        // The hint only appears while the button has no text, which is the case in week and month
        // modes until the first load fills in the label.
        tvDropDown.setHint(tmpStr);
        setFloatingButtonControls();
        // Template loading runs beside the first LoadData; both finish by calling hidePDialog on
        // the shared progress dialog.
        new GetListReviewTemplate().execute();
        return rootView;
    }

    /**
     * Starts a new LoadData for the given period; class and review type are read from fields when
     * the task runs, not when it is created.
     */
    public void bindData(int year, int month, int week, int day) {
        new LoadData(year, month, week, day).execute();
    }

    /**
     * Fetches rows on a background thread and rebuilds the list on the UI thread; the period
     * travels in the constructor fields so a later change to the selection fields does not alter
     * an already started load.
     */
    private class LoadData extends AsyncTask<String, Void, Void> {

        private int year = 0;
        private int month = 0;
        private int week = 0;
        private int day = 0;

        public LoadData(int year, int month, int week, int day) {
            this.year = year;
            this.month = month;
            this.week = week;
            this.day = day;
        }
        private ReviewMarkResult reviewMarkResult;
        @Override
        protected void onPreExecute() {
            // Replaces the shared pDialog; whichever task calls hidePDialog next closes this one.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu","Đang cập nhật dữ liệu",main));
            pDialog.show();
        }
        @Override
        protected Void doInBackground(String... arg0) {
            String id = sharedPreferences.getString("STUDENTID",
                    "");
            String token = sharedPreferences.getString("TOKEN",
                    "");
            // The result's ret list becomes the new rvmList, which the search filter and check-all
            // then read.
            reviewMarkResult = WebService.getReviewMarkByClass(selectedClassId, ReviewType,year,month,week,day);
            rvmList = reviewMarkResult.ret;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Refreshes the chooser label: week mode shows the text at position selectedWeek - 1,
            // month mode the number; date mode keeps the text set by the picker.
            if (ReviewType == 1) {
                if (selectedWeek != 0) {
                    tvDropDown.setText(StringUtil.GetResource("Tuan", "Tuần", main) + ": " + main.stu.weekResult.source.get(selectedWeek - 1).Text);
                }
            }
            else if (ReviewType == 2) {
                if (selectedMonth != 0) {
                    tvDropDown.setText(StringUtil.GetResource("Thang","Tháng",main) + ": " +selectedMonth);
                }
            }
            // A null or empty result puts an empty list and adapter in place of the previous
            // ones, so no rows of the earlier class or period stay on screen.
            if(rvmList == null || rvmList.size() == 0) {
                rvmList = new ArrayList<ReviewMarkModel>();
                adapter = new StudentReviewMarkListAdapter(context, rvmList, 0);
                listView.setAdapter(adapter);
                hidePDialog();
            } else {
                // The adapter receives its own copy of the rows, so it does not share the
                // ArrayList object held in rvmList.
                ArrayList<ReviewMarkModel> listForAdapter = new ArrayList<>();
                for (int k = 0; k < rvmList.size(); k++) {
                    listForAdapter.add(rvmList.get(k));
                }
                adapter = new StudentReviewMarkListAdapter(context, listForAdapter, 0);
                listView.setAdapter(adapter);
                hidePDialog();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }


    /**
     * Wires the floating action menu: a dimmer view is shown while the menu is open, and the
     * reviews button opens the group review dialog only if the adapter has selected students.
     */
    private void setFloatingButtonControls() {
        final View bckgroundDimmer = rootView.findViewById(R.id.background_dimmer);

        final FloatingActionsMenu floatingActionsMenu = (FloatingActionsMenu)rootView.findViewById(R.id.multiple_actions);
        final FloatingActionButton fabMessagePanel = (FloatingActionButton) rootView.findViewById(R.id.fabReviews);

        fabMessagePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling collapses the open menu; the dimmer is also hidden here so it is gone
                // before the dialog or toast appears.
                floatingActionsMenu.toggle();
                bckgroundDimmer.setVisibility(View.GONE);
                // Reads selections from the current adapter, which may be a filtered or check-all
                // adapter built later than the one from the last load.
                if(adapter.getSelectedIds().size() != 0) {
                    showPopupGroupReview();
                } else {
                    Toast.makeText(context, StringUtil.GetResource("Ban_chua_chon_hoc_sinh","Bạn chưa chọn học sinh",main), Toast.LENGTH_SHORT).show();
                }
            }
        });

        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener(){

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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Live search filter over rvmList; each text change builds a fresh adapter with the
        // matching rows.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Filters only while the search field is on screen, so text changes while it is
                // hidden leave the list as it is.
                if (searchView.isShown()) {
                    ArrayList<ReviewMarkModel> newList = new ArrayList<ReviewMarkModel>();
                    String newText = s.toString().toLowerCase();
                    for (int x = 0; x < rvmList.size(); x++) {
                        ReviewMarkModel lstTemp = rvmList.get(x);
                        // Query and each name are lowercased and passed through the same
                        // StringUtil conversion, so both sides are compared in one form; an empty
                        // query matches every name because any string contains the empty string.
                        newText = StringUtil.ConvertStringTextToNonAccent(newText.toString());
                        String tmpName = StringUtil.ConvertStringTextToNonAccent(lstTemp.StudentName.toLowerCase());

                        if (tmpName.contains(newText)) {
                            newList.add(lstTemp);
                        }
                    }
                    // The filtered adapter is built with mode 0, so the check-all mode is not
                    // carried over to the filtered list.
                    adapter = new StudentReviewMarkListAdapter(context, newList, 0);
                    listView.setAdapter(adapter);
                }
                return false;
            }
        });
        // Send and check-all are offered only when the user may send messages; both are hidden
        // otherwise.
        if(main.stu.allowSendSMS)
        {
            MenuItem sendItem = menu.findItem(R.id.action_send);
            sendItem.setVisible(true);
            MenuItem checkAllItem = menu.findItem(R.id.action_checkall);
            checkAllItem.setVisible(true);
        }
        else {
            MenuItem sendItem = menu.findItem(R.id.action_send);
            sendItem.setVisible(false);
            MenuItem checkAllItem = menu.findItem(R.id.action_checkall);
            checkAllItem.setVisible(false);
        }
        // The search item is hidden in every case, so the query listener above runs only if the
        // search view is shown another way.
        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        menuSearch.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_send:
                // Sending needs at least one selected student; otherwise only a toast is shown and
                // nothing is sent.
                if(adapter.getSelectedIds().size() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(StringUtil.GetResource("Gui_nhan_xet","Gửi nhận xét",main))
                            .setMessage(StringUtil.GetResource("Ban_co_chac_chan_gui_danh_gia_nhan_xet","Are you sure to sent",main))
                            .setPositiveButton(StringUtil.GetResource("Dong_y","Đồng ý",main), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    // Selected ids are comma-joined, so two selected ids A and B
                                    // become "A,B".
                                    String studentIds = TextUtils.join(",", adapter.getSelectedArrIds());
                                    // The period is taken from the selection fields at the moment
                                    // of confirming, with the year from cal.
                                    new SendReviewMarkTask(studentIds, cal.get(Calendar.YEAR), selectedMonth, selectedWeek, selectedDay).execute();
                                }
                            })
                            .setNegativeButton(StringUtil.GetResource("Huy_bo","Cancel",main), null)
                            .show();
                } else {
                    Toast.makeText(context, StringUtil.GetResource("Ban_chua_chon_hoc_sinh_de_gui","Bạn chưa chọn học sinh để gửi",main), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_checkall:
                // Moves 0 or 2 to 1 and 1 to 2, so the first tap always uses mode 1.
                if (checkAll == 0 || checkAll == 2) {
                    checkAll = 1;
                } else {
                    checkAll = 2;
                }
                // Check-all is always applied over the full rvmList, so an active search filter is
                // replaced by the whole list.
                adapter = new StudentReviewMarkListAdapter(context, rvmList, checkAll);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends reviews for the joined student ids, then reloads the same period and shows a toast
     * chosen by StringUtil.isSucceeded on the server's reply.
     */
    private class SendReviewMarkTask extends AsyncTask<String, Void, Void> {
        private int year = 0;
        private int month = 0;
        private int week = 0;
        private int day = 0;
        private String studentIds = "";
        private String content = "";

        public SendReviewMarkTask(String studentIds, int year, int month, int week, int day) {
            this.year = year;
            this.month = month;
            this.week = week;
            this.day = day;
            this.studentIds = studentIds;
        }
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu","Đang cập nhật dữ liệu",main));
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Sender details come from main.stu and main.UserType; the review type is read from
            // the field when the task runs.
            content = WebService.sendReviewMark(main.stu.id, main.stu.studentName, main.UserType, studentIds, ReviewType, year, month, week, day);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hidePDialog();
            // Reloads with the period the task was created with, so the list reflects the state
            // after sending.
            bindData(year, month, week, day);
            Toast.makeText(context, StringUtil.isSucceeded(content) ? StringUtil.GetResource("Da_dat_lenh_thanh_cong_Vui_long_cho_trong_it_phut_he_thong_dang_tien_hanh_gui_thong_bao","Đã đặt lệnh thành công. Vui lòng chờ trong ít phút, hệ thống đang tiến hành gửi thông báo",main) + "." : StringUtil.GetResource("That_bai","Thất bại",main), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    /**
     * Dialog for one student's comment and notes, prefilled from the model; its update button
     * sends only the notes and the row id through UpdateStudentReview for the current period.
     */
    void showPopupEditNotes(final ReviewMarkModel item) {
            final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.dialog_send_review_one_student);
            dialog.setTitle(StringUtil.GetResource("Thong_bao","Thông báo",main));

            getResources();
            TextView title = (TextView) dialog.findViewById(R.id.DialogTitle);
            title.setText(StringUtil.GetResource("Noi_dung","Content",main));

            final EditText txtComment = (EditText) dialog.findViewById(R.id.txtComment);
            txtComment.setText(item.CommentText);

            final EditText txtNotes = (EditText) dialog.findViewById(R.id.txtNotes);
            txtNotes.setText(item.Notes);

            Button dialogButtonSendCancel = (Button) dialog.findViewById(R.id.btnCanel);
            dialogButtonSendCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button dialogButtonClose = (Button) dialog.findViewById(R.id.btnClose);
            dialogButtonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The dialog is shown first and the remaining labels and the update listener are set
            // afterwards, which works because the content view was set above.
            dialog.show();

            final Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
            btnSend.setText(StringUtil.GetResource("Cap_nhat","Cập nhật",main));

        dialogButtonSendCancel.setText(StringUtil.GetResource("Bo_qua","Bỏ qua",main));
            final TextView tvLine1 = (TextView) dialog.findViewById(R.id.tvLine1);
            final TextView tvLine2 = (TextView) dialog.findViewById(R.id.tvLine2);

        tvLine1.setText(StringUtil.GetResource("Nhan_xet","Nhận xét",main));
        tvLine2.setText(StringUtil.GetResource("Nhan_xet_bo_sung","Nhận xét bổ sung",main));
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String studentIds = TextUtils.join(",", adapter.getSelectedArrIds());
                    String comment = txtComment.getText().toString();
                    String notes = txtNotes.getText().toString();

                    // Passes an empty string as the comment, so only the edited notes are stored
                    // for this student.
                    final UpdateStudentReview task = new UpdateStudentReview(item.Id, "", notes, cal.get(Calendar.YEAR), selectedMonth, selectedWeek, selectedDay);
                    task.execute();

                    dialog.dismiss();
                }
            });
        }

    /**
     * Row tap handler: opens a multi-choice dialog of comment templates for the tapped student
     * with an extra notes box; a tap does nothing while templateList is empty.
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id)
        {
            // Cleared on each tap so texts from an earlier student are not carried into this
            // dialog.
            selectedCommentString = new ArrayList<>();
            if(templateList.size()>0) {
                ReviewMarkModel rvm = (ReviewMarkModel) a.getItemAtPosition(position);
                // Checked flags come from the row's CommentIndexs; for example indexes [0, 2] with
                // three templates give {true, false, true}.
                boolean[] checkedItems = new boolean[templateList.size()];
                String[] commentArr = new String[templateList.size()];

                selectedItems = rvm.CommentIndexs;
                for (int i = 0; i < templateList.size(); i++) {
                    commentArr[i] = templateList.get(i).Comment;
                    if (selectedItems.contains(i)) {
                        checkedItems[i] = true;
                    } else {
                        checkedItems[i] = false;
                    }
                }

                // The notes box starts with the row's notes, but any toggle below replaces its
                // whole text with the joined template comments, dropping what was typed.
                final EditText taskEditText = new EditText(context);
                taskEditText.setText(rvm.Notes);
                taskEditText.setHint(StringUtil.GetResource("Nhan_xet_bo_sung", "Nhận xét bổ sung", main));


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(rvm.StudentName);
                builder.setMultiChoiceItems(commentArr, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Rebuilds the text from scratch in template order, so checking template 2
                        // and then template 0 still gives "comment 0, comment 2".
                        selectedCommentString = new ArrayList<>();
                        if (isChecked) {
                            selectedItems.add(which);
                        } else if (selectedItems.contains(which)) {
                            // Integer.valueOf makes remove() drop the value, not the element at
                            // position which; with [2, 0] unchecking 0 leaves [2], where remove(0)
                            // as an int would remove the 2.
                            selectedItems.remove(Integer.valueOf(which));
                        }
                        for (int i = 0; i < templateList.size(); i++) {
                            String commentString = templateList.get(i).Comment;
                            if(selectedItems.contains(i)){
                                selectedCommentString.add(commentString);
                            }
                        }
                        String comments = TextUtils.join(", ", selectedCommentString);
                        taskEditText.setText(comments);
                    }
                }).setPositiveButton(StringUtil.GetResource("OK", "OK", main), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Indexes are joined in the order they sit in the list, which is click
                        // order after the prefilled ones, for example "0,2"; no selection gives an
                        // empty string.
                        String indexs = TextUtils.join(",", selectedItems);
                        // An empty notes box is sent as the text "-1" in place of notes.
                        String notes = !taskEditText.getText().toString().equals("") ? taskEditText.getText().toString() : "-1";
                        // Saves notes and template indexes for the tapped student using the
                        // current selection fields and the year from cal.
                        UpdateStudentReviewFull full = new UpdateStudentReviewFull(rvm.Id,notes,cal.get(Calendar.YEAR), selectedMonth, selectedWeek, selectedDay, indexs);
                        full.execute();
                    }
                }).setNegativeButton(StringUtil.GetResource("CANCEL", "CANCEL", main), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setView(taskEditText);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Saves one student's notes and comment indexes, then reloads the same period and shows a
     * success or failure toast chosen by StringUtil.isSucceeded on the reply.
     */
    private class UpdateStudentReviewFull extends AsyncTask<String, Void, Void> {
        private int year = 0;
        private int month = 0;
        private int week = 0;
        private int day = 0;
        private String studentId = "";
        private String comment = "";
        private String notes = "";
        private String commentIndexs = "";
        private String content = "";

        public UpdateStudentReviewFull(String studentId, String notes, int year, int month, int week, int day, String commentIndexs) {
            this.year = year;
            this.month = month;
            this.week = week;
            this.day = day;
            this.studentId = studentId;
            this.notes = notes;
            this.commentIndexs = commentIndexs;
        }
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu","Đang cập nhật dữ liệu",main));
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // The server reply is kept in content and read in onPostExecute to choose the toast.
            content = WebService.updateReviewMarkFullByStudent(studentId, notes, ReviewType, year, month, week, day, commentIndexs);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hidePDialog();
            bindData(year, month, week, day);
            Toast.makeText(context, StringUtil.isSucceeded(content) ? StringUtil.GetResource("Cap_nhat_thanh_cong","Cập nhật thành công",main) : StringUtil.GetResource("That_bai","Thất bại",main), Toast.LENGTH_SHORT).show();

        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    /**
     * Saves one student's notes and comment, then reloads; the service's return value is not kept,
     * and the toast always shows the update text.
     */
    private class UpdateStudentReview extends AsyncTask<String, Void, Void> {
        private int year = 0;
        private int month = 0;
        private int week = 0;
        private int day = 0;
        private String studentId = "";
        private String comment = "";
        private String notes = "";

        public UpdateStudentReview(String studentId, String comment, String notes, int year, int month, int week, int day) {
            this.year = year;
            this.month = month;
            this.week = week;
            this.day = day;
            this.studentId = studentId;
            this.comment = comment;
            this.notes = notes;
        }
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu","Đang cập nhật dữ liệu",main));
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // The notes argument goes before the comment here, the reverse of the constructor's
            // parameter order.
            WebService.updateReviewMarkByStudent(studentId, notes, comment, ReviewType, year, month, week, day);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hidePDialog();
            bindData(year, month, week, day);
            Toast.makeText(context, StringUtil.GetResource("Cap_nhat_thanh_cong","Cập nhật thành công",main), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }


    /**
     * Dialog for one free-text note applied to all selected students, sent only after a second
     * confirmation dialog.
     */
    void showPopupGroupReview() {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_send_review_group);
        dialog.setTitle(StringUtil.GetResource("Thong_bao","Thông báo",main));

        getResources();

        TextView title = (TextView) dialog.findViewById(R.id.DialogTitle);
        title.setText(StringUtil.GetResource("Nhan_xet_bo_sung","Nhận xét bổ sung",main));

        final EditText txtContent = (EditText) dialog.findViewById(R.id.txtContent);
        //Button cancel
        Button dialogButtonSendCancel = (Button) dialog.findViewById(R.id.btnCanel);
        dialogButtonSendCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button dialogButtonClose = (Button) dialog.findViewById(R.id.btnClose);
        dialogButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        final Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(StringUtil.GetResource("Nhan_xet","Nhận xét",main)).setMessage(StringUtil.GetResource("Ban_co_chac_chan_muon_cap_nhat_noi_dung_nay","Bạn có chắc chắn muốn cập nhật nội dung này",main)).setPositiveButton(StringUtil.GetResource("Dong_y","Đồng ý",main), new DialogInterface.OnClickListener()

                {

                    public void onClick(DialogInterface dialog, int whichButton)

                    {
                        // Selection and text are read when the confirmation is accepted, so
                        // changes made while the dialog was open are included.
                        String studentIds = TextUtils.join(",", adapter.getSelectedArrIds());
                        String content = txtContent.getText().toString();
                        // Period comes from the selection fields at confirm time, with the year
                        // from cal.
                        final UpdateGroupTask task = new UpdateGroupTask(studentIds, content, cal.get(Calendar.YEAR), selectedMonth, selectedWeek, selectedDay);
                        task.execute();
                        dialog.dismiss();
                    }

                }).setNegativeButton(StringUtil.GetResource("Huy_bo","Hủy bỏ",main), null).show();

            }
        });
    }

    /**
     * Writes one text to several students, reloads the same period and shows a toast based on the
     * reply.
     */
    private class UpdateGroupTask extends AsyncTask<String, Void, Void> {
        private int year = 0;
        private int month = 0;
        private int week = 0;
        private int day = 0;
        private String studentIds = "";
        /**
         * Holds the text to send until doInBackground, then holds the server reply used for the
         * toast.
         */
        private String content = "";

        public UpdateGroupTask(String studentIds, String content, int year, int month, int week, int day) {
            this.year = year;
            this.month = month;
            this.week = week;
            this.day = day;
            this.studentIds = studentIds;
            this.content = content;
        }
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu","Đang cập nhật dữ liệu",main));
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // The reply overwrites the sent text in content, and onPostExecute tests that reply
            // with StringUtil.isSucceeded.
            content = WebService.updateReviewMarkByStudentIds(studentIds, content, ReviewType, year, month, week, day);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hidePDialog();
            bindData(year, month, week, day);
            Toast.makeText(context, StringUtil.isSucceeded(content) ? StringUtil.GetResource("Cap_nhat_thanh_cong","Cập nhật thành công",main) : StringUtil.GetResource("That_bai","Thất bại",main), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    /**
     * Closes whichever progress dialog was shown last and clears the field, so a second call, or a
     * call when no dialog exists, does nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Loads the school's comment templates into templateList without showing its own progress
     * dialog; row taps stay inactive until it finishes with a non-empty list.
     */
    private class GetListReviewTemplate extends AsyncTask<String, Void, Void> {
        public GetListReviewTemplate() {}

        @Override
        protected Void doInBackground(String... arg0) {
            // The whole list is replaced, and row taps then read it by position to match each
            // row's CommentIndexs.
            templateList = WebService.getListCommentForm(main.stu.schoolId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both branches close the shared progress dialog, which can close the one shown by a
            // LoadData that is still running.
            if(templateList.size()==0) {
                hidePDialog();
            }
            else
            {
                hidePDialog();
            }
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }
}
