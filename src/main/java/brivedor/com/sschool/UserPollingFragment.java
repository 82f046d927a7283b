package brivedor.com.sschool;

/**
 * Shows the signed-in user's polling page of the school portal in a WebView, like the polling
 * management page.
 */
public class UserPollingFragment extends PollingMngtFragment {

    @Override
    protected String pageUrl(int ut, String CurrentLanguage) {
        return "http://portal.example/Public/UserPolling.aspx?schoolId=" + main.stu.schoolId + "&userId=" + main.stu.id + "&ut=" + ut + "&lang=" + CurrentLanguage;
    }
}
