/*
 * Shows a school's classes in a pull-to-refresh list that can be searched and from which classes
 * are picked as recipients for a message. onCreateView builds an empty adapter and starts the
 * LoadData task, which fetches classes over the network and parses them off the UI thread, then on
 * the UI thread puts a header row at index 0 and swaps in a new adapter. Typing in the search view
 * filters classList into a separate list, and the send action copies the current adapter's
 * selection and rows into main.sendingSms before replacing this fragment with a message-composing
 * fragment. onRefresh checks connectivity, clears a cached preference and reruns the same load.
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
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.ClassListAdapter;
import brivedor.com.model.iClasses;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

public class LisClassFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView listView;
    public Context context;
    public String message, ids, teacherId;
    private ClassListAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private ProgressDialog pDialog;
    /**
     * Holds the parsed classes, with the header row at index 0 once a load has produced rows;
     * doInBackground replaces the whole list rather than changing it in place.
     */
    private List<iClasses> classList = new ArrayList<iClasses>();
    public int ret = 0;
    public RootActivity main;
    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // These fields are reset each time the view is recreated, so values from an earlier view
        // do not carry over.
        message = "";
        ids = "";
        teacherId = "";
        View rootView = inflater.inflate(R.layout.fragment_list_class, container, false);
        main = (RootActivity) getActivity();
        context = rootView.getContext();
        listView = (ListView) rootView.findViewById(R.id.list_class);
        classList = new ArrayList<iClasses>();
        // The adapter starts over an empty list, so the view shows no rows until LoadData finishes
        // and installs a new adapter.
        adapter = new ClassListAdapter(context, classList, main);
        listView.setAdapter(adapter);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);
        // This must be assigned before bindData, because doInBackground reads it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // The load starts while the view is still being created; onPreExecute shows its progress
        // dialog using the context stored above.
        bindData();
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This fragment inflates no menu of its own, so the menu passed in must already contain
        // menu_search and action_send.
        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        Log.i("SEARCH", "search log");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String kw) {
                Log.i("SEARCH", "search log on text change");
                // Filtering runs only while the search view is on screen, so text changes while it
                // is hidden leave the current adapter in place.
                if (searchView.isShown()) {
                    ArrayList<iClasses> lst = new ArrayList<iClasses>();
                    kw = kw.toString().toLowerCase();
                    // index 0 is the header row, so filtering starts at 1
                    for (int i = 1; i < classList.size(); i++) {
                        iClasses f = classList.get(i);
                        // The keyword is converted again on every pass; it is compared by contains
                        // against the converted, lowercased class name.
                        kw = StringUtil.ConvertStringTextToNonAccent(kw.toString());
                        if (StringUtil.ConvertStringTextToNonAccent(f.name.toLowerCase()).contains(kw.toString())) {
                            lst.add(f);
                        }
                    }
                    // Every filtered result gets a fresh header at index 0. For example, a
                    // classList of a header plus three classes checks indices 1 to 3, and two
                    // matches give a list of three rows.
                    iClasses classes = new iClasses();
                    classes.id = "all";
                    classes.name = StringUtil.GetResource("TEN_LỚP", "TÊN LỚP", main);
                    classes.homeroomTeacher = StringUtil.GetResource("GVCN", "GVCN", main);
                    lst.add(0, classes);

                    // A new adapter over the filtered copy; classList itself is never changed by
                    // searching.
                    adapter = new ClassListAdapter(context, lst, main);
                    listView.setAdapter(adapter);
                }

                // Returning false leaves the event to the search view's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String arg0) {
                return false;
            }
        });

        // For UserType 3 the send action is hidden, so onOptionsItemSelected cannot receive it
        // from this menu.
        if(main.UserType == 3){
            menu.findItem(R.id.action_send).setVisible(false);
        }else {
            menu.findItem(R.id.action_send).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_send) {
            // The chosen index picks the target: 0 opens SendCustomMessageFragment and 1 opens
            // SendMediaMessageFragment. Both paths require main.stu.allowSendSMS and at least one
            // selected class, and otherwise show a toast and stay here.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringUtil.GetResource("Send_type", "Send type", main));
            String[] sendTypes = {StringUtil.GetResource("GỬI_TIN_NHẮN_SMS_co_phi", "GỬI TIN NHẮN SMS (có phí)", main),
                    StringUtil.GetResource("GỬI_THÔNG_BÁO_chi_ap_dung_voi_tai_khoan_da_cai_ung_dung", "GỬI THÔNG BÁO (chỉ áp dụng với tài khoản đã cài ứng dụng)", main)};
            builder.setItems(sendTypes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == 0) {
                        // The selection is read from whichever adapter is current; both searching
                        // and reloading replace that adapter.
                        final SparseBooleanArray selectedIds = adapter.getSelectedIds();
                        if (main.stu.allowSendSMS == true) {
                            if (selectedIds.size() != 0) {
                                // The selection, Type 3 and the shown class list are stored on
                                // main.sendingSms before the replace, so the target fragment can
                                // read them.
                                main.sendingSms.selectedIds = selectedIds;
                                main.sendingSms.Type = 3;
                                // adapter.classItems is the list currently shown, so after a
                                // search it is the filtered list with its header.
                                main.sendingSms.lstClasses = adapter.classItems;
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SendCustomMessageFragment()).commit();
                                main.setTitle(StringUtil.GetResource("Gui_tin_nhan", "Gửi tin nhắn", main) + "");

                            } else  Toast.makeText(context, StringUtil.GetResource("Ban_chua_chon_lop_de_gui_tin", "Bạn chưa chọn lớp để gửi tin", main) + "", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, StringUtil.GetResource("Ban_khong_co_quyen_gui_tin_nhan_Lien_he_voi_quan_tri_truong_de_duoc_cap_quyen", "Bạn không có quyền gửi tin nhắn! Liên hệ với quản trị trường để được cấp quyền", main) + ".", Toast.LENGTH_LONG).show();
                        }
                    } else if (which == 1) {
                        final SparseBooleanArray selectedIds = adapter.getSelectedIds();
                        if (main.stu.allowSendSMS == true) {
                            if (selectedIds.size() != 0) {
                                main.sendingSms.selectedIds = selectedIds;
                                main.sendingSms.lstClasses = adapter.classItems;
                                main.sendingSms.Type = 3;
                                // The media path stores the same three values in a different order
                                // before it replaces the fragment.
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SendMediaMessageFragment()).commit();
                                main.setTitle(StringUtil.GetResource("Gui_tin_nhan_da_phuong_tien", "Send media message", main));
                            } else  Toast.makeText(context, StringUtil.GetResource("Chua_chon_hoc_sinh", "Chưa chọn học sinh", main), Toast.LENGTH_SHORT).show();
                        } else  Toast.makeText(context,  StringUtil.GetResource("Ban_khong_co_quyen_gui_tin_nhan_Lien_he_voi_quan_tri_truong_de_duoc_cap_quyen", "Bạn không có quyền gửi tin nhắn! Liên hệ với quản trị trường để được cấp quyền", main) + ".", Toast.LENGTH_LONG).show();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // Returning true marks the send action as handled, so the superclass is not called for
            // it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can only be executed once.
     */
    public void bindData() {
        LoadData request = new LoadData();
        request.execute();
    }


    /**
     * The field is set to null after dismissing, so a second call does nothing.
     */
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
            // The id is read from "STUDENTID". When it is empty, no request is made and
            // classList keeps its previous contents.
            String teacherId = sharedPreferences.getString("STUDENTID", "");
            // The fragment's teacherId field is written here so that onPostExecute can tell
            // whether an id was found.
            LisClassFragment.this.teacherId = teacherId;
            if (!"".equals(teacherId)) {
                String token = sharedPreferences.getString("TOKEN", "");
                // The request uses the school id from main.stu and the TOKEN preference, which
                // defaults to an empty string.
                String response = WebService.getClassesBySchoolId(main.stu.schoolId, token);
                try {
                    ArrayList<iClasses> lstTemp = StringUtil.toClassResultJson(response);
                    // For UserType 14 only the classes whose id is in main.stu.classIds are kept;
                    // for example, if three classes are returned and two of their ids are in
                    // classIds, two remain.
                    if (main.UserType == 14) {
                        ArrayList<iClasses> filtered = new ArrayList<iClasses>();
                        for (int i = 0; i < lstTemp.size(); i++) {
                            iClasses item = lstTemp.get(i);
                            if (main.stu.classIds.contains(item.id)) {
                                filtered.add(item);
                            }
                        }
                        classList = filtered;
                    } else {
                        classList = lstTemp;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A parse or processing failure leaves an empty list, which onPostExecute
                    // treats as nothing to show.
                    classList = new ArrayList<iClasses>();
                }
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
            // The dialog is shown before any work starts, and every exit from onPostExecute
            // dismisses it through hidePDialog.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
            pDialog.show();
        }

        // This is executed on UI thread after doinBackground() finishes
        @Override
        protected void onPostExecute(Void result) {
            // When the list is empty, or no id was stored so the previous list was kept, the adapter
            // already set stays as is and no header is added; only the spinners are stopped.
            if (classList.size() == 0 || "".equals(teacherId)) {
                hidePDialog();
                swipeLayout.setRefreshing(false);
                return;
            }
            // The header row uses the id "all" and is inserted into classList itself, so later
            // searches skip it by starting at index 1.
            iClasses classes = new iClasses();
            classes.id = "all";
            classes.name = StringUtil.GetResource("Ten_lop", "Tên lớp", main);
            classes.homeroomTeacher = StringUtil.GetResource("GVCN", "GVCN", main);
            classList.add(0, classes);
            adapter = new ClassListAdapter(context, classList, main);
            listView.setAdapter(adapter);
            hidePDialog();
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // The reload waits 200 ms on the UI thread's handler, then checks connectivity; without a
        // connection the spinner is stopped and the list is left as it is.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OSUtil osUtil = new OSUtil();
                if (osUtil.IsNetworkAvailable(context)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The STUDENT_CLASS_DATA preference is cleared with a synchronous commit
                    // before the new load begins.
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
}
