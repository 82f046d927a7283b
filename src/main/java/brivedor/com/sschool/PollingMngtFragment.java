/*
 * Displays a polling page from the school portal in a WebView, addressed by the student's
 * schoolId, the user type and the stored language. onCreateView enables JavaScript and shows a
 * progress dialog that the WebViewClient closes when a page finishes. It also shows load errors in
 * an alert and loads the address built by pageUrl. The options menu shows only a back item, which
 * replaces this screen with DashboardFragment for user type 12 and with HomeFragment otherwise.
 */
package brivedor.com.sschool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import brivedor.com.RootActivity;
import brivedor.com.util.StringUtil;

/**
 * Shows the school's polling page in a WebView
 */
public class PollingMngtFragment extends Fragment {
    /**
     * Created in onCreateView and closed by onPageFinished or by onDestroyView, whichever comes
     * first.
     */
    private ProgressDialog progressBar;
    public  Context context;
    public RootActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_detail_message, container, false);
        context = rootView.getContext();
        main = (RootActivity) getActivity();

        WebView webview = (WebView) rootView.findViewById(R.id.detailView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // A single alert is created up front and reused for every load error, so repeated errors
        // reset its title and message and show the same dialog again.
        final AlertDialog alertDialog = new AlertDialog.Builder(main).create();
        progressBar = ProgressDialog.show(main, StringUtil.GetResource("Chi_tiet", "Chi tiết",main), StringUtil.GetResource("Dang_tai", "Đang tải", main) + "...");
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this WebView rather than handed to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The isShowing check means that once the dialog is closed, later page finishes,
                // such as after following links, do nothing.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.setButton(StringUtil.GetResource("OK", "OK", main), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The button only closes the alert; the page stays as it is.
                        return;
                    }
                });
                alertDialog.show();
            }
        });
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext());
        // The language defaults to "en" when none is stored.
        String CurrentLanguage = sp.getString("CURRENT_LANGUAGE", "en");
        int ut = main.UserType ;
        webview.loadUrl(pageUrl(ut, CurrentLanguage));
        setHasOptionsMenu(true);
        return rootView;
    }

    /** The portal page this screen shows. */
    protected String pageUrl(int ut, String CurrentLanguage) {
        // For example, schoolId 15, user type 12 and language "en" give the query
        // schoolId=15&ut=12&lang=en; main.stu must be set before this runs.
        return "http://portal.example/Public/PollingMngt.aspx?schoolId=" + main.stu.schoolId +  "&ut=" + ut+ "&lang=" + CurrentLanguage;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here; these items are only shown or hidden, so they must already
        // exist in the activity's menu.
        menu.findItem(R.id.action_back).setVisible(true);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case R.id.action_back:
                FragmentManager fragmentManager = main.getSupportFragmentManager();
                // User type 12 goes to DashboardFragment and any other type to HomeFragment; both
                // transactions are added to the back stack, so Back returns to this screen.
                if(main.UserType == 12){
                    fragmentManager.beginTransaction().addToBackStack(null)
                            .replace(R.id.frame_container, new DashboardFragment()).commit();
                }else {
                    fragmentManager.beginTransaction().addToBackStack(null)
                            .replace(R.id.frame_container, new HomeFragment()).commit();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        // The page may not have finished loading, so its dialog is closed with the view.
        if (progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
        super.onDestroyView();
    }
}
