/*
 * Robolectric tests that sign in through AppHost, open a drawer screen and work its lists,
 * dialogs, tabs and menu as a user would. Each test then checks both what is shown and what the
 * running service holds in SchoolData. setUp resets the service before each test, and tests change
 * data before or between the actions that read it. Background work is awaited by polling with
 * waitUntil, settle or untilToast, the last waiting for a task's completion toast. The private
 * helpers find exactly one matching record, a message's recipients, and list rows by adapter
 * position.
 */
package brivedor.com;

import static brivedor.com.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import brivedor.com.sschool.BusTracking;
import brivedor.com.sschool.R;
import schoolservice.SchoolData;

/** Jobs 28-33: a class's review marks, attendance and check-in/out; the admin's feedback and portal pages. */
@RunWith(RobolectricTestRunner.class)
public class ClassJobsTest {
    /**
     * Ids of records in the service's data, used to match reviews, absences, check events and
     * deliveries. DARA, BOPHA and CHENDA are rows 0, 1 and 2 of the teacher's class lists, LINA is
     * the sender id of the teacher's messages, and ADMIN the admin account's id.
     */
    private static final String DARA = "5a0000000000000000000001", BOPHA = "5a0000000000000000000002",
            CHENDA = "5a0000000000000000000003", ADMIN = "5b0000000000000000000001", LINA = "5b0000000000000000000003";
    /**
     * The service's live records: tests read them after actions and change them to set up cases,
     * and the service's next request sees those changes.
     */
    private SchoolData data;

    @Before
    public void setUp() throws Exception {
        // On each call after the first, start resets the already running service, so records
        // planted or removed by one test do not reach the next.
        data = start().data();
    }

    /** Job 28: this week's marks of 6A; Dara from the templates, Bopha and Chenda together, Dara sent. */
    @Test
    public void reviewMarksOfAClass() {
        RootActivity root = signIn("teacher", "teacher123");
        openDrawerItem(root, R.id.reviews);
        View view = screen(root).getView();
        ListView list = view.findViewById(R.id.list_student_review);
        waitUntil(() -> shows(view, "Chenda Ouk"));
        settle(); // the templates load after the marks
        // Row 0 is DARA's, and clicking it opens a multi-choice dialog of the comment templates
        // plus a free-text field.
        clickRow(list, 0);
        AlertDialog pick = (AlertDialog) dialog();
        // Picking items 0 and 2 is stored as commentIndexs [0, 2], and the row shows the two
        // template texts joined by a comma.
        shadowOf(pick.getListView()).performItemClick(0);
        shadowOf(pick.getListView()).performItemClick(2);
        find(pick.getWindow().getDecorView(), EditText.class).setText("Reads well");
        // The positive button only starts the save; untilToast returns once the save task shows
        // its toast.
        untilToast(() -> pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        waitUntil(() -> shows(view, "Works hard in class, Needs to finish homework") && shows(view, "Reads well"));
        // Type 1 goes with the tab the screen opens on, and the period is the week currently
        // selected there, so the lookup matches whatever week the screen picked.
        int week = root.stu.weekResult.selected, year = LocalDate.now().getYear();
        // only also fails on two matches, so a save that added a second review instead of updating
        // the first is caught here.
        SchoolData.Review dara = only(data.reviews, r -> r.studentId.equals(DARA) && r.type == 1 && r.year == year && r.period == week);
        assertEquals(List.of(0, 2), dara.commentIndexs);

        // Rows 1 and 2 (BOPHA and CHENDA) are ticked for the group note that the FAB sends to
        // every ticked student.
        tick(list, 1);
        tick(list, 2);
        view.findViewById(R.id.fabReviews).performClick();
        Dialog group = dialog();
        ((EditText) group.findViewById(R.id.txtContent)).setText("Great week");
        group.findViewById(R.id.btnSend).performClick();
        // Send asks for confirmation in an AlertDialog, and its positive button starts the request
        // whose toast ends the wait.
        untilToast(() -> ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // Exactly two rows must show the note, one per ticked student.
        waitUntil(() -> texts(list).stream().filter("Great week"::equals).count() == 2);
        for (String id : new String[]{BOPHA, CHENDA})
            assertEquals("Great week", only(data.reviews, r -> r.studentId.equals(id) && r.type == 1 && r.year == year && r.period == week).notes);

        // Only DARA is expected as a recipient, so the group send must have cleared the ticks on
        // rows 1 and 2.
        tick(list, 0);
        shadowOf(root).clickMenuItem(R.id.action_send);
        untilToast(() -> ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // The review object found earlier is checked again, so the send must stamp sentAt on that
        // stored record itself.
        assertFalse(dara.sentAt.isEmpty());
        // The message has kind review and LINA as sender. Its content is the template texts joined
        // by a comma, a full stop, then the free text.
        SchoolData.Message sent = only(data.messages, m -> m.kind.equals("review") && m.senderId.equals(LINA));
        assertEquals(List.of(DARA), recipients(sent));
        assertTrue(sent.content.contains("Works hard in class, Needs to finish homework. Reads well"));
    }

    /** Job 28's periods: the month dialog's n-th entry is month n+1; a picked day goes as its day of the year. */
    @Test
    public void reviewMarksByMonthAndByDay() {
        // month is next month in 1 to 12; for December, 12 % 12 + 1 = 1. The month tab first shows
        // another month, so the planted remark stays hidden until this month is picked.
        int year = LocalDate.now().getYear(), month = LocalDate.now().getMonthValue() % 12 + 1;
        // Type 2 is what the month tab (tab 1) lists, with the month number as its period.
        plantReview(BOPHA, 2, year, month, "Remark of the month");
        // Type 3 is what the day tab lists, with the day of the year as its period: month index 1
        // is February in DatePickerDialog, and day 3 of it gives 31 + 3 = 34.
        plantReview(CHENDA, 3, 2026, 34, "Remark of 3 February");
        RootActivity root = signIn("teacher", "teacher123");
        openDrawerItem(root, R.id.reviews);
        TabHost tabs = (TabHost) screen(root).getView();
        tab(tabs, 1);
        waitUntil(() -> shows(tabs, "Chenda Ouk"));
        // Trailing loads finish first, so the check below cannot pass merely because the marks had
        // not arrived yet.
        settle();
        assertFalse(shows(tabs, "Remark of the month"));
        tabs.findViewById(R.id.tvDropDown).performClick();
        // The month list starts at index 0, so month m is item m - 1; for m = 1 that is item 0.
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(month - 1);
        waitUntil(() -> shows(tabs, "Remark of the month"));

        tab(tabs, 2);
        waitUntil(() -> shows(tabs, "Chenda Ouk"));
        settle();
        tabs.findViewById(R.id.tvDropDown).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePickerDialog months count from 0, so 1 is February, and the label reads day first,
        // as asserted below.
        picker.updateDate(2026, 1, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(tabs, "Remark of 3 February"));
        assertEquals("03/02/2026", ((TextView) tabs.findViewById(R.id.tvDropDown)).getText().toString());
    }

    /** Job 28's refusals: nothing ticked is refused (the FAB and send); tick-all ticks every row, then none. */
    @Test
    public void reviewMarksRefusalsAndTickAll() {
        RootActivity root = signIn("teacher", "teacher123");
        openDrawerItem(root, R.id.reviews);
        View view = screen(root).getView();
        ListView list = view.findViewById(R.id.list_student_review);
        waitUntil(() -> shows(view, "Chenda Ouk"));
        settle();
        // This account has the right to send, so the item is visible; noSendingWithoutTheRight
        // covers the opposite case.
        assertTrue(shadowOf(root).getOptionsMenu().findItem(R.id.action_send).isVisible());
        // The latest dialog is kept so the test can show that the refused actions open no new one.
        Dialog before = dialog();
        view.findViewById(R.id.fabReviews).performClick();
        assertEquals(before, dialog());
        // label reads the resource for the key with the given fallback, so the expected toast
        // follows the app's current strings.
        assertEquals(label("Ban_chua_chon_hoc_sinh", "Bạn chưa chọn học sinh", root), toast());
        shadowOf(root).clickMenuItem(R.id.action_send);
        assertEquals(before, dialog());
        assertEquals(label("Ban_chua_chon_hoc_sinh_de_gui", "Bạn chưa chọn học sinh để gửi", root), toast());
        // action_checkall toggles: the first click ticks all three rows and the second clears
        // them.
        shadowOf(root).clickMenuItem(R.id.action_checkall);
        settle();
        // ticks reads only laid-out child rows, so this also shows all three rows are on screen.
        assertEquals(List.of(true, true, true), ticks(list));
        shadowOf(root).clickMenuItem(R.id.action_checkall);
        settle();
        assertEquals(List.of(false, false, false), ticks(list));
    }

    /** Jobs 28 and 29 without the right to send (teacher2): no send item on either screen. */
    @Test
    public void noSendingWithoutTheRight() {
        // teacher2 signs in with the same password but lacks the send right, so the same send item
        // is hidden on both the reviews and the attendance screen.
        RootActivity other = signIn("teacher2", "teacher123");
        openDrawerItem(other, R.id.reviews);
        assertFalse(shadowOf(other).getOptionsMenu().findItem(R.id.action_send).isVisible());
        openDrawerItem(other, R.id.absence);
        assertFalse(shadowOf(other).getOptionsMenu().findItem(R.id.action_send).isVisible());
    }

    /** Opens the attendance screen on a session's tab (0 whole day, 1 morning, 2 afternoon) once 6A's students show. */
    private TabHost attendance(RootActivity root, int session) {
        openDrawerItem(root, R.id.absence);
        TabHost tabs = (TabHost) screen(root).getView();
        tab(tabs, session);
        // The third row's numbered label shows only once the whole list has loaded, and settle
        // then lets the remaining loads finish.
        waitUntil(() -> shows(tabs, "3. Chenda Ouk"));
        settle();
        return tabs;
    }

    /** Job 29: 6A's morning attendance; Dara marked unexcused, then sent to the parents. */
    @Test
    public void attendanceOfAClass() {
        RootActivity root = signIn("teacher", "teacher123");
        TabHost tabs = attendance(root, 1);
        ListView list = tabs.findViewById(R.id.list_student_review);
        clickRow(list, 0);
        // Item 2 of the status dialog is the unexcused choice. Picking it saves at once, so the
        // toast marks the end of the request.
        untilToast(() -> shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(2));
        String unexcused = label("Nghi_khong_phep", "Nghỉ không phép", root);
        waitUntil(() -> shows(list, unexcused));
        // The record holds session 1 from the morning tab opened above, and code 2, the picked
        // item's position.
        SchoolData.Absence a = only(data.absences, x -> x.studentId.equals(DARA) && x.date.equals(LocalDate.now().toString()));
        assertEquals(1, a.session);
        assertEquals(2, a.code);

        tick(list, 0);
        shadowOf(root).clickMenuItem(R.id.action_send);
        untilToast(() -> ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // Attendance messages are of kind absence, and their single recipient is the ticked
        // student.
        assertEquals(List.of(DARA), recipients(only(data.messages, m -> m.kind.equals("absence") && m.senderId.equals(LINA))));
    }

    /**
     * Job 29's choices: the afternoon is its own session; the dialog opens on the row's status; "not
     * absent" clears it; a picked date shows that day's whole-day absences.
     */
    @Test
    public void attendanceSessionsChoicesAndDates() {
        RootActivity root = signIn("teacher", "teacher123");
        TabHost tabs = attendance(root, 2);
        ListView list = tabs.findViewById(R.id.list_student_review);
        clickRow(list, 1);
        // Item 3 is the late choice, and picking it on tab 2 stores session 2, apart from the
        // morning.
        untilToast(() -> shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(3));
        String late = label("Den_muon", "Late", root);
        waitUntil(() -> shows(list, late));
        assertEquals(2, only(data.absences, x -> x.studentId.equals(BOPHA) && x.date.equals(LocalDate.now().toString())).session);
        clickRow(list, 1);
        ListView choices = ((AlertDialog) dialog()).getListView();
        // The dialog opens with the row's saved status already checked, here item 3.
        assertEquals(3, choices.getCheckedItemPosition());
        // Item 0 deletes the record rather than storing code 0, so no absence dated today remains.
        untilToast(() -> shadowOf(choices).performItemClick(0));
        waitUntil(() -> !shows(list, late));
        assertTrue(data.absences.stream().noneMatch(x -> x.date.equals(LocalDate.now().toString())));

        tab(tabs, 0);
        tabs.findViewById(R.id.tvDropDown).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Month 11 is December with zero-based months, so the label reads 07/12/2026.
        picker.updateDate(2026, 11, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ListView day = tabs.findViewById(R.id.list_student_review);
        // The whole-day tab lists absences already in the data for the picked day; none were
        // planted by this test.
        waitUntil(() -> shows(day, label("Nghi_khong_phep", "Nghỉ không phép", root)));
        assertEquals("07/12/2026", ((TextView) tabs.findViewById(R.id.tvDropDown)).getText().toString());
    }

    /** Job 30: Dara checked in from the unchecked list, Bopha from a scanned code; both move to the checked list. */
    @Test
    public void checkInFromTheListAndByScan() {
        RootActivity root = signIn("teacher", "teacher123");
        openDrawerItem(root, R.id.checkin);
        TabHost tabs = (TabHost) screen(root).getView();
        // Tab 1 lists the students not yet checked in today, tab 0 the checked ones, and tab 2
        // holds the scanner.
        tab(tabs, 1);
        ListView list = tabs.findViewById(R.id.list_check_in_out);
        // Five students start unchecked, and a check-in drops the count to 4.
        waitUntil(() -> list.getCount() == 5);
        clickRow(list, 0);
        AlertDialog confirm = (AlertDialog) dialog();
        // The confirm dialog's first shown text is the student's name followed by the class.
        assertEquals("Dara Sok 6A", texts(confirm.getWindow().getDecorView()).get(0));
        untilToast(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        waitUntil(() -> list.getCount() == 4);
        assertFalse(shows(list, "Dara Sok"));
        assertEquals(label("Gui_thong_tin_thanh_cong", "Message has sent to student", root), toast());
        // The stored event for today has type 1, which this screen writes for a check-in.
        assertEquals(1, only(data.checkEvents, e -> e.studentId.equals(DARA) && e.date.equals(LocalDate.now().toString())).type);

        // The camera permission is granted before the scanner tab opens.
        shadowOf(root.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tab(tabs, 2);
        // The scanner is a child fragment looked up by its tag. handleResult receives a QR result
        // carrying BOPHA's id, as a scan of that student's code would deliver.
        BusTracking scanner = (BusTracking) screen(root).getChildFragmentManager().findFragmentByTag("fragmentc");
        scanner.handleResult(new Result(BOPHA, null, null, BarcodeFormat.QR_CODE));
        AlertDialog scanned = (AlertDialog) dialog();
        assertEquals("Bopha Lim - 6A", texts(scanned.getWindow().getDecorView()).get(0));
        untilToast(() -> scanned.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(1, only(data.checkEvents, e -> e.studentId.equals(BOPHA)).type);

        tab(tabs, 0);
        waitUntil(() -> shows(tabs, "Bopha Lim"));
        // The checked tab shows both students checked in above and leaves out CHENDA, who was not.
        assertTrue(shows(tabs, "Dara Sok"));
        assertFalse(shows(tabs, "Chenda Ouk"));
    }

    /**
     * Job 30's date (issue 10, slip 7): the editor's check-out date opens a picker, and the picked
     * day's check-outs are listed.
     */
    @Test
    public void checkOutDateCanBePicked() {
        RootActivity root = signIn("editor", "editor123");
        openDrawerItem(root, R.id.checkout);
        View view = screen(root).getView();
        settle();
        Dialog before = dialog();
        view.findViewById(R.id.tvDate).performClick();
        // A different latest dialog shows that tapping the date label opened the picker.
        assertNotSame(before, dialog());
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Month 11 is December, so the row time and the label below are formatted as 16/12/2026.
        picker.updateDate(2026, 11, 16);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The wait ends once a check-out on the picked day appears, with its date and time in one
        // text.
        waitUntil(() -> shows(view, "16/12/2026 16:40"));
        assertEquals("16/12/2026", ((TextView) view.findViewById(R.id.tvDate)).getText().toString());
        assertTrue(shows(view, "Dara Sok"));
    }

    /** Job 30's branches: the class picker narrows the list; a scan of a checked or unknown code sends nothing. */
    @Test
    public void checkInClassPickerAndScanMisses() {
        // A type 1 check-in for DARA today is planted before sign-in, so the unchecked list starts
        // at 4 instead of 5, and a scan of DARA finds an existing check-in.
        SchoolData.CheckEvent done = new SchoolData.CheckEvent();
        done.studentId = DARA; done.date = LocalDate.now().toString(); done.time = "07:05"; done.type = 1;
        data.checkEvents.add(done);
        RootActivity root = signIn("teacher", "teacher123");
        openDrawerItem(root, R.id.checkin);
        TabHost tabs = (TabHost) screen(root).getView();
        tab(tabs, 1);
        ListView list = tabs.findViewById(R.id.list_check_in_out);
        waitUntil(() -> list.getCount() == 4);
        tabs.findViewById(R.id.tvClasses).performClick();
        // Item 2 of the class picker narrows the list to a class of two students. Each row gives a
        // name and a class text, hence four strings.
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(2);
        waitUntil(() -> list.getCount() == 2);
        assertEquals(List.of("Mony Sok", "7B", "Sokha Meas", "7B"), texts(list));

        tab(tabs, 2);
        BusTracking scanner = (BusTracking) screen(root).getChildFragmentManager().findFragmentByTag("fragmentc");
        // The message count is taken before the scans so the test can show that neither scan sends
        // anything.
        int messages = data.messages.size();
        scanner.handleResult(new Result(DARA, null, null, BarcodeFormat.QR_CODE));
        AlertDialog known = (AlertDialog) dialog();
        // For a student already checked in, the dialog shows the planted time after today's date
        // in dd/MM/yyyy and hides the confirm button.
        assertTrue(shows(known.getWindow().getDecorView(), ": " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 07:05"));
        assertFalse(known.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        // The neutral button closes the dialog without sending.
        known.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // An unknown code opens no dialog, so the latest dialog is still the one just closed.
        scanner.handleResult(new Result("not-a-student", null, null, BarcodeFormat.QR_CODE));
        assertSame(known, dialog());
        // settle gives any stray send time to land before the count is compared.
        settle();
        assertEquals(messages, data.messages.size());
    }

    /** Job 31: the admin sees every conversation, opens the one sent to them and replies in it. */
    @Test
    public void adminFeedback() {
        RootActivity root = signIn("admin", "admin123");
        openDrawerItem(root, R.id.feedback);
        View view = screen(root).getView();
        ListView list = view.findViewById(R.id.list_sms);
        // Advances the main looper clock by 400 ms, running tasks posted with a delay up to that,
        // before polling the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
        // The admin sees two conversations in the list.
        waitUntil(() -> list.getCount() == 2);
        assertTrue(shows(list, "Rithy Som") && shows(list, "Lina Chan"));
        // Row 0 is the conversation addressed to the admin. Opening it replaces the frame's
        // fragment, so the chat's view is fetched afresh.
        clickRow(list, 0);
        View chat = screen(root).getView();
        waitUntil(() -> shows(chat, "May I leave early on Friday afternoon?"));
        ((EditText) chat.findViewById(R.id.messageEdit)).setText("Yes, that is fine.");
        chat.findViewById(R.id.chatSendButton).performClick();
        // The reply shows under the sender's display name, and waiting for it means the save
        // finished before the data is checked.
        waitUntil(() -> shows(chat, "Sophea Keo"));
        SchoolData.Feedback reply = only(data.feedback, f -> f.content.equals("Yes, that is fine."));
        // The reply joins the existing conversation's id rather than starting a new one, and is
        // sent from ADMIN.
        assertEquals("6c0000000000000000000002", reply.convId);
        assertEquals(ADMIN, reply.fromUserId);
    }

    /** Job 32: the portal's request management page for the admin. */
    @Test
    public void permissionRequestsPage() {
        RootActivity root = signIn("admin", "admin123");
        openDrawerItem(root, R.id.request_permission);
        WebView web = screen(root).getView().findViewById(R.id.detailView);
        // The URL must match exactly, with lang=en and the admin's own id passed as stuId.
        assertEquals("http://portal.example/Public/RequestPermissionMngt.aspx?lang=en&stuId=" + ADMIN,
                shadowOf(web).getLastLoadedUrl());
    }

    /** Job 33: the portal's polling management page for the admin's school and type. */
    @Test
    public void pollingManagementPage() {
        RootActivity root = signIn("admin", "admin123");
        openDrawerItem(root, R.id.polling);
        WebView web = screen(root).getView().findViewById(R.id.detailView);
        // The comparison is exact, so the schoolId, ut and lang parameters must appear in this
        // order with these values.
        assertEquals("http://portal.example/Public/PollingMngt.aspx?schoolId=5c0000000000000000000001&ut=9&lang=en",
                shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Adds a review holding only a free text straight into the data. The tests call it before
     * sign-in, so the screen's first load already includes it.
     */
    private void plantReview(String student, int type, int year, int period, String comment) {
        SchoolData.Review r = new SchoolData.Review();
        r.studentId = student; r.type = type; r.year = year; r.period = period; r.commentText = comment;
        data.reviews.add(r);
    }

    /**
     * Reads the app's string for the key, falling back to the given text, so expected toasts and
     * labels follow the current resources.
     */
    private static String label(String key, String fallback, RootActivity root) {
        return brivedor.com.util.StringUtil.GetResource(key, fallback, root);
    }

    /**
     * Collects every match and asserts exactly one, so both a missing and a duplicated record fail
     * the test.
     */
    private static <T> T only(List<T> list, Predicate<T> p) {
        List<T> found = new ArrayList<>();
        for (T t : list)
            if (p.test(t))
                found.add(t);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Recipients are held in separate delivery records linked by messageId, and the list follows
     * the order of data.deliveries.
     */
    private List<String> recipients(SchoolData.Message m) {
        List<String> ids = new ArrayList<>();
        for (SchoolData.Delivery d : data.deliveries)
            if (d.messageId.equals(m.id))
                ids.add(d.recipientId);
        return ids;
    }

    /** Picks a tab as a tap on its indicator does (Robolectric's TabHost draws no indicators). */
    private static void tab(TabHost tabs, int index) {
        // settle lets the tab's content and its loads start before the caller looks for rows.
        tabs.setCurrentTab(index);
        settle();
    }

    /** Runs the action and waits for the toast its task shows when it is done. */
    private static void untilToast(Runnable action) {
        // The count is read before the action, so a toast from an earlier step cannot end the
        // wait; waitUntil gives up after 15 seconds.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
    }

    private static void clickRow(ListView list, int position) {
        // getChildAt takes an index among the laid-out rows, so the adapter position is offset by
        // the first visible one. For example, position 3 with first visible 1 is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        settle();
    }

    /**
     * Clicks the row's own checkbox, since clicking the row opens its dialog instead.
     */
    private static void tick(ListView list, int position) {
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.chkStudent).performClick();
    }

    /**
     * Reads only the laid-out child rows, not every item in the adapter.
     */
    private static List<Boolean> ticks(ListView list) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((CheckBox) list.getChildAt(i).findViewById(R.id.chkStudent)).isChecked());
        return out;
    }

    /** Job 29 (issue 22): an update or a send the service refuses is told as failed; a class with no students lists no one. */
    @Test
    public void attendanceRefusalsAndEmptyClass() {
        // The empty class is planted before sign-in, so the class picker lists it.
        plantEmptyClass();
        RootActivity root = signIn("teacher", "teacher123");
        TabHost tabs = attendance(root, 1);
        ListView list = tabs.findViewById(R.id.list_student_review);
        String failed = label("That_bai", "Thất bại", root);
        // With DARA gone from the data, the service refuses the update for row 0, which the list
        // still shows until it reloads.
        data.students.removeIf(s -> s.id.equals(DARA));
        clickRow(list, 0);
        untilToast(() -> shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(2));
        assertEquals(failed, toast());
        // After the refusal the list reloads and drops the removed student, so 3 rows become 2.
        waitUntil(() -> list.getCount() == 2);

        tick(list, 0); // Bopha, not absent this morning: nothing to send
        shadowOf(root).clickMenuItem(R.id.action_send);
        untilToast(() -> ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // Sending for a ticked student with no absence is told as failed too.
        assertEquals(failed, toast());

        tabs.findViewById(R.id.tvClasses).performClick();
        // Here item 2 of the picker is the empty class planted above, so the list empties.
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(2);
        waitUntil(() -> list.getCount() == 0);
    }

    /** Job 28 (issue 22): updates and sends the service refuses are told as failed; a class with no students lists no one. */
    @Test
    public void reviewMarksRefusalsAndEmptyClass() {
        plantEmptyClass();
        RootActivity root = signIn("teacher", "teacher123");
        openDrawerItem(root, R.id.reviews);
        View view = screen(root).getView();
        ListView list = view.findViewById(R.id.list_student_review);
        waitUntil(() -> shows(view, "Chenda Ouk"));
        settle();
        String failed = label("That_bai", "Thất bại", root);
        // Removing DARA makes the service refuse the review saved for row 0.
        data.students.removeIf(s -> s.id.equals(DARA));
        clickRow(list, 0);
        AlertDialog pick = (AlertDialog) dialog();
        shadowOf(pick.getListView()).performItemClick(0);
        untilToast(() -> pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(failed, toast());
        // After the failure the list reloads without DARA, leaving 2 rows.
        waitUntil(() -> list.getCount() == 2);

        tick(list, 1); // Chenda, no remark this week: nothing to send
        shadowOf(root).clickMenuItem(R.id.action_send);
        untilToast(() -> ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(failed, toast());
        // A failed send still clears the ticks.
        waitUntil(() -> ticks(list).equals(List.of(false, false)));

        // With CHENDA removed, the group note to the ticked row 1 fails, and the list then reloads
        // to a single row.
        data.students.removeIf(s -> s.id.equals(CHENDA));
        tick(list, 1);
        view.findViewById(R.id.fabReviews).performClick();
        Dialog group = dialog();
        ((EditText) group.findViewById(R.id.txtContent)).setText("Great week");
        group.findViewById(R.id.btnSend).performClick();
        untilToast(() -> ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(failed, toast());
        waitUntil(() -> list.getCount() == 1);

        // Item 2 is the empty class here as well, so the list ends with no rows.
        view.findViewById(R.id.tvClasses).performClick();
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(2);
        waitUntil(() -> list.getCount() == 0);
    }

    /** Job 30 (issue 22): check-ins the service refuses, from the list or a scan, are told as failed; a class with no students lists no one. */
    @Test
    public void checkInRefusalsAndEmptyClass() {
        plantEmptyClass();
        RootActivity root = signIn("teacher", "teacher123");
        openDrawerItem(root, R.id.checkin);
        TabHost tabs = (TabHost) screen(root).getView();
        tab(tabs, 1);
        ListView list = tabs.findViewById(R.id.list_check_in_out);
        waitUntil(() -> list.getCount() == 5);
        String failed = label("That_bai", "Thất bại", root);
        // With DARA removed, confirming row 0 makes the service refuse the check-in.
        data.students.removeIf(s -> s.id.equals(DARA));
        clickRow(list, 0);
        untilToast(() -> ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(failed, toast());

        shadowOf(root.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tab(tabs, 2);
        BusTracking scanner = (BusTracking) screen(root).getChildFragmentManager().findFragmentByTag("fragmentc");
        // BOPHA is removed before the scan, so confirming the scan dialog is refused as well.
        data.students.removeIf(s -> s.id.equals(BOPHA));
        scanner.handleResult(new Result(BOPHA, null, null, BarcodeFormat.QR_CODE));
        untilToast(() -> ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(failed, toast());

        tab(tabs, 1);
        ListView again = tabs.findViewById(R.id.list_check_in_out);
        // Five students minus the two removed leave 3 unchecked rows. The list view is looked up
        // again after the tab switch.
        waitUntil(() -> again.getCount() == 3);
        tabs.findViewById(R.id.tvClasses).performClick();
        // In this screen's picker the empty class is item 3, and choosing it empties the list.
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(3);
        waitUntil(() -> again.getCount() == 0);
    }

    /** A class of the teacher's (Lina Chan) that has no students yet. */
    private void plantEmptyClass() {
        // The id and name only need to differ from the existing classes.
        SchoolData.Clazz c = new SchoolData.Clazz();
        c.id = "5d0000000000000000000009"; c.name = "8C";
        data.classes.add(c);
        // Linking the class to LINA's staff record through classIds is what makes it appear in the
        // teacher's class pickers; get() throws if that record is missing.
        data.staff.stream().filter(st -> st.id.equals(LINA)).findFirst().get().classIds.add(c.id);
    }
}
