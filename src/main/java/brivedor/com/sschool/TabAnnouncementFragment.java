/*
 * Builds a two-tab host in code, and its second tab loads the user's announcements in the
 * background. AnnouncementFragment starts a LoadData when its view is created and again on each
 * pull-to-refresh. LoadData replaces itemList off the main thread. Its onPostExecute then rebuilds
 * the adapter, opens the announcement the activity asked for if it is in the list, dismisses the
 * first-load progress dialog and stops the refresh spinner.
 */
package brivedor.com.sschool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.model.SendingLog;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab 0 the incoming messages (MessageFragment), tab 1 the announcements (media messages). Opens on
 * the tab main.annoucementActiveTab names.
 */
public class TabAnnouncementFragment extends Fragment {
    private FragmentTabHost mTabHost;
    private RootActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = new FragmentTabHost(getActivity());
        // setup must run before addTab. Tab fragments go into realtabcontent under the child
        // fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        main = (RootActivity) getContext();

        mTabHost.addTab(mTabHost.newTabSpec("message").setIndicator(
                StringUtil.GetResource("Tin_nhan_den", "Message", main)), MessageFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("announcement").setIndicator(
                StringUtil.GetResource("Thong_bao", "Annoucement", main)), AnnouncementFragment.class, null);
        // annoucementActiveTab is taken as a zero-based position in the order the tabs were added:
        // 0 messages, 1 announcements.
        mTabHost.setCurrentTab(main.annoucementActiveTab);
        return mTabHost;
    }

    /**
     * The announcements of the signed-in user (GetListMsgByUserId). A tap shows the content in a
     * WebView; an announcement named by main.notificationId is shown once loaded.
     */
    public static class AnnouncementFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
        /**
         * Each load assigns a new list instead of clearing this one, which is why onPostExecute
         * builds a fresh adapter every time.
         */
        private List<SendingLog> itemList = new ArrayList<SendingLog>();
        private SwipeRefreshLayout swipeLayout;
        private ListView listView;
        /**
         * Only the load started in onCreateView shows this dialog. onPostExecute sets it to null
         * after dismissing it, so later refreshes rely on the swipe spinner alone.
         */
        private ProgressDialog pDialog;
        private SharedPreferences sharedPreferences;
        public Context context;
        RootActivity main;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_message, container, false);
            context = rootView.getContext();
            main = (RootActivity) getActivity();
            // Read by each load for the STUDENTID value that the service call is keyed on.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(this);
            listView = (ListView) rootView.findViewById(R.id.list_sms);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows are backed by SendingLog items, so the tapped item comes straight from
                    // the adapter.
                    showDetail((SendingLog) parent.getItemAtPosition(position));
                }
            });
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
            pDialog.show();
            // Each load needs a new LoadData instance, because an AsyncTask can be executed only
            // once.
            new LoadData().execute();
            return rootView;
        }

        @Override
        public void onRefresh() {
            // Starts another load; the spinner this gesture turned on is switched off in
            // onPostExecute.
            new LoadData().execute();
        }

        void showDetail(SendingLog item) {
            View v = LayoutInflater.from(main).inflate(R.layout.fragment_media_detail_message, null);
            WebView webview = (WebView) v.findViewById(R.id.detailView);
            // The announcement body is HTML and is rendered as such here, unlike the list row,
            // which shows it stripped to plain text. With a null base URL, relative links in the
            // content have nothing to resolve against.
            webview.loadDataWithBaseURL(null, item.content, "text/html", "UTF-8", null);
            AlertDialog dialog = new AlertDialog.Builder(main).create();
            dialog.setTitle(item.title);
            dialog.setView(v);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, StringUtil.GetResource("Dong", "Đóng", main),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                        }
                    });
            dialog.show();
        }

        /**
         * Runs the service call and JSON parsing off the main thread. The result is handed over
         * through the itemList field, not through the task's return value.
         */
        private class LoadData extends AsyncTask<String, Void, Void> {
            @Override
            protected Void doInBackground(String... params) {
                String userId = sharedPreferences.getString("STUDENTID", "");
                try {
                    itemList = StringUtil.toMediaMessageResultJson(WebService.getListMsgByUserId(userId));
                } catch (Exception ex) {
                    itemList = new ArrayList<SendingLog>();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The base getView inflates or reuses list_sms and fills R.id.title from
                // toString(). The override below then replaces that text with the real title.
                listView.setAdapter(new ArrayAdapter<SendingLog>(context, R.layout.list_sms, R.id.title, itemList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);
                        SendingLog m = getItem(position);
                        TextView title = (TextView) row.findViewById(R.id.title);
                        TextView content = (TextView) row.findViewById(R.id.content);
                        title.setText(m.title);
                        // Html.fromHtml drops the tags for a plain preview: "<p>Hi</p>" shows as
                        // "Hi". A null content becomes empty text.
                        content.setText(Html.fromHtml(m.content == null ? "" : m.content).toString().trim());
                        ((TextView) row.findViewById(R.id.dateSent)).setText(m.dateSent);
                        // Both style and colour are set on every bind because rows are recycled:
                        // unread items get bold black titles, read items normal gray ones.
                        title.setTypeface(null, m.isRead ? Typeface.NORMAL : Typeface.BOLD);
                        title.setTextColor(m.isRead ? Color.GRAY : Color.BLACK);
                        return row;
                    }
                });
                // An announcement the activity asked for is shown once the list has loaded. Its id
                // is cleared whether or not it matched, so a later refresh does not open it again.
                if (!main.notificationId.equals("")) {
                    for (SendingLog item : itemList) {
                        if (item.id.equals(main.notificationId)) {
                            showDetail(item);
                            break;
                        }
                    }
                    main.notificationId = "";
                }
                // Only the first load has a dialog; later loads find it null.
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog = null;
                }
                swipeLayout.setRefreshing(false);
            }
        }
    }
}
