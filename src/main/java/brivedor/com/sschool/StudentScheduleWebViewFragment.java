package brivedor.com.sschool;

/**
 * Shows the student's full timetable page of the school portal in a WebView, like the request
 * page.
 */
public class StudentScheduleWebViewFragment extends StudentRequestPermissionFragment {

    @Override
    protected String pageUrl(String lang) {
        return "http://portal.example/Public/StudentSchedule.aspx?lang="+lang+"&stuId="+main.stu.id;
    }
}
