/*
 * Shows a server page for managing permission requests inside a WebView with JavaScript enabled.
 * The page address carries the saved interface language and the current student's id from the host
 * activity. A progress dialog opens before loading and closes when a page finishes, while load
 * errors appear in a reusable alert dialog. The back menu item replaces this screen with
 * HomeFragment and adds the change to the back stack.
 */
package brivedor.com.sschool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.fragment.app.FragmentTransaction;

import brivedor.com.RootActivity;
import brivedor.com.util.StringUtil;

public class ApprovingRequestPermissionFragment extends Fragment {
    public Context context;
    public RootActivity main;
    /**
     * Shared by the WebViewClient callbacks and onDestroyView, which each close it when it is
     * still showing.
     */
    private ProgressDialog progressBar;

    public ApprovingRequestPermissionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_detail_message, container, false);
        context = rootView.getContext();
        this.main = (RootActivity) getActivity();
        WebView myWebView = (WebView) rootView.findViewById(R.id.detailView);
        WebSettings webSetting = myWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Built once and reused, so each load error resets its title, message and button before
        // showing it again.
        final AlertDialog alertDialog = new AlertDialog.Builder(this.main).create();
        progressBar = ProgressDialog.show(main, StringUtil.GetResource("Chi_tiet", "Chi tiết", main), StringUtil.GetResource("Dang_tai", "Đang tải", main) + "...");
        myWebView.setWebViewClient(new WebViewClient() {
            // Loading the link in this same view and returning true keeps navigation inside this
            // screen instead of passing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including links followed later; the isShowing
                // check means only the first finish has a dialog to close.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                // The listener does nothing; pressing the button closes the dialog by itself.
                alertDialog.setButton(StringUtil.GetResource("OK", "OK", main), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertDialog.show();
            }
        });

        // The language falls back to "en" when none is saved; the student id is read from the host
        // activity's current student.
        String url = "http://portal.example/Public/RequestPermissionMngt.aspx?lang=" + PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext()).getString("CURRENT_LANGUAGE", "en") + "&stuId=" + this.main.stu.id;
        myWebView.loadUrl(url);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each findItem expects the item to be in the host activity's menu; only the back item is
        // shown here.
        MenuItem searchItem = menu.findItem(R.id.action_back);
        searchItem.setVisible(true);
        searchItem = menu.findItem(R.id.action_filter);
        searchItem.setVisible(false);
        searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Adding to the back stack lets the system back button return to this page from
            // HomeFragment.
            case R.id.action_back:
                Fragment fragment = new HomeFragment();
                FragmentTransaction transaction = this.main.getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.frame_container, fragment).commit();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // The page may not have finished loading, so its dialog is closed with the view.
        if (progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
        super.onDestroyView();
    }
}
