/*
 * Builds the student dashboard screen from the host RootActivity and its stu data, which must be
 * set before onCreateView runs. The header shows the school name with a year span, and its
 * background comes from an image downloaded on a background task. Five cards forward taps to the
 * host's displayView with fixed positions. A WebView loads today's schedule page using the saved
 * language preference and the student id. Creating the view also sets dashboard flags on the host
 * and turns on the options menu so the search item can be hidden.
 */
package brivedor.com.sschool;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import brivedor.com.RootActivity;
import brivedor.com.util.StringUtil;

import java.io.InputStream;
import java.net.URL;

public class DashboardFragment extends Fragment {
	/**
	 * Host activity cast in onCreateView; it stays null until the view is first created, and every
	 * handler below goes through it.
	 */
	public RootActivity main;
	public Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NestedScrollView view = (NestedScrollView)inflater.inflate( R.layout.fragment_dashboard, container, false); 
		main = (RootActivity) getActivity();
		context = view.getContext();
		TextView svName = (TextView) view.findViewById(R.id.tv_SchoolName);
		// The second year is computed, not stored: a currentYear of 2023 displays as "Name (2023 -
		// 2024)".
		svName.setText(main.stu.schoolName + " (" + main.stu.currentYear + " - "+ (main.stu.currentYear+1) + ")" );
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.school_background);
		// A system property can replace the base URL, and the image name is appended with no
		// separator, so the base must end with a slash, as the default does.
		String url = System.getProperty("sschool.school-image.url", "https://portal.example//Schools/Images/") + main.stu.schoolImage;
		CardView feedback = (CardView) view.findViewById(R.id.feedback_link);
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The numeric positions passed to displayView are interpreted by the host
				// activity, so each card's number must match the host's order.
				main.displayView(7);
			}
		});
		CardView attendent = (CardView) view.findViewById(R.id.attendent_link);
		attendent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.displayView(4);
			}
		});
		CardView announcement = (CardView) view
				.findViewById(R.id.announcement_link);
		announcement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.displayView(2);
			}
		});
		CardView scores = (CardView) view.findViewById(R.id.score_link);
		scores.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.displayView(3);
			}
		});
		CardView request = (CardView) view.findViewById(R.id.request_per_link);
		request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.displayView(8);
			}
		});
		// The download runs off the UI thread, and the layout background is set only when the
		// task's result comes back.
		new DownloadImageTask(layout).execute(url);
		WebView schedule = (WebView) view.findViewById(R.id.wSchedule);
		// Links clicked in the schedule page are loaded into this same WebView, and returning true
		// stops them from being handed to another app.
		schedule.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});
		// JavaScript is turned on so that scripts in the schedule page can run.
		schedule.getSettings().setJavaScriptEnabled(true);
		String currentLanguage = "en"; // default
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext());
		// If no language has been saved, "en" is used, and the stored value is placed into the
		// query string unencoded.
		currentLanguage = prefs.getString("CURRENT_LANGUAGE", "en");
		schedule.loadUrl("https://portal.example/Public/StudentScheduleToDay.aspx?"
							+ "lang=" + currentLanguage + "&stuId=" + main.stu.id);
		
		TextView requestPermissionTitle = (TextView) view.findViewById(R.id.txtRequestPermissionTitle);
		TextView announcementTitle = (TextView) view.findViewById(R.id.txtAnnTitle);
		TextView scoreTitle = (TextView) view.findViewById(R.id.txtScoreTitle);
		TextView attendentTitle = (TextView) view.findViewById(R.id.txtAttendentTitle);
		TextView feedbackTitle = (TextView) view.findViewById(R.id.txtFeedbackTitle);
		// Each title gets a resource key, a default text and the host activity.
		announcementTitle.setText(StringUtil.GetResource("Announcement", "Announcement", main));
		requestPermissionTitle.setText(StringUtil.GetResource("Request_permission", "Request Permission", main));
		scoreTitle.setText(StringUtil.GetResource("Scores", "Scores", main));
		attendentTitle.setText(StringUtil.GetResource("Attendent", "Attendent", main));
		feedbackTitle.setText(StringUtil.GetResource("Feedback", "Feedback", main));
		// These host fields are set again each time the dashboard view is created.
		main.checkDashboardFragment = true;
		main.POS = 0;
		// Without this call, onCreateOptionsMenu below would not be invoked for this fragment.
		setHasOptionsMenu(true);
		return view;
	}

	/**
	 * Takes one URL and returns the decoded bitmap, or null when opening, reading or decoding
	 * fails.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		LinearLayout bmImage;
		public DownloadImageTask(LinearLayout bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			// Try-with-resources closes the stream on success or failure, and decodeStream also
			// yields null when the bytes are not an image.
			try (InputStream in = new java.net.URL(urldisplay).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Runs on the UI thread with whatever doInBackground returned, including null.
		 */
		protected void onPostExecute(Bitmap result) {
			// api >= 16 => setBackground()
			// otherwise => setBackgroundDrawable
			bmImage.setBackgroundDrawable(new BitmapDrawable(result));
		}
	}

	/**
	 * Builds a Drawable straight from the URL's content stream, returning null on any exception.
	 */
	public static Drawable LoadImageFromWebOperations(String url) {
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			return Drawable.createFromStream(is, "src name");
		} catch (Exception e) {
			return null;
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu , MenuInflater inflater){
		// Relies on the inflated menu containing menu_search, which is hidden while the dashboard
		// is shown.
		MenuItem item = menu.findItem(R.id.menu_search);
		item.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

}
