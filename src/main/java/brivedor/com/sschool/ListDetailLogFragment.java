/*
 * Shows the per-recipient detail entries of one message log in a pull-to-refresh list and opens a
 * dialog with the full text of a tapped row. onCreateView reads log_sms_status from the fragment
 * arguments and starts LoadData, which fetches the entries for main.logId off the UI thread and
 * then, on the UI thread, replaces the adapter. The options menu shows only a back action, which
 * replaces this fragment with ListSendingLogFragment. onRefresh checks connectivity, clears a
 * cached preference and runs the same load again.
 */
package brivedor.com.sschool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.DetailLogListAdapter;
import brivedor.com.model.DetailSmsLog;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ListDetailLogFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView listView;
    public Context context;
    public String message, ids, teacherId;
    private DetailLogListAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private ProgressDialog pDialog;
    private List<DetailSmsLog> itemList = new ArrayList<>();
    public int ret = 0;
    public RootActivity main;
    private SharedPreferences sharedPreferences;
    /**
     * The range runs from seven days before the moment the view is created up to that moment, both
     * formatted as dd/MM/yyyy.
     */
    protected String fromDate, toDate;
    /**
     * The initial value of 1 is always overwritten in onCreateView, where a missing argument gives
     * 0.
     */
    public int log_sms_status = 1;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        message = "";
        ids = "";
        teacherId = "";
        View rootView = inflater.inflate(R.layout.fragment_detail_log, container, false);
        main = (RootActivity) getActivity();
        context = rootView.getContext();
        listView = (ListView) rootView.findViewById(R.id.list_detail_log);
        itemList = new ArrayList<>();
        adapter = new DetailLogListAdapter(context, itemList);
        listView.setAdapter(adapter);
        // Row taps are handled by ItemClickListener, which reads each row's item from the adapter
        // in use at that moment.
        listView.setOnItemClickListener(new ItemClickListener());
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Calendar.add moves back seven whole days and handles month and year boundaries itself.
        calendar.add(Calendar.DATE, -7);
        fromDate = dateFormat.format(new Date(calendar.getTimeInMillis()));
        toDate = dateFormat.format(now);
        // getArguments() must not be null here, so this fragment has to be created with an
        // arguments bundle or this line throws.
        log_sms_status = getArguments().getInt("log_sms_status", 0);
        bindData();
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Going back replaces this fragment with a new ListSendingLogFragment rather than popping
        // the back stack.
        if (id == R.id.action_back) {
            main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new ListSendingLogFragment()).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        Log.i("SEARCH", "search log");
        // The menu must already contain action_filter, menu_search and action_back; only the back
        // action is left visible.
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.action_back).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The dialog is built on the activity and shows the text it is given, with a single button
     * that only dismisses it.
     */
    public void showDialogDetailMessage(String detailMsg) {
        AlertDialog dialog = new AlertDialog.Builder(main).create();
        dialog.setTitle(StringUtil.GetResource("Noi_dung_tin_nhan", "Nội dung tin nhắn", main));
        dialog.setMessage(detailMsg);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, StringUtil.GetResource("ĐÓNG", "ĐÓNG", main),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    public void bindData() {
        LoadData request = new LoadData();
        request.execute();
    }


    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }


    /**
     * Inner class. Asynchronous to load list data.
     */
    private class LoadData extends AsyncTask<String, Void, Void> {

        // Do the long-running work in here
        @Override
        protected Void doInBackground(String... params) {
            // The request is made on the background thread and uses main.logId and log_sms_status
            // as they are when the task runs.
            String response = WebService.getDetailLogAll(main.logId, main.logId, log_sms_status, main);
            try {
                itemList = StringUtil.toDetailSmsLogJson(response);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure while parsing leaves an empty list, which onPostExecute treats as
                // nothing to show.
                itemList = new ArrayList<DetailSmsLog>();
            }
            return null;
        }

        // This is called each time you call publishProgress()
        @Override
        protected void onProgressUpdate(Void... values) {

        }

        // This is executed on UI thread before doInBackground()
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
            pDialog.show();
        }

        // This is executed on UI thread after doinBackground() finishes
        @Override
        protected void onPostExecute(Void result) {
            // When the result is empty, the adapter that is already set is kept, so a refresh that
            // returns nothing still shows the earlier rows.
            if (itemList.size() == 0) {
                hidePDialog();
                swipeLayout.setRefreshing(false);
                return;
            }
            adapter = new DetailLogListAdapter(context, itemList);
            listView.setAdapter(adapter);

            hidePDialog();
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // The reload runs after a 200 ms delay; without a connection only a toast is shown and the
        // spinner is stopped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OSUtil osUtil = new OSUtil();
                if (osUtil.IsNetworkAvailable(context)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("STUDENT_CLASS_DATA", "");
                    editor.commit();
                    bindData();
                } else {
                    Toast.makeText(context, StringUtil.GetResource("Khong_the_tai_du_lieu_do_mat_ket_noi_internet", "Không thể tải dữ liệu do mất kết nối internet", main), Toast.LENGTH_SHORT).show();
                    swipeLayout.setRefreshing(false);
                }
            }
        }, 200);
    }
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            // The row's DetailSmsLog comes from the adapter, and its Message field is what the
            // dialog displays.
            DetailSmsLog detail = (DetailSmsLog) parent.getItemAtPosition(position);
           showDialogDetailMessage(detail.Message);
        }
    }

}
