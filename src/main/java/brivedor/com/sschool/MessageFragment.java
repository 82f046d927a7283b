/*
 * Shows the student's messages in a swipe-refreshable list, loading them through WebService on a
 * background task and letting the user open, search, filter to unread and bulk-delete them.
 * onCreateView builds the list and its multi-select delete mode, shows a progress dialog and
 * schedules LoadData. LoadData's onPostExecute binds the adapter, opens the message named by the
 * activity's notificationId and pushes the message count to RootActivity. Opening a message shows
 * a dialog, starts ReadMessage to report it read and greys its row. All views share smsList:
 * search and the unread filter bind filtered copies of it, while loading, deleting and refreshing
 * rebind it whole.
 */
package brivedor.com.sschool;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import brivedor.com.RootActivity;
import brivedor.com.adapter.SMSListAdapter;
import brivedor.com.manager.SqlLiteProviders;
import brivedor.com.model.SMS;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MessageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SMSListAdapter adapter;
    /**
     * Backing list for the adapter. LoadData and ReadMessage replace it with a freshly parsed
     * list, DeleteSMS removes entries from it, and search and filter only read it to build new
     * lists.
     */
    private List<SMS> smsList = new ArrayList<SMS>();
    private SwipeRefreshLayout swipeLayout;
    private ProgressDialog pDialog;
    private ListView listView;
    /**
     * Unread-filter toggle flipped by the filter menu item; true means the list shows only
     * messages whose isRead is false.
     */
    private boolean ShowUnRead = false;
    private SharedPreferences sharedPreferences;
    public  Context context;
    public  View rootView;
    /**
     * Host activity, which holds the notificationId, msgCount and RefreshMsgCount used after
     * loading, and is passed to StringUtil.GetResource for every label.
     */
    RootActivity main;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message, container, false);
        context = rootView.getContext();

        // The cast requires the fragment to be hosted by RootActivity; any other host throws
        // ClassCastException here.
        main= (RootActivity) getActivity();
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);

        listView = (ListView) rootView.findViewById(R.id.list_sms);
        // A new empty list is created for each view, so the list starts empty until LoadData fills
        // it.
        smsList = new ArrayList<SMS>();
        adapter = new SMSListAdapter(context, smsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new MessageClickListener());

        // long-press selection for deleting several messages at once
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The title tracks the checked count; for example, three ticked rows give "3 "
                // followed by the resource label.
                mode.setTitle(listView.getCheckedItemCount() + " " + StringUtil.GetResource("tin_nhan", "tin nhắn", main));
                // Mirrors the check in the adapter, so getSelectedIds can be read when Delete is
                // pressed.
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.action_delete:
                    {
                        SparseBooleanArray selected = adapter.getSelectedIds();
                        // Keys are list positions in the bound adapter; entries whose value is
                        // false are skipped by the test below.
                        for (int i = selected.size() - 1; i >= 0; i--)
                        {
                            if (selected.valueAt(i))
                            {
                                // The item is fetched through the adapter by position, so
                                // DeleteSMS receives the row as displayed, even while a search or
                                // unread list is bound.
                                SMS selectedItem = (SMS) adapter.getItem(selected.keyAt(i));
                                Log.i("SMS deleted", "SMS id : " + selectedItem.id);
                                DeleteSMS(selectedItem);
                            }
                        }
                        // The count in the toast is selected.size(), the number of entries in the
                        // selection array.
                        Toast.makeText(
                                context,
                                StringUtil.GetResource("Xoa_thanh_cong", "Xóa thành công", main) + " : " + selected.size() + " " + StringUtil.GetResource("tin_nhan", "tin nhắn", main),
                                Toast.LENGTH_SHORT).show();
                        // Rebinding to smsList drops any search or unread filter and shows the
                        // list without the removed rows; finishing the mode then clears the
                        // selection through onDestroyActionMode.
                        refreshListView();
                        mode.finish();
                        return true;

                    }
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                mode.getMenuInflater().inflate(R.menu.delete_mode, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode arg0)
            {
                adapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode arg0, Menu arg1)
            {
                // Returning false means the menu inflated in onCreateActionMode is never changed
                // afterwards.
                return false;
            }
        });

        // The dialog stays up until LoadData's onPostExecute calls hidePDialog.
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
        pDialog.show();

        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                bindListView();
            }
        };
        // Loading starts 400 ms later on the main thread's handler, after onCreateView has
        // returned the view.
        handler.postDelayed(r, 400);

        // Required for onCreateOptionsMenu to run, since that is where the search view and filter
        // item are wired.
        setHasOptionsMenu(true);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        return rootView;
    }

    /**
     * Removes the first entry in smsList whose id equals the selected one, then deletes the row
     * from the local store through SqlLiteProviders. Any exception is only printed, so a failed
     * delete shows nothing in the UI.
     */
    public void DeleteSMS(SMS selected) {
        try {
            for (int i = 0; i < smsList.size(); i++) {
                if (smsList.get(i).id.equals(selected.id)) {
                    smsList.remove(i);
                    break;
                }
            }
            SqlLiteProviders sqlLiteProviders = new SqlLiteProviders(context);
            sqlLiteProviders.deleteSMS(selected);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call starts a new LoadData task; it is used on the first load and on every swipe
     * refresh.
     */
    public void bindListView() {
        new LoadData().execute();
    }
    /**
     * Binds a fresh adapter over the full smsList, so any search text or unread filter stops
     * applying.
     */
    public void refreshListView()
    {
        adapter = new SMSListAdapter(context, smsList);
        listView.setAdapter(adapter);
    }
    /**
     * Opens the detail popup for the tapped message
     */
    private class MessageClickListener implements
            android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view,
                                int position, long id) {
            // getItemAtPosition reads from the adapter currently bound, so the right message opens
            // in search or unread lists too.
            SMS sms = (SMS) parent.getItemAtPosition(position);
            showPopupMessageDetail(sms);
        }
    }



    /**
     * Fetches and parses the student's messages off the main thread, then binds them on it;
     * onPreExecute and onProgressUpdate do nothing.
     */
    private class LoadData extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            // With no STUDENTID stored, the request is skipped and smsList keeps its previous
            // contents.
            String studentId = "";
            try {
                studentId = sharedPreferences.getString("STUDENTID", "");
            } catch (Exception ex) {

            }
            if (!"".equals(studentId)) {
                String result = "";
                result = WebService.getSendingMessageLang(studentId,main);
                try {
                    // On a JSONException the assignment never happens, so smsList is left
                    // unchanged.
                    smsList = StringUtil.toMessageResult(result);
                } catch (JSONException e) {

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The adapter is rebuilt over the full list, so a reload ignores ShowUnRead and any
            // search text.
            adapter = new SMSListAdapter(context, smsList);
            // open the message the notification points to, if any
            if(!main.notificationId.equals("")) {
                // Looks for the notified id in the loaded list; if no item matches, nothing opens.
                SMS notifiedSms = null;
                for (SMS item : smsList) {
                    if (item.id.equals(main.notificationId)) {
                        notifiedSms = item;
                        break;
                    }
                }
                if (notifiedSms != null)
                    showPopupMessageDetail(notifiedSms);
            }
            // Cleared after every load, so a notification opens its message at most once.
            main.notificationId="";
            listView.setAdapter(adapter);
            hidePDialog();
            // Stops the spinner that a swipe started before onRefresh ran.
            swipeLayout.setRefreshing(false);
            // refresh notification tab
            main.msgCount = smsList.size();
            // msgCount is set to the size of the whole list, read and unread alike.
            main.RefreshMsgCount();

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }/**
     * Shows the message detail popup and marks the message as read
     */
    void showPopupMessageDetail(final SMS msgInfo) {
        // A new dialog is built on each open, and nothing is kept between messages.
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_message_detail);
        dialog.setTitle(StringUtil.GetResource("thong_bao", "thông báo", main));
        getResources();

        TextView DialogTitle = (TextView) dialog.findViewById(R.id.DialogTitle);
        DialogTitle.setText(msgInfo.senderTypeName);

        TextView txtMsgContent = (TextView) dialog.findViewById(R.id.txtMsgContent);
        txtMsgContent.setText(msgInfo.content);

        TextView txtTime = (TextView) dialog.findViewById(R.id.txtTime);
        txtTime.setEnabled(true);
        txtTime.setText(msgInfo.dateReceived);

        // Both the cancel and close buttons only dismiss the dialog.
        Button btnCanel = (Button) dialog.findViewById(R.id.btnCanel);
        btnCanel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnCanel.setText(StringUtil.GetResource("Dong", "Đóng",main));
        Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The dialog is shown first; the server update and the in-memory read flag follow, so the
        // row greys without waiting for the network. The loop below walks the bound adapter, which
        // may be a search or unread list, and flags each matching unread item.
        dialog.show();

        // trigger mark as read message when open message
        new ReadMessage(msgInfo.id).execute();
        // update view
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            SMS sms = (SMS) adapter.getItem(i);
            if (sms.id.equals(msgInfo.id)) {
                if (!sms.isRead) {
                    sms.isRead = true;
                    updateView(i);
                }
            }
        }
    }
    /**
     * Restyles one row as read without rebinding the list. The adapter index becomes a child index
     * by subtracting the first visible position; for example, index 7 with first visible 5 gives
     * child 2. A row that is off screen has no child view, so the method returns early.
     */
    private void updateView(int index) {
        View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
        if (v == null) return;

        TextView lblTitle = (TextView) v.findViewById(R.id.title);
        TextView lblContent = (TextView) v.findViewById(R.id.content);

        lblContent.setTypeface(null, Typeface.NORMAL);
        lblContent.setTextColor(Color.GRAY);

        lblTitle.setTypeface(null, Typeface.NORMAL);
        lblTitle.setTextColor(Color.GRAY);

    }

    /**
     * Reports one message as read to the server in the background; msgId is fixed at construction.
     */
    private class ReadMessage extends AsyncTask<String, Void, Void> {
        String msgId="";
        int unreadCount = 0;

        public ReadMessage(String messageId){
            this.msgId =messageId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            String studentId = "";
            try {
                studentId = sharedPreferences.getString("STUDENTID", "");
            } catch (Exception ex) {

            }
            if (!"".equals(studentId)) {
                String result = WebService.updateReadMessage(studentId, msgId);
                try {
                    // The server's response is parsed into a new list that replaces smsList; on a
                    // JSONException the list stays as it was.
                    smsList = StringUtil.toMessageResult(result);
                } catch (JSONException e) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            // refresh notification count on item open
            main.msgCount = smsList.size();
            // The count pushed to the activity is the size of the list parsed above.
            main.RefreshMsgCount();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here, so menu_search and action_filter must already be in the
        // activity's menu when this runs.
        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        Log.i("SEARCH","search log");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i("SEARCH","search log on text change");
                // Filtering runs only while the search view is visible.
                if (searchView.isShown()) {
                    ArrayList<SMS> newList = new ArrayList<>();
                    // The query and each message's content are lowercased and passed through
                    // ConvertStringTextToNonAccent before a substring test. Only content is
                    // searched, and always across the full smsList, not the unread subset.
                    CharSequence text = newText.toString().toLowerCase();
                    for (int i = 0; i < smsList.size(); i++) {
                        SMS sms = smsList.get(i);
                        String textSearch = StringUtil.ConvertStringTextToNonAccent(text.toString());
                        String textItem = StringUtil.ConvertStringTextToNonAccent(sms.content.toLowerCase());
                        if (textItem.contains(textSearch)) {
                            newList.add(sms);
                        }
                    }
                    adapter = new SMSListAdapter(context, newList);
                    listView.setAdapter(adapter);
                }
                // Returning false leaves the default handling to the SearchView.
                return false;
            }
        });
        // Shown for this screen; PollingMngtFragment hides the same item.
        menu.findItem(R.id.action_filter).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case R.id.action_filter:
                // Each tap flips the state: the first tap shows only unread messages, and the next
                // shows all of them.
                ShowUnRead = !ShowUnRead;
                if(ShowUnRead){
                    ArrayList<SMS> newList = new ArrayList<>();
                    for(int i=0;i<smsList.size();i++){
                        SMS sms = smsList.get(i);

                        if(sms.isRead == false){
                            newList.add(sms);
                        }
                    }
                    adapter = new SMSListAdapter(context, newList);
                    listView.setAdapter(adapter);
                }else {
                    adapter = new SMSListAdapter(context, smsList);
                    listView.setAdapter(adapter);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Close popup progress
     */
    private void hidePDialog() {
        // Setting pDialog to null makes later calls, such as after each swipe refresh, do nothing.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Refresh list view on refresh
     */
    @Override
    public void onRefresh() {
        // A swipe reloads the whole list through LoadData, whose onPostExecute stops the spinner.
        bindListView();
    }

}
