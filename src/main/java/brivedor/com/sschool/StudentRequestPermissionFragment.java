/*
 * Shows a web page for the current student in a WebView, in the language saved under
 * CURRENT_LANGUAGE, with a loading dialog over it. onCreateView sets up the view, the dialog, and
 * a WebViewClient that keeps links inside the view, closes the dialog when a page finishes, and
 * shows an alert on load errors. It then loads the address from pageUrl. onDestroyView closes the
 * dialog if loading never finished, and the back item returns to the dashboard.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import brivedor.com.RootActivity;
import brivedor.com.util.StringUtil;

public class StudentRequestPermissionFragment  extends Fragment {
    public Context context;
    private ProgressDialog progressBar;
    public RootActivity main;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_detail_message, container, false);
        context = v.getContext();
        main = (RootActivity)getActivity();


        WebView webview = (WebView)v.findViewById(R.id.detailView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Created once and reused for every load error; its title, message and button are set
        // again each time an error arrives.
        final AlertDialog alertDialog = new AlertDialog.Builder(
                main).create();
        // Shown before loading starts. It is closed by onPageFinished, or by onDestroyView if the
        // view goes first.
        progressBar = ProgressDialog.show(main, StringUtil.GetResource("Chi_tiet", "Chi tiết",main), StringUtil.GetResource("Dang_tai", "Đang tải",main)+"...");
        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Load every link inside this WebView
                view.loadUrl(url);
                return true; // then it is not handled by default action
            }

            public void onPageFinished(WebView view, String url) {
                if(progressBar.isShowing())
                    progressBar.dismiss();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.setButton(StringUtil.GetResource("OK", "OK", main), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        });
        // Falls back to "en" when no language has been saved.
        String lang=PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext()).getString("CURRENT_LANGUAGE", "en");
       webview.loadUrl(pageUrl(lang));

        setHasOptionsMenu(true);
        return v;
    }

    /** The portal page this screen shows, for the current student. */
    protected String pageUrl(String lang) {
        // Language and student id are appended as query parameters. main must already be set, as
        // it is in onCreateView before this call.
        return "http://school-portal.example/Public/StudentRequestPermission.aspx?lang="+lang+"&stuId="+main.stu.id;
    }

    @Override
    public void onDestroyView() {
        // The page may not have finished loading, so its dialog is closed with the view.
        if (progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
        super.onDestroyView();
    }

    /**
     * Shows only the back action, hiding filter and search on the menu shared with the activity.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.findItem(R.id.action_back).setVisible(true);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_back) {
            FragmentManager fragmentManager = main.getSupportFragmentManager();
            // This transaction is added to the back stack, so system Back from the dashboard
            // returns to this page.
            fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frame_container, new DashboardFragment()).commit();

            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

}
