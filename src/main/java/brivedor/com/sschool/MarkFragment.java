/*
 * Shows the current student's marks for one term in a pull-to-refresh list. onCreateView reads the
 * term from the "index" argument, binds an empty adapter and starts LoadData. LoadData reads
 * STUDENTID and TOKEN from the default preferences, downloads the marks JSON, caches it under
 * MARK_DATA and parses it into markList. Its onPostExecute swaps in a new adapter. A swipe
 * re-checks the network after 200 ms, clears the cache and reloads. showPopupReviewMarkDetail
 * displays one ReviewMark in a dialog.
 */
package brivedor.com.sschool;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.MarkListAdapter;
import brivedor.com.model.Marks;
import brivedor.com.model.ReviewMark;
import brivedor.com.util.LanguageUtil;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

public class MarkFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;
    public Context context;
    /**
     * Reassigned by each LoadData run on its background thread and read in its onPostExecute.
     */
    private List<Marks> markList;
    private MarkListAdapter adapter;
    private SharedPreferences sharedPreferences;
    private ProgressDialog pDialog;
    private SwipeRefreshLayout swipeLayout;
    public RootActivity main;
    /**
     * Term index sent to the mark service; 0 until onCreateView reads the fragment arguments.
     */
    private int Term;

    public MarkFragment() {
        markList = new ArrayList<Marks>();
        Term = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_marks, container, false);
        context = rootView.getContext();

        swipeLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Bundle bundle = getArguments();
        // Falls back to term 0 when the arguments carry no "index".
        Term =  bundle.getInt("index", 0);
        main = (RootActivity) getActivity();
        listView = (ListView) rootView.findViewById(R.id.list_mark_new);
        markList = new ArrayList<Marks>();
        // Starts with an empty list so the view has an adapter before the first load finishes.
        adapter = new MarkListAdapter(context , markList);
        listView.setAdapter(adapter);
        setHasOptionsMenu(true);
        bindData();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu_search item must already be in the menu the activity inflated; this fragment
        // only hides it.
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void bindData()
    {
        new LoadData().execute();
    }

    private class LoadData extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... arg0) {
            String MARK_DATA = "";
            // The student and token are the values CallLoginWS saved at login.
            String studentId = sharedPreferences.getString("STUDENTID", "");
            String token = sharedPreferences.getString("TOKEN", "");
            // Without a current student nothing is fetched, and markList keeps its earlier
            // contents.
            if (!"".equals(studentId)) {
                sharedPreferences.getString("MARK_DATA", "");
                // The cached value is not used; the marks are always reloaded
                if (MARK_DATA == "") {
                    // Downloads the marks for the current student and Term, using main as the
                    // context.
                    MARK_DATA = WebService.getMarkJsonString(studentId, token, Term, main);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The download replaces the cached MARK_DATA that onRefresh clears.
                    editor.putString("MARK_DATA", MARK_DATA);
                    editor.commit();
                }

                try {
                    // markList is set on the background thread. AsyncTask makes the write visible
                    // to onPostExecute. A parse failure leaves an empty list.
                    markList = StringUtil.toMarkResultJson(MARK_DATA);
                } catch (Exception e) {
                    e.printStackTrace();
                    markList = new ArrayList<Marks>();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty result leaves the previous adapter in place, so rows from an earlier load
            // stay on screen; only the dialog and the spinner are cleared.
            if(markList.size() == 0 || markList.isEmpty()){
                hidePDialog();
                swipeLayout.setRefreshing(false);
                return;
            }

            // The rows are copied into a fresh list so the adapter does not share markList, which
            // the next load reassigns.
            List<Marks> marks = new ArrayList<>();

            for (int i = 0; i < markList.size(); i++) {
                marks.add(markList.get(i));
            }

            // A new adapter is created for each load instead of updating the old one.
            adapter = new MarkListAdapter(context, marks);
            listView.setAdapter(adapter);
            hidePDialog();
            swipeLayout.setRefreshing(false);
        }

        @Override
        protected void onPreExecute() {
            // A new dialog is made for each load; hidePDialog nulls the field, so a second dismiss
            // does nothing.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    void showPopupReviewMarkDetail(final ReviewMark obj) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_review_mark_detail);
        dialog.setTitle(StringUtil.GetResource("thong_bao", "thông báo",main));
        getResources();
        TextView text = (TextView) dialog.findViewById(R.id.DialogTitle);
        // ReviewType is 1-based: a ReviewType of 1 selects entry 0 of the localized review-type
        // list.
        text.setText(LanguageUtil.getReviewTypeArray(main).get(obj.ReviewType -1 ));
        TextView txtMsgContent = (TextView) dialog.findViewById(R.id.txtMsgContent);
        // Second holds the review text and First the time shown beside it.
        txtMsgContent.setText(obj.Second);
        TextView txtTime = (TextView) dialog.findViewById(R.id.txtTime);
        txtTime.setText(obj.First);

        TextView txtExtraContent = (TextView) dialog.findViewById(R.id.txtExtraContent);
        String Nhan_xet_bo_sung = StringUtil.GetResource("Nhan_xet_bo_sung","Nhận xét bổ sung",main);
        // The extra comment line is hidden when Third is null or empty; otherwise it is prefixed
        // with its localized label.
        if(obj.Third == null || obj.Third.equals("")) {
            txtExtraContent.setVisibility(View.GONE);

        }
        else
            txtExtraContent.setText(Nhan_xet_bo_sung + " : " + obj.Third);

        TextView txtMark = (TextView) dialog.findViewById(R.id.txtMark);
        String Diem_thuong_xuyen = StringUtil.GetResource("Diem_thuong_xuyen","Điểm thường xuyên",main);
        // The regular-mark line follows the same rule for Fourth.
        if(obj.Fourth == null || obj.Fourth.equals(""))
            txtMark.setVisibility(View.GONE);
        else
            txtMark.setText(Diem_thuong_xuyen + " : " + obj.Fourth);

        Button btnCanel = (Button) dialog.findViewById(R.id.btnCanel);
        btnCanel.setText(StringUtil.GetResource("Dong","Đóng",main));
        btnCanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        // Both buttons only dismiss the dialog; nothing is saved.
        Button btnSave = (Button) dialog.findViewById(R.id.btnClose);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
             dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    public void onRefresh()
    {
        // The Handler is created on the main thread, so the delayed check and bindData run there
        // 200 ms after the swipe.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                OSUtil util = new OSUtil();
                boolean connected = util.IsNetworkAvailable(context);
                if(connected)
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Clearing the cache before bindData makes the next load fetch from the
                    // service.
                    editor.putString("MARK_DATA","");
                    editor.commit();
                    bindData();
                }
                else
                {
                    Toast.makeText(context, StringUtil.GetResource("Khong_the_tai_du_lieu_do_mat_ket_noi_internet","Không thể tải dữ liệu do mất kết nối internet", main), Toast.LENGTH_SHORT).show();
                    // When offline, the spinner is stopped here because no load runs to stop it.
                    swipeLayout.setRefreshing(false);
                }
            }
        }, 200);
    }
}
