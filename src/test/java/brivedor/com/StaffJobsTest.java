/*
 * Robolectric tests that drive the signed-in app as a teacher, a second teacher or an admin: home
 * tiles, password change, class, student and staff lists with search and ticks, SMS and
 * notification sending, and the sending history. Each test signs in through AppHost, taps views
 * and menu items, and waits on list loads that run on other threads. Results are checked on
 * screen, in toasts, or in the SchoolData the app's server side writes to. Reads of that data
 * happen under its lock.
 */
package brivedor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brivedor.com.model.NavDrawerItem;
import brivedor.com.sschool.LisClassFragment;
import brivedor.com.sschool.ListStudentFragment;
import brivedor.com.sschool.R;
import brivedor.com.sschool.SendCustomMessageFragment;
import brivedor.com.sschool.SendMediaMessageFragment;
import brivedor.com.util.StringUtil;
import schoolservice.SchoolData;

/** The teacher's, editor's and admin's jobs 20-27 (shared/jobs.md) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StaffJobsTest {

    private SchoolData data;

    @Before
    public void setUp() throws Exception {
        // Starts the app's host before each test and keeps its SchoolData, which the tests read
        // and change while the app runs.
        data = AppHost.start().data();
    }

    @Test
    public void homeShowsSchoolTermAndRoleAndTilesOpenTheDrawersScreens() {
        RootActivity root = AppHost.signIn("teacher", "teacher123");
        View home = AppHost.screen(root).getView();
        // The info list's first three texts are the school name, the term line and the signed-in
        // teacher's name with their class.
        List<String> info = AppHost.texts(home.findViewById(R.id.listInfo));
        assertEquals("Riverside Primary School", info.get(0));
        // The term line must contain " 1 - " and end with the years "2026 - 2027"; the text before
        // each part may vary.
        assertTrue(info.get(1), info.get(1).matches(".* 1 - .* 2026 - 2027"));
        assertTrue(info.get(2), info.get(2).startsWith("Lina Chan - ") && info.get(2).endsWith(" : 6A"));

        // Maps each home tile's id to the drawer item expected to open the same screen.
        Map<String, Integer> drawer = new HashMap<>();
        drawer.put("message", R.id.message);
        drawer.put("students", R.id.students);
        drawer.put("staffs", R.id.staffs);
        drawer.put("reviews", R.id.reviews);
        drawer.put("absence", R.id.absence);
        drawer.put("history", R.id.sending_log);
        drawer.put("feedback", R.id.feedback);
        drawer.put("checkin", R.id.checkin);
        drawer.put("checkout", R.id.checkout);
        drawer.put("polling", R.id.polling);
        ListView tiles = home.findViewById(R.id.listAction);
        List<String> ids = new ArrayList<>();
        // Reads the tile ids in display order, so the next assertion also checks the order of the
        // ten tiles.
        for (int i = 0; i < tiles.getCount(); i++)
            ids.add(((NavDrawerItem) tiles.getItemAtPosition(i)).getId());
        assertEquals(Arrays.asList("message", "students", "staffs", "reviews", "absence", "history",
                "feedback", "checkin", "checkout", "polling"), ids);
        for (int i = 0; i < ids.size(); i++) {
            // Returns home on each pass, because tapping a tile leaves the home screen.
            AppHost.openDrawerItem(root, R.id.home);
            ListView list = AppHost.screen(root).getView().findViewById(R.id.listAction);
            list.performItemClick(list.getChildAt(i), i, i);
            AppHost.settle();
            // Records the screen class and title reached by the tile, for example
            // "ListStudentFragment" plus its title, so they can be compared with the drawer's
            // result.
            String byTile = AppHost.screen(root).getClass().getSimpleName() + " " + root.getTitle();
            AppHost.openDrawerItem(root, drawer.get(ids.get(i)));
            // The failure message is the tile id, so a mismatch names the tile at fault.
            assertEquals(ids.get(i), AppHost.screen(root).getClass().getSimpleName() + " " + root.getTitle(), byTile);
        }
    }

    @Test
    public void changePasswordShowsTheServersMessage() {
        RootActivity root = AppHost.signIn("teacher", "teacher123");
        // Two different passwords must be refused with the server's mismatch text before a
        // matching pair is sent.
        changePassword(root, "secret1", "secret2");
        AppHost.waitUntil(() -> "The passwords do not match".equals(AppHost.toast()));
        changePassword(root, "secret1", "secret1");
        AppHost.waitUntil(() -> StringUtil.GetResource("Doi_mat_khau_thanh_cong", "Đổi mật khẩu thành công", root).equals(AppHost.toast()));
        // SchoolData is shared with the app's server threads, so it is read under its lock.
        synchronized (data) {
            assertEquals("secret1", data.accounts.stream().filter(a -> a.username.equals("teacher")).findFirst().get().password);
        }
    }

    @Test
    public void teacherSeesAndSearchesTheirClassesStudents() {
        RootActivity root = AppHost.signIn("teacher", "teacher123");
        AppHost.openDrawerItem(root, R.id.students);
        ListView list = rows(root, R.id.list_student);
        // Names come from the visible rows after the header, numbered in list order.
        assertEquals(Arrays.asList("1. Dara Sok", "2. Bopha Lim", "3. Chenda Ouk"), names(list));
        // The teacher sees only their own class, so the Back item that leads to the class list
        // stays hidden.
        assertFalse(shadowOf(root).getOptionsMenu().findItem(R.id.action_back).isVisible());
        // Upper case with an accented Ó still finds "Bopha Lim", so the search ignores case and
        // that accent.
        search(root, "BÓPHA");
        assertEquals(Arrays.asList("2. Bopha Lim"), names(list));
        // An empty query brings back all three students.
        search(root, "");
        assertEquals(3, names(list).size());
    }

    @Test
    public void classRowOpensThatClasssStudents() {
        RootActivity root = AppHost.signIn("admin", "admin123");
        ListView tiles = AppHost.screen(root).getView().findViewById(R.id.listAction);
        // The admin's first home tile opens the class list.
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        ListView list = rows(root, R.id.list_class);
        // Skips the first two texts and checks the next six: each class's name, teacher and
        // student count (6A has three students, 7B has two).
        assertEquals(Arrays.asList("6A", "Lina Chan", "3", "7B", "Rithy Som", "2"), AppHost.texts(list).subList(2, 8));
        // Child 0 is the header, child 1 is 6A and child 2 is 7B.
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList("1. Mony Sok", "2. Sokha Meas"), names(rows(root, R.id.list_student)));
        assertTrue(AppHost.screen(root) instanceof ListStudentFragment);
        // The student list for a class takes that class's name as its title.
        assertEquals("7B", root.getTitle());
        menu(root, R.id.action_back);
        assertTrue(AppHost.screen(root) instanceof LisClassFragment);
    }

    @Test
    public void staffListShowsWhoIsOnlineAndSearches() {
        // Id of the staff member Vannak Chea in the served data; the same id forms both levels of
        // the presence path.
        String vannak = "5b0000000000000000000002";
        // Writing a child under users/<id>/connections marks that staff member online until it is
        // removed.
        DatabaseReference online = FirebaseDatabase.getInstance().getReference("users").child(vannak).child("connections").child(vannak).push();
        online.setValue(vannak);
        try {
            RootActivity root = AppHost.signIn("teacher", "teacher123");
            AppHost.openDrawerItem(root, R.id.staffs);
            ListView list = rows(root, R.id.list_staff);
            List<String> texts = AppHost.texts(list);
            // texts holds every text of the list flattened, so indexes 2 and 4 are texts inside
            // rows, not row positions.
            assertTrue(texts.toString(), texts.get(2).startsWith("Sophea Keo - ") && texts.get(4).startsWith("Vannak Chea - "));
            // Child 1 (Sophea) shows the offline mark and child 2 (Vannak) the online mark written
            // above.
            assertEquals(R.drawable.st_offline, mark(list.getChildAt(1)));
            assertEquals(R.drawable.st_online, mark(list.getChildAt(2)));
            // a teacher ticks no one and may not send to staff
            assertNull(AppHost.find(list.getChildAt(2), CheckBox.class));
            assertFalse(shadowOf(root).getOptionsMenu().findItem(R.id.action_send).isVisible());
            search(root, "vannak");
            // Two rows remain after the search: the header and Vannak.
            assertEquals(2, list.getCount());
            assertTrue(AppHost.shows(list.getChildAt(1), "Vannak Chea"));
        } finally {
            // Removes the presence entry even if an assertion fails, so later tests see Vannak
            // offline.
            online.removeValue();
        }
    }

    @Test
    public void smsGoesToTheTickedClassesStaffAndStudentsAlsoAfterASearch() {
        RootActivity root = AppHost.signIn("admin", "admin123");
        AppHost.openDrawerItem(root, R.id.classes);
        rows(root, R.id.list_class);
        // Sending with no class ticked must stop at a toast.
        send(root, 0);
        assertEquals(StringUtil.GetResource("Ban_chua_chon_lop_de_gui_tin", "Bạn chưa chọn lớp để gửi tin", root), AppHost.toast());
        search(root, "7b");
        // After the search only the header and 7B are shown, so position 1 ticks 7B.
        tick(rows(root, R.id.list_class), 1);
        send(root, 0);
        // The SMS screen shows the count of 7B's two students.
        assertTrue(AppHost.shows(AppHost.screen(root).getView(), " 2 "));
        compose(root, "Class trip on Monday");
        // The SMS reaches 7B's students, proving the tick made after a search is kept.
        assertEquals(Arrays.asList("Mony Sok", "Sokha Meas"), recipients(root, "Class trip on Monday"));

        AppHost.openDrawerItem(root, R.id.staffs);
        rows(root, R.id.list_staff);
        menu(root, R.id.action_send);
        // The staff send also needs a tick before it opens the SMS screen.
        assertEquals(StringUtil.GetResource("Chua_chon_nhan_su", "Chưa chọn nhân sự", root), AppHost.toast());
        search(root, "rithy");
        tick(rows(root, R.id.list_staff), 1);
        menu(root, R.id.action_send);
        compose(root, "Meeting at noon");
        assertEquals(Arrays.asList("Rithy Som"), recipients(root, "Meeting at noon"));

        AppHost.openDrawerItem(root, R.id.classes);
        // Opens 6A, the first class row.
        rows(root, R.id.list_class).getChildAt(1).performClick();
        rows(root, R.id.list_student);
        search(root, "chenda");
        tick(rows(root, R.id.list_student), 1);
        send(root, 0);
        compose(root, "Please call the office");
        assertEquals(Arrays.asList("Chenda Ouk"), recipients(root, "Please call the office"));
    }

    @Test
    public void notificationWithAPickedPictureGoesToTheTickedClassOrStudents() throws Exception {
        // The picture is written to a file named 42.png in the cache directory so the provider
        // below can serve its bytes.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "42.png");
        Files.write(picture.toPath(), Base64.getDecoder().decode(PNG));
        MediaStore.file = picture;
        Robolectric.setupContentProvider(MediaStore.class, "media");
        RootActivity root = AppHost.signIn("admin", "admin123");
        AppHost.openDrawerItem(root, R.id.classes);
        tick(rows(root, R.id.list_class), 2);
        send(root, 1);
        View screen = AppHost.screen(root).getView();
        screen.findViewById(R.id.btnAttach).performClick();
        // Answers the picker started by the attach button with a picked image URI, as the gallery
        // would.
        shadowOf(root).receiveResult(shadowOf(root).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        AppHost.settle();
        // The attachment list names the picked file 42.png as "IMG_42.png".
        assertTrue(AppHost.shows(screen.findViewById(R.id.list_attachment), "IMG_42.png"));
        ((EditText) screen.findViewById(R.id.inputTitle)).setText("Sports day");
        compose(root, "Bring water and a hat");
        assertEquals(Arrays.asList("Mony Sok", "Sokha Meas"), recipients(root, "Bring water and a hat"));
        SchoolData.Message sent = message("Bring water and a hat");
        assertEquals("Sports day", sent.title);
        assertEquals("IMG_42.png", sent.attachments.get(0).name);
        // The stored attachment size equals the byte length of the picture file.
        assertEquals(picture.length(), sent.attachments.get(0).size);

        // From the class list ticked earlier, opens 6A.
        rows(root, R.id.list_class).getChildAt(1).performClick();
        tick(rows(root, R.id.list_student), 0); // the header row ticks the whole class
        send(root, 1);
        compose(root, "Well done, 6A");
        assertEquals(Arrays.asList("Bopha Lim", "Chenda Ouk", "Dara Sok"), recipients(root, "Well done, 6A"));
        // The second notification sent no picture, so its message stores no attachments.
        assertTrue(message("Well done, 6A").attachments.isEmpty());
    }

    @Test
    public void sendingHistoryForADateRangeOpensADeliveryAndItsMessage() {
        RootActivity root = AppHost.signIn("teacher", "teacher123");
        AppHost.openDrawerItem(root, R.id.sending_log);
        menu(root, R.id.action_filter);
        // The filter dialog takes dates as day/month/year.
        Dialog filter = AppHost.dialog();
        ((EditText) filter.findViewById(R.id.txtFromDate)).setText("01/12/2026");
        ((EditText) filter.findViewById(R.id.txtToDate)).setText("31/12/2026");
        filter.findViewById(R.id.btnSend).performClick();
        ListView logs = rows(root, R.id.list_sendinglog);
        assertEquals(1, logs.getCount());
        // December 2026 holds one log, sent by Lina Chan on 08/12/2026.
        assertTrue(AppHost.texts(logs).toString(), AppHost.shows(logs, "Lina Chan") && AppHost.shows(logs, "08/12/2026"));
        logs.performItemClick(logs.getChildAt(0), 0, 0);
        ListView details = rows(root, R.id.list_detail_log);
        // Each delivery row shows the student and their class, joined by " - ".
        assertTrue(AppHost.texts(details).toString(), AppHost.shows(details, "Dara Sok - 6A"));
        details.performItemClick(details.getChildAt(0), 0, 0);
        AppHost.settle();
        // Tapping a delivery opens a dialog with the full message text.
        assertTrue(AppHost.shows(AppHost.dialog().getWindow().getDecorView(), "Dara did very well in the maths test today."));
    }

    @Test
    public void aTeacherWithoutTheRightCannotSend() {
        // This teacher's account has no right to send.
        RootActivity root = AppHost.signIn("teacher2", "teacher123");
        AppHost.openDrawerItem(root, R.id.students);
        tick(rows(root, R.id.list_student), 1);
        // Both send types, SMS (0) and notification (1), are refused the same way.
        for (int which = 0; which < 2; which++) {
            send(root, which);
            assertEquals(StringUtil.GetResource("Ban_khong_co_quyen_gui_tin_nhan_Lien_he_voi_quan_tri_truong_de_duoc_cap_quyen",
                    "Bạn không có quyền gửi tin nhắn! Liên hệ với quản trị trường để được cấp quyền", root) + ".", AppHost.toast());
            // A refusal keeps the student list on screen instead of opening a compose screen.
            assertTrue(AppHost.screen(root) instanceof ListStudentFragment);
        }
    }

    @Test
    public void sendingNeedsATickATextAndTheServersConsent() {
        RootActivity root = AppHost.signIn("teacher", "teacher123");
        AppHost.openDrawerItem(root, R.id.students);
        rows(root, R.id.list_student);
        // With nothing ticked, both send types stop with the same toast.
        for (int which = 0; which < 2; which++) {
            send(root, which);
            assertEquals(StringUtil.GetResource("Chua_chon_hoc_sinh", "Chưa chọn học sinh", root), AppHost.toast());
        }
        tick(rows(root, R.id.list_student), 1);
        send(root, 0);
        View screen = AppHost.screen(root).getView();
        assertTrue(AppHost.shows(screen, " 1 "));
        ((EditText) screen.findViewById(R.id.inputMsg)).setText(new String(new char[161]).replace('\0', 'x'));
        // The counter reads 161 typed characters against 306, with (2) as the part count for a
        // 161-character text.
        assertEquals("161 / 306 (2)", ((TextView) screen.findViewById(R.id.llMsgInfo)).getText().toString());
        ((EditText) screen.findViewById(R.id.inputMsg)).setText(" ");
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals(StringUtil.GetResource("Vui_long_nhap_noi_dung_tin_nhan", "Vui lòng nhập nội dung tin nhắn", root), AppHost.toast());

        synchronized (data) {
            // Withdrawn only after the compose screen is open, so the refusal must come from the
            // server at send time.
            data.staff.stream().filter(s -> s.fullName.equals("Lina Chan")).findFirst().get().allowSendSMS = false; // withdrawn meanwhile
        }
        compose(root, "Hello");
        String refused = StringUtil.GetResource("Ban_khong_co_quyen_gui_tin_nhan_Lien_he_voi_admin_de_biet_them_chi_tiet",
                "Bạn không có quyền gửi tin nhắn. Liên hệ với admin để biết thêm chi tiết", root);
        AppHost.waitUntil(() -> refused.equals(AppHost.toast()));
        // A refused send leaves the user on the SMS screen and stores no message.
        assertTrue(AppHost.screen(root) instanceof SendCustomMessageFragment);
        assertNull(message("Hello"));
    }

    /** A 1x1 picture. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /** The device's media store: the picked picture's row (its file in _data) and its bytes. */
    public static class MediaStore extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself from its class; the test sets the
         * file before registering it.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query, whatever its URI or projection, with one row whose _data column is
         * the picture's path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {file.getPath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the same picture file read-only for whoever reads the URI's bytes.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The password dialog reuses the ids txtFromDate and txtToDate for its two password fields and
     * btnSend for its button.
     */
    private static void changePassword(RootActivity root, String pass, String again) {
        menu(root, R.id.action_changepass);
        Dialog dialog = AppHost.dialog();
        ((EditText) dialog.findViewById(R.id.txtFromDate)).setText(pass);
        ((EditText) dialog.findViewById(R.id.txtToDate)).setText(again);
        dialog.findViewById(R.id.btnSend).performClick();
    }

    /** The rows' names without the header row. */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Starts at child 1 to skip the header, and reads only rows that currently have views.
        for (int i = 1; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.studentName)).getText().toString());
        return out;
    }

    /** The list once it shows rows (loads run on their own threads). */
    private static ListView rows(RootActivity root, int id) {
        // The list view may not exist yet, and an empty list has no children, so both are checked
        // before returning.
        AppHost.waitUntil(() -> root.findViewById(id) != null && ((ListView) root.findViewById(id)).getChildCount() > 0);
        return root.findViewById(id);
    }

    private static int mark(View row) {
        // Returns the resource id the row's mark drawable was built from, for example
        // R.drawable.st_online.
        return shadowOf(((ImageView) row.findViewById(R.id.imgUserType)).getDrawable()).getCreatedFromResId();
    }

    private static void search(RootActivity root, String text) {
        ((SearchView) shadowOf(root).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, false);
        AppHost.settle();
    }

    private static void tick(ListView list, int position) {
        // Clicks the row's checkbox, as a tap does, so the app's own tick handling runs.
        AppHost.find(list.getChildAt(position), CheckBox.class).performClick();
    }

    /** Picks the shown options-menu item, as a tap on it does. */
    private static void menu(RootActivity root, int id) {
        // Fails the test when the item is hidden, since a user could not tap it.
        assertTrue(shadowOf(root).getOptionsMenu().findItem(id).isVisible());
        shadowOf(root).clickMenuItem(id);
        AppHost.settle();
    }

    /** Send, then the send type: 0 SMS, 1 notification. */
    private static void send(RootActivity root, int which) {
        menu(root, R.id.action_send);
        ((AlertDialog) AppHost.dialog()).getListView().performItemClick(null, which, which);
        AppHost.settle();
    }

    /** Types the message on the compose screen, sends it and confirms. */
    private static void compose(RootActivity root, String text) {
        View screen = AppHost.screen(root).getView();
        ((EditText) screen.findViewById(R.id.inputMsg)).setText(text);
        screen.findViewById(R.id.btnSend).performClick();
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The sorted names the message with this content went to, once stored and the app has left the SMS screen. */
    private List<String> recipients(RootActivity root, String content) {
        // Waits until the message is stored and the SMS screen is gone, so all of its deliveries
        // are written before they are read.
        AppHost.waitUntil(() -> message(content) != null && !(AppHost.screen(root) instanceof SendCustomMessageFragment));
        synchronized (data) {
            List<String> out = new ArrayList<>();
            for (SchoolData.Delivery v : data.deliveries)
                if (v.messageId.equals(message(content).id))
                    out.add(v.name);
            Collections.sort(out);
            return out;
        }
    }

    private SchoolData.Message message(String content) {
        synchronized (data) {
            // Returns the first stored message with exactly this content, or null when none was
            // stored.
            return data.messages.stream().filter(m -> m.content.equals(content)).findFirst().orElse(null);
        }
    }

    @Test
    public void recycledStaffRowsKeepTheTicksAndShowTheirOwnMarks() {
        RootActivity root = AppHost.signIn("admin", "admin123");
        AppHost.openDrawerItem(root, R.id.staffs);
        ListView list = rows(root, R.id.list_staff);
        // scrolling reuses Vannak's row for Sophea, then Vannak comes online
        View reused = list.getAdapter().getView(1, list.getChildAt(2), list);
        AppHost.settle();
        String vannak = "5b0000000000000000000002";
        DatabaseReference online = FirebaseDatabase.getInstance().getReference("users").child(vannak).child("connections").child(vannak).push();
        online.setValue(vannak);
        try {
            AppHost.settle();
            // The reused view now shows Sophea, so Vannak coming online must not change its
            // offline mark.
            assertEquals(R.drawable.st_offline, mark(reused));
        } finally {
            online.removeValue();
        }

        // a ticked row's view is reused for the header when scrolling back up
        tick(list, 3);
        list.getAdapter().getView(0, list.getChildAt(3), list);
        AppHost.settle();
        menu(root, R.id.action_send);
        // Sending opens the SMS screen, so the tick survived the header's reuse of that view.
        assertTrue(AppHost.screen(root) instanceof SendCustomMessageFragment);
    }

    @Test
    public void recycledHeaderRowsKeepTheTickedClassesAndStudents() {
        RootActivity root = AppHost.signIn("admin", "admin123");
        AppHost.openDrawerItem(root, R.id.classes);
        ListView list = rows(root, R.id.list_class);
        // a ticked row's view is reused for the header when scrolling back up
        tick(list, 1);
        // The ticked 7B view is rebound as the header; sending must still open the SMS screen.
        list.getAdapter().getView(0, list.getChildAt(1), list);
        send(root, 0);
        assertTrue(AppHost.screen(root) instanceof SendCustomMessageFragment);

        AppHost.openDrawerItem(root, R.id.classes);
        rows(root, R.id.list_class).getChildAt(1).performClick();
        // Same check on 6A's student list, with its first student ticked.
        list = rows(root, R.id.list_student);
        tick(list, 1);
        list.getAdapter().getView(0, list.getChildAt(1), list);
        send(root, 0);
        assertTrue(AppHost.screen(root) instanceof SendCustomMessageFragment);
    }

    @Test
    public void aDateRangeWithoutLogsShowsNoLogs() {
        RootActivity root = AppHost.signIn("teacher", "teacher123");
        AppHost.openDrawerItem(root, R.id.sending_log);
        String[][] ranges = {{"01/12/2026", "31/12/2026"}, {"01/01/2025", "31/01/2025"}};
        for (int i = 0; i < ranges.length; i++) {
            menu(root, R.id.action_filter);
            Dialog filter = AppHost.dialog();
            ((EditText) filter.findViewById(R.id.txtFromDate)).setText(ranges[i][0]);
            ((EditText) filter.findViewById(R.id.txtToDate)).setText(ranges[i][1]);
            filter.findViewById(R.id.btnSend).performClick();
            // Expected log count: 1 for December 2026, 0 for January 2025.
            int logs = 1 - i;
            AppHost.waitUntil(() -> ((ListView) root.findViewById(R.id.list_sendinglog)).getCount() == logs);
        }
    }

    @Test
    public void notificationAfterASearchGoesToTheTickedStudentAndARefusalIsReported() {
        RootActivity root = AppHost.signIn("teacher", "teacher123");
        AppHost.openDrawerItem(root, R.id.students);
        rows(root, R.id.list_student);
        // The notification path is checked after a search too.
        search(root, "chenda");
        tick(rows(root, R.id.list_student), 1);
        send(root, 1);
        compose(root, "Please bring your book");
        assertEquals(Arrays.asList("Chenda Ouk"), recipients(root, "Please bring your book"));

        // A second notification ticks the same row again before sending.
        tick(rows(root, R.id.list_student), 1);
        send(root, 1);
        synchronized (data) {
            data.staff.stream().filter(s -> s.fullName.equals("Lina Chan")).findFirst().get().allowSendSMS = false; // withdrawn meanwhile
        }
        compose(root, "Trip postponed");
        // The notification screen reports the server's refusal with its generic failure toast.
        AppHost.waitUntil(() -> StringUtil.GetResource("That_bai", "Thất bại", root).equals(AppHost.toast()));
        // After the refusal the notification screen stays open.
        assertTrue(AppHost.screen(root) instanceof SendMediaMessageFragment);
    }
}
