/*
 * Shows one conversation's message history and sends new messages. onCreateView wires the views
 * and takes the Conversation from the fragment arguments. It loads history both after a 400 ms
 * delay and whenever the Firebase node conversations/<schoolId>/<conversation id> changes; each
 * load runs LoadData, which fetches and parses the history on a worker thread and then rebuilds
 * the adapter. A send first appends the text locally. SendFeedBack then posts it to the web
 * service, stores the returned conversation id in the activity and in conv, writes Firebase
 * timestamps through updateFiredatabase, and reloads the history.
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
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import brivedor.com.RootActivity;
import brivedor.com.adapter.ChatAdapter;
import brivedor.com.model.ChatMessage;
import brivedor.com.model.Conversation;
import brivedor.com.model.iClasses;
import brivedor.com.util.AppUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentFragment extends Fragment {

	private List<iClasses> studentList = new ArrayList<iClasses>();
	/**
	 * Backs the message adapter: the send handler appends to it, and LoadData's onPostExecute
	 * replaces it wholesale with the fetched history.
	 */
	private ArrayList<ChatMessage> chatHistory;
	private EditText messageET;
	private ListView messagesContainer;
	private Button sendBtn;
	private ChatAdapter adapter;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Set only by SendFeedBack.onPreExecute; hidePDialog nulls it, so a second dismiss call is
	 * skipped.
	 */
	private ProgressDialog pDialog;
	private SharedPreferences sharedPreferences;
	private DatabaseReference firebaseReference;
	private ValueEventListener firebaseListener;
	private ListView listView;
	public Context context;
	public RootActivity main;
	private String oldSendText;
	private Conversation conv;
	/**
	 * Set to true when a send starts its background work, and back to false when a history load
	 * finishes.
	 */
	private boolean isBusySend = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup fragmentContainer, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment, fragmentContainer, false);
		context = view.getContext();
		main = (RootActivity) getActivity();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		chatHistory = new ArrayList<ChatMessage>();
		initControls(view);

		// Replaces the Conversation that initControls parsed from the CONVERSATION preference, so
		// the argument wins; the key must match the one ConversationFragment puts, spelling
		// included.
		conv = (Conversation) getArguments().getSerializable("Converstation");
		studentList = new ArrayList<iClasses>();
		setHasOptionsMenu(true);

		// A Handler created here posts to the UI thread's looper, so bindData starts its AsyncTask
		// from the main thread after 400 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				bindData();
			}
		}, 400);

		// get reference to this conversation's node
		FirebaseDatabase mFirebaseInstance = FirebaseDatabase.getInstance();
		// The path is fixed from conv.id at this moment; a later change of conv.id by SendFeedBack
		// does not move this reference.
		firebaseReference = mFirebaseInstance
				.getReference("conversations").child(main.stu.schoolId).child(conv.id);

		// Any write under this node reloads the full history, including the write made by
		// updateFiredatabase after our own send. onDestroyView removes this listener.
		firebaseListener = firebaseReference.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				bindData();
			}

			@Override
			public void onCancelled(DatabaseError error) {

			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the add in onCreateView; a listener left attached would keep calling bindData
		// after this view is gone.
		firebaseReference.removeEventListener(firebaseListener);
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		FragmentManager fragmentManager = null;
		int id = item.getItemId();
		switch (id) {
		// The send menu item is consumed without action; only the in-layout button sends.
		case R.id.action_send: {
			return true;
		}
		case R.id.action_back: {
			fragmentManager = main.getSupportFragmentManager();
			Fragment fragment = null;
			TabCommentFragment tabcomment = new TabCommentFragment();
			// User types 12 and 3 return to TabCommentFragment; every other type returns to the
			// ConversationFragment list.
			fragment = (main.UserType == 12 || main.UserType == 3) ? tabcomment
					: new ConversationFragment();

			// commit schedules the swap, so it takes effect after this method returns, while the
			// keyboard and title change right away.
			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
			main.hideKeyboard();
			main.setTitle(StringUtil.GetResource("Danh_sach_phan_hoi", "Danh sách phản hồi", main));

			return true;
		}

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Relies on the activity's menu already holding action_back, since this fragment inflates
		// no menu of its own.
		menu.findItem(R.id.action_back).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	/**
	 * Each call starts a new LoadData; loads from the delayed post, the Firebase listener and
	 * SendFeedBack can overlap, and whichever finishes last sets the shown list.
	 */
	public void bindData() {
		new LoadData().execute();
	}

	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	/**
	 * Must run after sharedPreferences and main are set, as it reads the CONVERSATION preference
	 * and passes main to GetResource; an empty preference string makes Gson return null for conv.
	 */
	private void initControls(View view) {
		// get conversation info from share preferences
		String jsonConversation = sharedPreferences.getString("CONVERSATION", "");
		Gson gson = new Gson();
		Type type = new TypeToken<Conversation>() {
		}.getType();

		conv = gson.fromJson(jsonConversation, type);

		messagesContainer = (ListView) view.findViewById(R.id.messagesContainer);
		messageET = (EditText) view.findViewById(R.id.messageEdit);

		messageET.setHint(StringUtil.GetResource("Nhap_noi_dung", "Nhập nội dung", main));

		sendBtn = (Button) view.findViewById(R.id.chatSendButton);
		sendBtn.setText(StringUtil.GetResource("Gui", "Gửi", main));
		RelativeLayout container = (RelativeLayout) view.findViewById(R.id.container);

		// Shows the message at once as a local entry with id "-1" and an empty date, then sends
		// it; the reload after the send replaces this entry with the server's copy.
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// remember the current button text
				oldSendText = sendBtn.getText().toString();

				String messageText = messageET.getText().toString();

				// Empty text stops here before any entry is added or request made; text of only
				// spaces is not empty to TextUtils.isEmpty and goes through.
				if (TextUtils.isEmpty(messageText)) {
					Toast.makeText(context, StringUtil.GetResource("Message_cant_not_empty", "Message can not be empty", main), Toast.LENGTH_SHORT).show();
					return;
				}

				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setFromUserName("Me");
				chatMessage.setId("-1");
				chatMessage.setMe(true);
				chatMessage.setMessage(messageText);
				chatMessage.setDate("");

				chatHistory.add(chatMessage);
				// A new adapter is set over the same list, so the notifyDataSetChanged below acts
				// on this fresh adapter.
				adapter = new ChatAdapter(context, chatHistory, main);
				messagesContainer.setAdapter(adapter);
				scroll();
				messageET.setText("");
				adapter.notifyDataSetChanged();

				// The text was captured before the box was cleared above, so SendFeedBack keeps
				// the sent message even if the user types again.
				new SendFeedBack(messageText).execute();
			}
		});

	}

	/**
	 * Writes two nodes. conversations/<schoolId>/<conversationId> receives a one-entry map from
	 * the conversation id to the current time in whole seconds, and
	 * school-conversations/<schoolId> receives the same number as a plain value. Each setValue
	 * replaces the whole node, removing any other children. Example: a clock of 1,234,567 ms is
	 * stored as 1,234.
	 */
	public void updateFiredatabase(String schoolId, String conversationId) {

		// get reference to this conversation's node
		FirebaseDatabase mFirebaseInstance = FirebaseDatabase.getInstance();
		DatabaseReference mFirebaseDatabase = mFirebaseInstance
				.getReference("conversations").child(schoolId).child(conversationId);
		Map<String, Object> conv = new HashMap<String, Object>();
		long currenttime = System.currentTimeMillis() / 1000L;

		// put new conversation into conversations
		conv.put(conversationId, currenttime);
		mFirebaseDatabase.setValue(conv);

		// update school-conversation
		mFirebaseDatabase = mFirebaseInstance.getReference("school-conversations").child(schoolId);
		mFirebaseDatabase.setValue(currenttime);
	}

	/**
	 * Needs adapter to be set already, which happens only after a send or a finished load.
	 */
	public void displayMessage(ChatMessage message) {
		adapter.add(message);
		adapter.notifyDataSetChanged();
		scroll();
	}

	@Override
	public void onPause() {

		// commit writes synchronously, so the flag is stored as 0 before pausing completes;
		// onResume sets it back to 1.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("isChatActive", "0");
		editor.commit();
		Log.e("DEBUG", "OnPause of conversationFragment");
		super.onPause();
	}

	@Override
	public void onResume() {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("isChatActive", "1");
		editor.commit();
		Log.e("DEBUG", "onResume of conversationFragment");

		super.onResume();
	}

	private void scroll() {
		// Selects the last row so the newest message is visible; with 5 messages getCount is 5 and
		// row 4 is selected.
		messagesContainer.setSelection(messagesContainer.getCount() - 1);
	}

	private void loadDummyHistory() {

		bindData();
	}

	private class LoadData extends AsyncTask<String, Void, Void> {

		// Starts as the shown history; built off the UI thread and swapped in by onPostExecute.
		private ArrayList<ChatMessage> loadedHistory = chatHistory;

		@Override
		protected Void doInBackground(String... arg0) {

			// Without a stored STUDENTID no request is made, and loadedHistory keeps the list
			// shown when the task was created, so onPostExecute just rebinds it.
			String studentId = sharedPreferences.getString("STUDENTID", "");
			String toUserId = main.logId;

			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			if (!"".equals(studentId)) {

				// The request uses main.conversationId rather than conv.id; SendFeedBack sets both
				// to the same returned id after a send.
				String strResults = WebService.getFeedBackByConversationId(
						// get schoolId
						main.stu.schoolId, studentId, main.UserType, toUserId, main.conversationId, android_id, main);
			
				
				// get chat history from strResults
				try {
					// A parse failure of any kind leaves an empty history, not the previously
					// shown one.
					loadedHistory = StringUtil.toChatMessageResultJson(strResults);

				} catch (Exception ex) {
					ex.printStackTrace();

					loadedHistory = new ArrayList<ChatMessage>();
				}

			}

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread, so swapping chatHistory and the adapter here cannot race with
			// the send handler's appends.
			chatHistory = loadedHistory;
			// bind listview adapter
			adapter = new ChatAdapter(context, chatHistory, main);
			messagesContainer.setAdapter(adapter);
			scroll();
			isBusySend = false;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Sends one message text in three ordered steps: a progress dialog on the UI thread, the web
	 * call and Firebase writes on a worker thread, then dialog removal and a reload on the UI
	 * thread.
	 */
	private class SendFeedBack extends AsyncTask<String, Void, Void> {

		private String msg = "";

		public SendFeedBack(String msg) {
			this.msg = msg;
		}

		@Override
		protected Void doInBackground(String... arg0) {

			isBusySend = true;

			// Read before the call, so the service receives the id the screen was opened with, or
			// the one returned by an earlier send.
			String conversationId = main.conversationId;

			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			String fromUserId = AppUtil.getCurrentUserId(context);
			// The partner's id and user type both come from conv, the Conversation passed in the
			// fragment arguments.
			String toUserId = conv.getChatPartnerId(context);
			int fromUserType = main.UserType;
			int toUserType =  conv.getChatPartnerUserType(main.UserType); 

			String newConversationId = WebService.createConversation(
			// get schoolId
					main.stu.schoolId, fromUserId, fromUserType, toUserId, toUserType, msg, androidId, conversationId);
			// The id returned by the service replaces the current one in the activity and, below,
			// in conv, so later sends, loads and the Firebase write use it.
			main.conversationId = newConversationId;
			// update school-conversation

			updateFiredatabase(main.stu.schoolId, main.conversationId);

			// update conversation id into conversation
			conv.id = newConversationId;

			return null;

		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(StringUtil.GetResource("Dang_cap_nhat_du_lieu", "Đang cập nhật dữ liệu", main));
			pDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			hidePDialog();
			// clear chat text box if it still holds the sent text, not a newly typed one
			if (messageET.getText().toString().equals(msg))
				messageET.setText("");
			// Reloading after the send replaces the local "-1" entry with the history as the
			// server now holds it.
			bindData();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

}
