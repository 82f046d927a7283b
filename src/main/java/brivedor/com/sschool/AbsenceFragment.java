/*
 * Shows the logged-in student's absence records in a pull-to-refresh list, optionally narrowed to
 * one absence type. onCreateView wires the list, its adapter and the swipe layout, reads the type
 * from the arguments and starts LoadData at once. LoadData fetches and parses the records off the
 * main thread into the shared absenceList field, then its onPostExecute rebuilds the adapter from
 * that field and closes the progress dialog and refresh spinner. A swipe clears the cached JSON in
 * shared preferences and runs the same load again.
 */
package brivedor.com.sschool;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.AbsenceListAdapter;
import brivedor.com.model.Absence;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

public class AbsenceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public Context context;
    public RootActivity main;
    private ListView listView;
    private AbsenceListAdapter adapter;
    private ProgressDialog pDialog;
    /**
     * Written by LoadData on a background thread and read in onPostExecute; each load replaces the
     * whole list rather than editing it in place.
     */
    private List<Absence> absenceList = new ArrayList<Absence>();
    private SwipeRefreshLayout swipeLayout;
    private SharedPreferences sharedPreferences;
    /**
     * Absence type filter from the "index" argument: 0 shows every record, and any other value
     * keeps only records whose Absence field equals it.
     */
    private int AbsenceType = 0;

    public AbsenceFragment() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_absence, container, false);

        main = (RootActivity) getActivity();
        context = rootView.getContext();
        listView = (ListView) rootView.findViewById(R.id.list_absence);
        absenceList = new ArrayList<Absence>();
        adapter = new AbsenceListAdapter(context, absenceList);
        listView.setAdapter(adapter);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        swipeLayout.setColorScheme(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Bundle bundle = this.getArguments();
        // The fragment expects arguments; a missing "index" key falls back to 0, the unfiltered
        // list.
        AbsenceType = bundle.getInt("index", 0);
        // Lets onCreateOptionsMenu run so the search item can be hidden on this screen.
        setHasOptionsMenu(true);
        bindData();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Hidden because this list has no search; the item must already exist in the host
        // activity's menu.
        searchItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Each call starts a new LoadData task; nothing cancels one that is already running.
     */
    public void bindData() {
        new LoadData().execute();

    }

    private void hidePDialog() {
        // Nulling the field after dismissing makes a second call do nothing; both exit paths of
        // onPostExecute call this.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    public void onRefresh() {
        // Posted to run 200 ms later on the main thread; without a connection no load runs, so the
        // spinner has to be stopped in this branch.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                boolean connection = new OSUtil().IsNetworkAvailable(context);
                if (connection == true) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Empties the cached absence JSON before reloading; LoadData writes the new
                    // response back under the same key.
                    editor.putString("ABSENCE_DATA", "");
                    editor.commit();
                    bindData();
                } else {
                    Toast.makeText(context, StringUtil.GetResource("Khong_the_tai_du_lieu_do_mat_ket_noi_internet", "Không thể tải dữ liệu do mất kết nối internet", main), Toast.LENGTH_SHORT).show();
                    swipeLayout.setRefreshing(false);
                }
            }
        }, 200);
    }

    private class LoadData extends AsyncTask<String, Void, Void> {

        protected void onPreExecute() {
            // Kept in the shared pDialog field so hidePDialog can close it from onPostExecute.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            WebService sh = new WebService();

            // Both values come from preferences; with no stored student id nothing is fetched and
            // absenceList keeps what it held before.
            String studentId = sharedPreferences.getString("STUDENTID", "");
            String token = sharedPreferences.getString("TOKEN", "");
            if (!studentId.equals("")) {
                sharedPreferences.getString("ABSENCE_DATA", "");
                // The cached value is not used; the data is always fetched again
                String jsonStr = "";
                if (jsonStr == "") {
                    jsonStr = WebService.getAbsenceJsonString(studentId, token);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("ABSENCE_DATA", jsonStr);
                    editor.commit();
                }

                // A parse failure yields an empty list, which onPostExecute treats as no data.
                try {
                    absenceList = StringUtil.toAbsenceResultJson(jsonStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    absenceList = new ArrayList<Absence>();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            // With no records the old adapter stays in place, so the previous list remains on
            // screen.
            if (absenceList.size() == 0) {

                hidePDialog();
                swipeLayout.setRefreshing(false);
                return;
            }


            // Example: with AbsenceType 2 and records of types 1, 2 and 2, the filtered list holds
            // the two type-2 records; with AbsenceType 0 it is built but the full list is shown.
            List<Absence> filteredModelList = new ArrayList<>();
            for (int i = 0; i < absenceList.size(); i++) {
                Absence filter = absenceList.get(i);
                if (filter.Absence == AbsenceType)
                    filteredModelList.add(filter);
            }

            if (AbsenceType == 0)
                adapter = new AbsenceListAdapter(context, absenceList);
            else
                adapter = new AbsenceListAdapter(context, filteredModelList);
            // notifying list adapter about data changes
            // so that it renders the list view with updated data
            listView.setAdapter(adapter);
            // remove progress dialog
            hidePDialog();
            swipeLayout.setRefreshing(false);
        }

        protected void onProgressUpdate(Void... values) {
        }
    }
}
