/*
 * Walks a parent's screens against the service started in setUp, signed in as parent before each
 * test, and checks what the screens show and what the service stores afterwards. setUp routes
 * every AsyncTask the app starts through a counting executor. later() relies on that count: it
 * advances the main looper, then waits until no counted task is running and idles again, repeating
 * until both are quiet. Most helpers call later() so that loads, tab switches and dialogs have
 * landed before views are read. Tests that change service data do so before the screen that reads
 * it is opened or reloaded.
 */
package brivedor.com;

import static brivedor.com.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import brivedor.com.sschool.*;
import schoolservice.SchoolData;
import schoolservice.SchoolService;

/** The parent's jobs (8-19 of jobs.md), signed in as parent/parent123 (children Dara Sok, Mony Sok). */
@RunWith(RobolectricTestRunner.class)
public class ParentJobsTest {
    /**
     * Ids of the two children on the parent account. DARA is the child selected after sign-in, and
     * both appear in URLs and service records.
     */
    static final String DARA = "5a0000000000000000000001", MONY = "5a0000000000000000000004";
    /**
     * Number of tasks handed to the executor and not yet finished. It is static because later() is
     * static, and it is raised on the submitting thread before queuing, so a task can never be
     * missed between its submit and its start.
     */
    static final AtomicInteger RUNNING = new AtomicInteger();
    SchoolService service;
    /**
     * Replaced whenever the activity restarts (child switch, relaunch), so the helpers always read
     * the current instance through this field.
     */
    RootActivity root;

    @Before
    public void setUp() throws Exception {
        service = AppHost.start();
        // The app's AsyncTasks run as before, one after another on real threads; this only counts them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING.incrementAndGet();
            // SERIAL_EXECUTOR runs the tasks one at a time on a background thread.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Lowered in finally so that a task that throws still drops the count, and
                    // later() does not wait forever.
                    RUNNING.decrementAndGet();
                }
            });
        });
        root = signIn("parent", "parent123");
        // Lets the dashboard's first load finish before any test body runs.
        later(0);
    }

    // ---- job 8: dashboard; slip 5: its menu hides search
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dashboard() {
        View home = screen(root).getView();
        assertTrue(screen(root) instanceof DashboardFragment);
        assertEquals("Riverside Primary School (2026 - 2027)", ((TextView) home.findViewById(R.id.tv_SchoolName)).getText().toString());
        // The dashboard embeds today's schedule for the selected child, in English.
        assertTrue(url(home).endsWith("/Public/StudentScheduleToDay.aspx?lang=en&stuId=" + DARA));
        Bitmap picture = ((BitmapDrawable) home.findViewById(R.id.school_background).getBackground()).getBitmap();
        // NATIVE graphics mode (see the annotation) gives the decoded background its real size and
        // pixels: a 96 x 48 bitmap with the green pixel at the top-left corner.
        assertEquals(List.of(96, 48, Color.rgb(0x2e, 0x7d, 0x32)), List.of(picture.getWidth(), picture.getHeight(), picture.getPixel(0, 0)));
        // Parallel arrays: card i must open screens[i]. The announcement card also selects tab 1.
        int[] cards = {R.id.announcement_link, R.id.score_link, R.id.attendent_link, R.id.feedback_link, R.id.request_per_link};
        Class<?>[] screens = {TabAnnouncementFragment.class, StudentScoresFragment.class, TabStudentAbsenceFragment.class,
                TabCommentFragment.class, StudentRequestPermissionFragment.class};
        for (int i = 0; i < cards.length; i++) {
            screen(root).getView().findViewById(cards[i]).performClick();
            later(0);
            assertEquals(screens[i], screen(root).getClass());
            if (i == 0)
                assertEquals(1, ((TabHost) screen(root).getView()).getCurrentTab());
            // Returns to the dashboard after each card, so every card is tapped from the same
            // starting screen.
            root.onBackPressed();
            later(0);
        }
        assertTrue(screen(root) instanceof DashboardFragment);
    }

    @Test
    public void dashboardHidesSearch() {
        // Search is a list feature, so the dashboard's toolbar hides it.
        assertFalse(menu().findItem(R.id.menu_search).isVisible());
    }

    // ---- job 9: switch child
    @Test
    public void switchChild() {
        assertEquals(View.VISIBLE, header().findViewById(R.id.btnSwapUser).getVisibility());
        header().findViewById(R.id.tv_email).performClick();
        // Tapping the child's name lists both children.
        assertEquals(2, ((AlertDialog) dialog()).getListView().getCount());
        dialog().dismiss();
        header().findViewById(R.id.btnSwapUser).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        root = follow(root, RootActivity.class);
        later(0);
        assertEquals("Mony Sok", ((TextView) header().findViewById(R.id.tv_email)).getText().toString());
        assertTrue(url(screen(root).getView()).endsWith("stuId=" + MONY));
        // The screens now use the second child's data, and the absence list shows only that
        // child's single date.
        assertEquals(List.of("Monday, 14/12/2026"), texts(list(open(R.id.absence)), R.id.txtTitle));
    }

    @Test
    public void switchHiddenWithOneChild() {
        // Removes the second child from every account. The parent then signs out and back in, so
        // the child list is loaded fresh with one entry.
        for (SchoolData.Account a : service.data().accounts)
            a.personIds.remove(MONY);
        openDrawerItem(root, R.id.logout);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(0);
        root = signIn(follow(root, LoginActivity.class), "parent", "parent123");
        later(0);
        assertEquals(View.GONE, header().findViewById(R.id.btnSwapUser).getVisibility());
    }

    // ---- job 10: avatar from a taken or picked photo, cropped round, uploaded and loaded back
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatar() throws Exception {
        // Both permissions are granted first, so choosing the camera starts the capture at once.
        shadowOf(root.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 0 of the avatar dialog is the camera and item 1 is the gallery.
        Intent camera = chooseAvatar(0);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the EXTRA_OUTPUT uri. The test puts a photo at the file with that
        // name under external storage.
        photo(new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment()));
        // No result data is passed, because the photo is read from the output file.
        shadowOf(root).receiveResult(camera, Activity.RESULT_OK, null);
        later(0);
        // The upload records a new avatar name on the student, and the service keeps the bytes
        // under that name.
        String taken = dara().avatar;
        // Both the stored bytes and the header image must come out cropped round.
        assertRound(BitmapFactory.decodeByteArray(service.data().avatars.get(taken), 0, service.data().avatars.get(taken).length));
        assertRound(avatarShown());

        File picked = photo(File.createTempFile("photo", ".png"));
        shadowOf(root).receiveResult(chooseAvatar(1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        later(0);
        String name = dara().avatar;
        // Each upload gets a new name.
        assertNotEquals(taken, name);
        assertEquals(400, avatarShown().getWidth());
        // After a relaunch, the header avatar is loaded back from the service and must match the
        // stored bytes pixel for pixel.
        root = (RootActivity) launch();
        later(0);
        assertTrue(avatarShown().sameAs(BitmapFactory.decodeByteArray(service.data().avatars.get(name), 0, service.data().avatars.get(name).length)));
    }

    @Test
    public void avatarWaitsForPermissionsAndIgnoresCancel() {
        // Without the permissions, choosing the camera requests them instead of starting the
        // capture.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, chooseAvatar(0).getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(root).getLastRequestedPermission();
        // The request code sent with the two permissions has to come back unchanged in
        // onRequestPermissionsResult before the camera starts.
        assertEquals(List.of(0x7b, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(asked.requestCode, asked.requestedPermissions[0], asked.requestedPermissions[1]));
        shadowOf(root.getApplication()).grantPermissions(asked.requestedPermissions);
        root.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled capture leaves the avatar empty and stores nothing.
        shadowOf(root).receiveResult(camera, Activity.RESULT_CANCELED, null);
        later(0);
        assertEquals(List.of("", 0), List.of(dara().avatar, service.data().avatars.size()));
    }

    /**
     * Opens the avatar dialog and picks an item. It returns the intent started for a result, or
     * null when none was started.
     */
    private Intent chooseAvatar(int item) {
        header().findViewById(R.id.imgAvatar).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        ShadowActivity.IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private Bitmap avatarShown() {
        return ((BitmapDrawable) ((ImageView) header().findViewById(R.id.imgAvatar)).getDrawable()).getBitmap();
    }

    /** A 300 x 200 red PNG, as a camera or the gallery would give. */
    private static File photo(File f) throws Exception {
        // 300 x 200 red, so the cropping has to change both the size and the shape.
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        f.getParentFile().mkdirs();
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the pixels read back are exactly red.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static void assertRound(Bitmap b) {
        // The avatar is 400 x 400, the pixel at (2,2) is fully transparent because it lies outside
        // the circle, and the centre pixel (200,200) is red.
        assertEquals(List.of(400, 400, 0, Color.RED), List.of(b.getWidth(), b.getHeight(), Color.alpha(b.getPixel(2, 2)), b.getPixel(200, 200)));
    }

    // ---- job 11: messages; slip 6: after a search, opening and deleting act on the row shown
    @Test
    public void messages() {
        ListView lv = list(open(R.id.message));
        assertEquals(List.of("Parent meeting on Saturday 19/12 at 8:00 in the school hall.", "Dara did very well in the maths test today."), contents(lv));
        // Rows not yet opened show a black title. After the message is closed, its title turns
        // gray and the service marks the delivery as read.
        assertEquals(Color.BLACK, title(lv, 0).getCurrentTextColor());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals("Parent meeting on Saturday 19/12 at 8:00 in the school hall.", text(dialog(), R.id.txtMsgContent));
        dialog().findViewById(R.id.btnClose).performClick();
        later(0);
        assertEquals(Color.GRAY, title(lv, 0).getCurrentTextColor());
        assertTrue(delivery("6a0000000000000000000004").isRead);
        // Tapped once, the filter leaves only the message that was not opened. The second tap
        // restores both before searching.
        menu().performIdentifierAction(R.id.action_filter, 0);
        later(50);
        assertEquals(List.of("Dara did very well in the maths test today."), contents(lv));
        menu().performIdentifierAction(R.id.action_filter, 0);
        later(50);
        // Search ignores case and accents: "MÁTHS" matches "maths".
        search("MÁTHS");
        assertEquals(List.of("Dara did very well in the maths test today."), contents(lv));
        search("");
        // Checks both rows, and deleteChecked removes them. The toast reports the count.
        lv.setItemChecked(0, true);
        lv.setItemChecked(1, true);
        deleteChecked();
        assertTrue(toast().endsWith(" : 2 tin nhắn"));
        assertEquals(List.of(), contents(lv));
        ((SwipeRefreshLayout.OnRefreshListener) child(screen(root))).onRefresh();
        later(0);
        assertEquals(2, contents(lv).size());
    }

    @Test
    public void messagesAfterSearch() {
        ListView lv = list(open(R.id.message));
        // After searching, position 0 is the maths message. Opening it greys that row and deleting
        // it leaves the other message, so both actions use the filtered row and not the unfiltered
        // position.
        search("maths");
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        dialog().dismiss();
        later(50);
        assertEquals(Color.GRAY, title(lv, 0).getCurrentTextColor());
        lv.setItemChecked(0, true);
        deleteChecked();
        assertEquals(List.of("Parent meeting on Saturday 19/12 at 8:00 in the school hall."), contents(lv));
    }

    // ---- job 12: announcements
    @Test
    public void announcements() {
        Fragment tabs = open(R.id.notice);
        ListView lv = list(tabs);
        assertEquals(List.of("Sports day", "Winter holiday"), texts(lv, R.id.title));
        // The first announcement has not been read and the second has, shown black and gray.
        assertEquals(Color.BLACK, title(lv, 0).getCurrentTextColor());
        assertEquals(Color.GRAY, title(lv, 1).getCurrentTextColor());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        WebView detail = find(dialog().getWindow().getDecorView(), WebView.class);
        // The detail opens in a WebView that is loaded with the announcement's HTML through
        // loadDataWithBaseURL.
        assertTrue(shadowOf(detail).getLastLoadDataWithBaseURL().data.contains("Sports day is on 22/12."));
    }

    // ---- job 13: scores per term
    @Test
    public void scores() {
        SchoolData.MarkSet term2 = new SchoolData.MarkSet();
        // A term-2 maths mark is added before the screen opens, so it is part of the first load.
        term2.studentId = DARA; term2.subjectId = "math"; term2.term = 2; term2.hs1.add(4.0); term2.exam = 6.0;
        service.data().marks.add(term2);
        Fragment scores = open(R.id.mark);
        ListView lv = list(scores);
        // Term-1 averages for the four subjects, in list order.
        assertEquals(List.of("TBHK: 8.2", "TBHK: 7.1", "TBHK: 7.8", "TBHK: 7.2"), texts(lv, R.id.txtTBHK));
        tab(scores, 1);
        lv = list(scores);
        // In term 2 only maths has marks, so the other subjects show an empty average. The HS1
        // value 4.0 is shown as 4.
        assertEquals(List.of("TBHK: 5.5", "TBHK: ", "TBHK: ", "TBHK: "), texts(lv, R.id.txtTBHK));
        assertEquals("HS1: 4", texts(lv, R.id.txtHS1).get(0));
    }

    // ---- job 14: attendance, all / excused / unexcused / late
    @Test
    public void attendance() {
        Fragment absence = open(R.id.absence);
        // Expected row counts for the tabs in order: all, excused, unexcused, late.
        int[] counts = {2, 1, 1, 0};
        for (int i = 0; i < 4; i++) {
            tab(absence, i);
            assertEquals(counts[i], list(absence).getCount());
        }
        tab(absence, 2);
        assertEquals(List.of("Monday, 07/12/2026"), texts(list(absence), R.id.txtTitle));
    }

    // ---- job 15: review marks per type, a tap shows the detail
    @Test
    public void reviewMarks() {
        Fragment reviews = open(R.id.reviews);
        ListView lv = list(reviews);
        // The first tab lists one entry whose titles are joined with ", ". Its detail hides the
        // extra text and ends with the marks joined the same way.
        assertEquals(List.of("Works hard in class, Helps classmates"), texts(lv, R.id.txtTitle));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals(View.GONE, dialog().findViewById(R.id.txtExtraContent).getVisibility());
        assertTrue(text(dialog(), R.id.txtMark).endsWith(" : A, A"));
        dialog().dismiss();
        tab(reviews, 1);
        lv = list(reviews);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // The second tab's entry shows the comment and the extra text. The third tab is empty.
        assertEquals("Good progress", text(dialog(), R.id.txtMsgContent));
        assertTrue(text(dialog(), R.id.txtExtraContent).endsWith(" : Reads much better now"));
        dialog().dismiss();
        tab(reviews, 2);
        assertEquals(0, list(reviews).getCount());
    }

    // ---- jobs 16, 18, 19: the portal's pages for the child
    @Test
    public void schedule() {
        // The portal pages are WebViews whose URL carries the selected child's id and the
        // language.
        assertTrue(url(open(R.id.schedule).getView()).endsWith("/Public/StudentSchedule.aspx?lang=en&stuId=" + DARA));
    }

    @Test
    public void leaveRequest() {
        assertTrue(url(open(R.id.request_permission).getView()).endsWith("/Public/StudentRequestPermission.aspx?lang=en&stuId=" + DARA));
    }

    @Test
    public void polling() {
        assertTrue(url(open(R.id.polling).getView()).endsWith("/Public/UserPolling.aspx?schoolId=5c0000000000000000000001&userId="
                + DARA + "&ut=12&lang=en"));
    }

    // ---- job 17: feedback
    @Test
    public void feedback() {
        Fragment tabs = open(R.id.feedback);
        ListView lv = list(tabs);
        assertEquals(List.of("Lina Chan"), texts(lv, R.id.txtTitle));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // Opening a conversation replaces the tabs with the chat screen, which needs the longer
        // wait to load.
        later(500);
        ListView chat = list(screen(root));
        assertEquals("Thank you, teacher! Dara will keep practising.", texts(chat, R.id.txtMessage).get(0));
        send("See you on Saturday");
        assertEquals("See you on Saturday", last(texts(list(screen(root)), R.id.txtMessage)));
        // The sent text is stored by the service under the conversation that was opened.
        assertEquals("See you on Saturday", last(service.data().feedback).content);
        assertEquals("6c0000000000000000000001", last(service.data().feedback).convId);

        // The toolbar's back action returns to the conversation tabs.
        menu().performIdentifierAction(R.id.action_back, 0);
        later(500);
        tabs = screen(root);
        tab(tabs, 1);
        lv = list(tabs);
        List<String> staff = texts(lv, R.id.staffName);
        // The staff tab lists four people. The loop finds the wanted staff row by its name prefix,
        // because the row order is not fixed here.
        assertEquals(4, staff.size());
        int rithy = 0;
        while (!staff.get(rithy).startsWith("Rithy Som - ")) rithy++;
        lv.performItemClick(lv.getChildAt(rithy), rithy, rithy);
        later(500);
        assertEquals("Rithy Som", root.getTitle().toString());
        int sent = service.data().feedback.size();
        // An empty message is refused with a toast, and nothing reaches the service.
        send("");
        assertEquals("Message can not be empty", toast());
        assertEquals(sent, service.data().feedback.size());
        send("Hello");
        assertEquals("Hello", last(service.data().feedback).content);
        // Writing to staff member with no conversation yet creates a new one from the child to
        // that staff user, with the recipient type stored.
        SchoolData.Conversation c = last(service.data().conversations);
        assertEquals(List.of(DARA, "5b0000000000000000000004", 3), List.of(c.fromUserId, c.toUserId, c.toUserType));
    }

    // ---- helpers
    private View header() {
        return ((NavigationView) root.findViewById(R.id.navigation_view)).getHeaderView(0);
    }

    /**
     * Opens a drawer item and waits long enough for the screen's first load.
     */
    private Fragment open(int item) {
        openDrawerItem(root, item);
        later(500);
        return screen(root);
    }

    private void tab(Fragment tabs, int i) {
        ((TabHost) tabs.getView()).setCurrentTab(i);
        later(300);
    }

    /**
     * The visible fragment inside a tab screen, or null when none is visible.
     */
    private static Fragment child(Fragment tabs) {
        for (Fragment f : tabs.getChildFragmentManager().getFragments())
            if (f.isVisible()) return f;
        return null;
    }

    /** The shown list under the screen, once its load has ended. */
    private static ListView list(Fragment f) {
        // Waits first so the list's load has ended, then returns the first ListView under the
        // screen's view.
        later(100);
        return find(f.getView(), ListView.class);
    }

    /**
     * Reads only the rows laid out as children and skips views that are missing or not shown, so
     * hidden parts of a row are left out.
     */
    private static List<String> texts(ListView lv, int id) {
        later(50);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(id);
            if (t != null && t.isShown()) out.add(t.getText().toString());
        }
        return out;
    }

    private static List<String> contents(ListView lv) {
        return texts(lv, R.id.content);
    }

    private static TextView title(ListView lv, int i) {
        later(50);
        return lv.getChildAt(i).findViewById(R.id.title);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * The URL last loaded by the first WebView found under v.
     */
    private static String url(View v) {
        return shadowOf(find(v, WebView.class)).getLastLoadedUrl();
    }

    private Menu menu() {
        return ((Toolbar) root.findViewById(R.id.toolbar)).getMenu();
    }

    private void search(String q) {
        android.view.MenuItem item = menu().findItem(R.id.menu_search);
        ((SearchView) item.getActionView()).setQuery(q, false);
        later(50);
    }

    /** Taps Delete on the action bar the long-press selection shows. */
    private void deleteChecked() {
        later(50);
        // The delete button belongs to the selection action bar, which sits in the window's decor
        // view and not in the fragment.
        View delete = root.getWindow().getDecorView().findViewById(R.id.action_delete);
        delete.performClick();
        later(50);
    }

    private void send(String text) {
        View v = screen(root).getView();
        ((EditText) v.findViewById(R.id.messageEdit)).setText(text);
        v.findViewById(R.id.chatSendButton).performClick();
        // later(0) lets the send task and the list refresh finish before the caller reads them.
        later(0);
    }

    private SchoolData.Student dara() {
        for (SchoolData.Student st : service.data().students)
            if (st.id.equals(DARA)) return st;
        return null;
    }

    /**
     * The delivery of that message to the selected child, or null when there is none.
     */
    private SchoolData.Delivery delivery(String messageId) {
        for (SchoolData.Delivery d : service.data().deliveries)
            if (d.messageId.equals(messageId) && d.recipientId.equals(DARA)) return d;
        return null;
    }

    /**
     * Throws on an empty list.
     */
    private static <T> T last(List<T> l) {
        return l.get(l.size() - 1);
    }

    /** Lets ms pass on the main looper, then waits until the started background work has ended. */
    private static void later(long ms) {
        // Runs main-looper work that falls due within ms, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Idling can start new tasks, for example a finished load that starts another, so the loop
        // repeats until idling leaves none running.
        do {
            waitUntil(() -> RUNNING.get() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (RUNNING.get() > 0);
    }

    // ---- job 17: a reload keeps the shown or searched feedback list until its answer is in; left feedback screens stop reloading
    @Test
    public void feedbackReloads() {
        Fragment tabs = open(R.id.feedback);
        ListView conversations = list(tabs);
        synchronized (service.data()) { // the service answers once this block ends
            ((SwipeRefreshLayout.OnRefreshListener) child(tabs)).onRefresh();
            settle();
            ((SearchView) menu().findItem(R.id.menu_search).getActionView()).setQuery("meeting", false);
            assertEquals(1, conversations.getAdapter().getCount());
        }
        later(0);
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        later(500);
        ListView chat = list(screen(root));
        // Leaves the chat for Home, then keeps the adapters that were shown, to compare them after
        // the change events.
        open(R.id.home);
        Object shownList = conversations.getAdapter(), shownChat = chat.getAdapter();
        long now = System.currentTimeMillis();
        // Writes the same kind of Firebase change events that trigger a reload while a feedback
        // screen is showing.
        FirebaseDatabase.getInstance().getReference("conversations").child("5c0000000000000000000001").child("6c0000000000000000000001").setValue(now);
        FirebaseDatabase.getInstance().getReference("school-conversations").child("5c0000000000000000000001").setValue(now);
        later(500);
        // The same adapters mean the screens that were left did not reload.
        assertSame(shownChat, chat.getAdapter());
        assertSame(shownList, conversations.getAdapter());
    }

    @Test
    public void theStaffTabsHeaderRowOpensNoConversation() {
        Fragment tabs = open(R.id.feedback);
        tab(tabs, 1);
        ListView lv = list(tabs);
        // Row 0 of the staff tab is its header row. Tapping it keeps the tabs screen in place.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        later(500);
        assertSame(tabs, screen(root));
    }
}
