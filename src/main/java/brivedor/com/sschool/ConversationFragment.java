/*
 * Lists the school's conversations for the stored student and opens one of them in
 * CommentFragment. The list loads through LoadData after a 400 ms delay, on swipe-to-refresh, and
 * whenever the Firebase node school-conversations/<schoolId> changes; LoadData fetches and parses
 * on a worker thread, then swaps in the list and its adapter. A tap, or a pending notification id
 * matched during a load, stores the chosen conversation's partner, id and type in the activity and
 * replaces the screen with CommentFragment. The search box filters the loaded list by last message
 * text without changing it.
 */
package brivedor.com.sschool;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import brivedor.com.RootActivity;
import brivedor.com.adapter.ConversationListAdapter;
import brivedor.com.model.Conversation;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Holds the full loaded list; search results go into a separate list, so filtering never
	 * removes entries from here.
	 */
	private List<Conversation> conversationList = new ArrayList<Conversation>();

	private ListView listView;
	private ConversationListAdapter adapter;
	private SwipeRefreshLayout swipeLayout;
	private ProgressDialog pDialog;
	private SharedPreferences sharedPreferences;
	private DatabaseReference firebaseReference;
	private ValueEventListener firebaseListener;
	public View rootView;
	public Context context;
	/**
	 * Ids sent by DeleteConversation; reset to empty each time the view is created.
	 */
	private String sDeleteIds = "";
	RootActivity main;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup fragmentContainer, Bundle savedInstanceState) {
		sDeleteIds = "";
		View view = inflater.inflate(R.layout.fragment_conversation,
				fragmentContainer, false);
		context = view.getContext();
		main = (RootActivity) getActivity();
		// The list screen clears the activity-wide conversation id; a tap or a notification match
		// sets it again.
		RootActivity.isAlive = true;
		RootActivity.conversationId = "";
		swipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_green_dark,
				android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
				android.R.color.holo_orange_dark);

		// bind conversation list
		listView = (ListView) view.findViewById(R.id.list_sms);
		// Starts empty so the adapter can be attached before any data arrives.
		conversationList = new ArrayList<Conversation>();
		adapter = new ConversationListAdapter(context, conversationList,main.UserType);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ConversationClickListener());

		// Dismissed by LoadData's onPostExecute through hidePDialog; after the first load nulls
		// it, later loads skip the dismiss.
		pDialog = new ProgressDialog(context);
		pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu",
				"Đang cập nhật dữ liệu", main));
		pDialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				bindListView();
			}
		}, 400);

		// get reference to the school's conversations node
		FirebaseDatabase mFirebaseInstance = FirebaseDatabase.getInstance();
		// addValueEventListener delivers the current value once on attach, so this triggers a load
		// in addition to the delayed one.
		firebaseReference = mFirebaseInstance
				.getReference("school-conversations").child(main.stu.schoolId);
		// updateFiredatabase writes a fresh timestamp here on every send, which makes this list
		// reload. onDestroyView removes this listener.
		firebaseListener = firebaseReference.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				bindListView();
			}

			@Override
			public void onCancelled(DatabaseError error) {

			}
		});

		setHasOptionsMenu(true);
		// Assigned after the load triggers are registered, yet both of them run on the main thread
		// only after this method returns, so LoadData finds it set.
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());

		return view;
	}

	@Override
	public void onDestroyView() {
		firebaseReference.removeEventListener(firebaseListener);
		super.onDestroyView();
	}

	public void bindListView() {
		new LoadData().execute();
	}

	/**
	 * Rebuilds the adapter over conversationList, dropping any search filter the list view was
	 * showing.
	 */
	public void refreshListView() {

		// bind listview adapter
		adapter = new ConversationListAdapter(context, conversationList,main.UserType);
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Get the action view
		final SearchView searchView = (SearchView) menu.findItem(
				R.id.menu_search).getActionView();
		Log.i("SEARCH", "search log");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// NO need
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				Log.i("SEARCH", "search log on text change");

				// filter the list by the last message content
				if (searchView.isShown()) {
					ArrayList<Conversation> filteredList = new ArrayList<Conversation>();
					// The query and each lastContent are both lowercased and passed through
					// ConvertStringTextToNonAccent, then matched as a substring.
					CharSequence charSequence = newText.toString().toLowerCase();

					for (int i = 0; i < conversationList.size(); i++) {

						Conversation currentConversation = conversationList
								.get(i);
						String searchString = "";
						searchString = StringUtil
								.ConvertStringTextToNonAccent(charSequence
										.toString());
						if (StringUtil
								.ConvertStringTextToNonAccent(
										currentConversation.lastContent
												.toLowerCase()).contains(
										searchString)) {
							filteredList.add(currentConversation);
						}
					}

					// The filtered list gets its own adapter while conversationList stays whole,
					// so each new query filters all loaded conversations.
					adapter = new ConversationListAdapter(context,
							filteredList,main.UserType);
					listView.setAdapter(adapter);
				}
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	@Override
	public void onRefresh() {

		// LoadData's onPostExecute stops the refresh spinner when the reload ends.
		bindListView();

	}

	/**
	 * Opens the comment screen for the clicked conversation.
	 */
	private class ConversationClickListener implements
			ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The item comes from the adapter shown now, so a tap on a filtered list opens the
			// filtered entry at that position.
			Conversation itemSelected = (Conversation) parent
					.getItemAtPosition(position);

			// These activity fields are what CommentFragment's loads and sends read, so they are
			// set before the fragment is created.
			main.logId = itemSelected.toUserId;
			main.conversationId = itemSelected.id;
			main.toUserTypeConversation= itemSelected.toUserType;
			main.setTitle(StringUtil.GetResource("Ý_kien_phan_hoi",
					"Ý kiến phản hồi", main));

			// set latest Conversation info to pass
			Bundle args = new Bundle();
			// The key must match the one CommentFragment reads, spelling included.
			args.putSerializable("Converstation", itemSelected);
			Fragment fragment = new CommentFragment();
			fragment.setArguments(args);

			main.getSupportFragmentManager().beginTransaction()
					.replace(R.id.frame_container, fragment).commit();

		}
	}

	/**
	 * Async task class to get json by making HTTP call
	 * */
	private class LoadData extends AsyncTask<String, Void, Void> {

		// Built off the UI thread; onPostExecute swaps it in for conversationList.
		private List<Conversation> loadedList;

		@Override
		protected Void doInBackground(String... arg0) {

			// New empty list before getting data from api
			loadedList = new ArrayList<Conversation>();

			String studentId = "";

			// Any exception reading the preference leaves studentId empty, which skips the
			// request.
			try {
				// get studentid from share preference

				studentId = sharedPreferences.getString("STUDENTID", "");

			} catch (Exception ex) {

			}

			if (!"".equals(studentId)) {

				// get list of conversations from api
				String strResults = WebService
						.getConversation(
								// get schoolId
								main.stu.schoolId, studentId, main.UserType, main);

				// get conversation list from strResults
				try {
					loadedList = StringUtil
							.toConversationResultJson(strResults);

				} catch (Exception ex) {
					ex.printStackTrace();
					loadedList = new ArrayList<Conversation>();
				}

			}

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread, so the swap of list and adapter cannot race with the search
			// listener.
			conversationList = loadedList;
			// bind listview adapter
			adapter = new ConversationListAdapter(context, conversationList,main.UserType);
			RootActivity.isAlive = true;
			// direct to comment for conversationId received in notification
			if (!main.notificationId.equals("")) {
				Conversation conversationItem = null;
				// find selected conversation
				for(Conversation c : conversationList)
				{
					if(c.id.equals(main.notificationId)){
						conversationItem = c;
						break;
					}
				}
				if(conversationItem!= null)
				{
					// clean notification id
				main.notificationId = "";
				
				main.logId = conversationItem.toUserId;
				main.conversationId =conversationItem.id;
				main.toUserTypeConversation= conversationItem.toUserType;
				
				main.setTitle(StringUtil.GetResource("Ý_kien_phan_hoi",
						"Ý kiến phản hồi", main));

				// set latest Conversation info to pass
				Bundle args = new Bundle();
				args.putSerializable("Converstation", conversationItem);
				Fragment fragment = new CommentFragment();
				fragment.setArguments(args);

				main.getSupportFragmentManager().beginTransaction()
						.replace(R.id.frame_container, fragment).commit();
				
				
				}
				
			}
			// Still runs after a switch to CommentFragment, because commit applies the replacement
			// later.
			listView.setAdapter(adapter);

			// hide progress dialog
			hidePDialog();

			// refresh swipelayout
			swipeLayout.setRefreshing(false);

		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}

	/**
	 * Async task class that deletes the conversations in sDeleteIds
	 * */
	private class DeleteConversation extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... arg0) {

			// Sends the whole sDeleteIds string in one request, together with the user type.
			WebService.deleteConversation(
					sDeleteIds, main.UserType);

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Void result) {

			// Reloading after the delete shows the list as the service now holds it.
			bindListView();

		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}

}
