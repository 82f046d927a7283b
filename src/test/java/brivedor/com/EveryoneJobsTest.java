/*
 * Drives the app under Robolectric against a SchoolService that setUp starts before each test,
 * covering the flows every user shares: launch, sign-in, language change, drawer navigation,
 * sign-out, the version check and push notifications. Expected labels are read from the service's
 * own language tables (cam and en), so the assertions follow whatever translations the service
 * serves. Tests observe the app through the default SharedPreferences, where the session keys
 * live, and through svc.data(). Several tests change that data before signing in, because the app
 * only sees a change on its next load.
 */
package brivedor.com;

import static brivedor.com.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import brivedor.com.sschool.*;
import brivedor.com.util.WebService;
import schoolservice.SchoolData;
import schoolservice.SchoolService;

/** The jobs everyone has (jobs.md 1-7), issue 10's slips 1-4 and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EveryoneJobsTest {

    /**
     * Assigned anew in setUp before every test. Tests both read its data to check what the app
     * sent and change it to shape what the app will load.
     */
    private SchoolService svc;
    /**
     * Label maps from the served language data, keyed by the same keys the app uses, so view text
     * can be compared with the expected translation.
     */
    private Map<String, String> cam, en;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The session store the app writes on sign-in and clears on sign-out. An empty string or 0
     * read back here means the key was never stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // The service has to be up before its language tables can be read on the next two lines.
        svc = AppHost.start();
        cam = svc.data().lang.get("cam");
        en = svc.data().lang.get("en");
    }

    // ---- 1. Start

    @Test
    public void job1_launcherOpensLoginLabelledInCam() {
        // Resolves the launcher entry from the manifest, which is the same intent the home screen
        // would fire.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RootActivity.class.getName(), launcher.getComponent().getClassName());
        // The launcher names RootActivity, yet the activity that comes back is LoginActivity, so
        // with no stored session the root screen hands over to login.
        Activity login = open(launcher);
        assertTrue(login instanceof LoginActivity);
        // Labels come from the service after start-up, so the first check polls. Once one label
        // has switched to the cam text, the others are expected to be set too.
        waitUntil(() -> text(login, R.id.lbUsername).equals(cam.get("Ten_dang_nhap")));
        assertEquals(cam.get("Mat_khau"), text(login, R.id.lbPassword));
        assertEquals(cam.get("Dang_nhap"), text(login, R.id.btnLogin));
        assertEquals(cam.get("Bạn_quen_mat_khau_app"), text(login, R.id.link_to_register));
    }

    // ---- 2. Sign in (slips 3 and 4)

    @Test
    public void job2_signInRefusesAWrongPasswordThenOpensTheHomeOfTheType() {
        LoginActivity login = (LoginActivity) launch();
        // A wrong password must raise the error alert, leave USERNAME unset and start no activity.
        type(login, "teacher", "wrong");
        AlertDialog alert = alert(cam.get("Tai_khoan_mat_khau_sai"));
        assertEquals("", prefs.getString("USERNAME", ""));
        assertNull(shadowOf(login).peekNextStartedActivity());
        alert.dismiss();

        // The progress dialog is checked straight after the tap, before the sign-in answer has
        // arrived, which proves it covers the wait.
        type(login, "teacher", "teacher123");
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing()); // slip 4
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // follow moves on to the activity that login started, so the checks below read the real
        // home screen.
        RootActivity root = follow(login, RootActivity.class);
        assertTrue(login.isFinishing()); // slip 3
        assertEquals("teacher", prefs.getString("USERNAME", ""));
        // A teacher account stores USERTYPE 3. The default of 0 would only show up if nothing had
        // been stored.
        assertEquals(3, prefs.getInt("USERTYPE", 0));
        // Sign-in also registers a device under the username with the service. Sign-out later
        // removes that device.
        assertTrue(svc.data().devices.stream().anyMatch(d -> d.username.equals("teacher")));
        assertTrue(screen(root) instanceof HomeFragment);
        assertEquals(cam.get("Thong_tin_chung"), root.getTitle().toString());
        assertTrue(shows(screen(root).getView(), "Lina Chan"));
    }

    @Test
    public void slip3_aStoredSessionOpensHomeAndClosesLogin() {
        // With a session already stored, a freshly built LoginActivity has to forward to
        // RootActivity at once and finish itself.
        signIn("parent", "parent123");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(RootActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 3. Language

    @Test
    public void job3_flagsAndTheDrawerDialogChangeTheLanguage() {
        LoginActivity login = (LoginActivity) launch();
        // Lets pending start-up work on the login screen finish before the English flag is tapped.
        settle();
        login.findViewById(R.id.btnEng1).performClick();
        waitUntil(() -> text(login, R.id.lbUsername).equals(en.get("Ten_dang_nhap")));
        assertEquals(en.get("Dang_nhap"), text(login, R.id.btnLogin));

        // The English choice made on the login screen carries through sign-in, as the drawer title
        // read from the en table shows.
        RootActivity root = signIn(login, "teacher", "teacher123");
        Menu menu = menu(root);
        assertEquals(en.get("Danh_sach_hoc_sinh"), menu.findItem(R.id.students).getTitle().toString());
        header(root).findViewById(R.id.btnChangeLanguage).performClick();
        // Item 0 of the language dialog selects cam. The root activity then finishes and restarts
        // itself, so the test follows the new instance.
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        waitUntil(root::isFinishing);
        RootActivity again = follow(root, RootActivity.class);
        assertEquals("cam", prefs.getString("CURRENT_LANGUAGE", ""));
        assertEquals(cam.get("Danh_sach_hoc_sinh"), menu(again).findItem(R.id.students).getTitle().toString());
        assertEquals(cam.get("Thong_tin_chung"), again.getTitle().toString());
    }

    // ---- 4. Drawer (slip 1)

    @Test
    public void job4_eachDrawerItemOpensItsScreenAndBackGoesHomeThenLeaves() {
        RootActivity root = signIn("teacher", "teacher123");
        // Each row pairs a drawer id with the fragment class it must open and the label key used
        // for both the menu title and the toolbar title. Check-in and check-out share one fragment
        // class.
        Object[][] items = {{R.id.message, TabAnnouncementFragment.class, "Tin_nhan_den"},
                {R.id.students, ListStudentFragment.class, "Danh_sach_hoc_sinh"}, {R.id.staffs, ListStaffFragment.class, "Danh_sach_nhan_su"},
                {R.id.reviews, TeacherReviewTabFragment.class, "Nhan_xet"}, {R.id.absence, TeacherAbsenceTabFragment.class, "Diem_danh"},
                {R.id.sending_log, ListSendingLogFragment.class, "Lich_su_gui_tin"}, {R.id.feedback, TabCommentFragment.class, "Ý_kien_phan_hoi"},
                {R.id.checkin, BusTrackingTabFragment.class, "Check_in"}, {R.id.checkout, BusTrackingTabFragment.class, "Check_out"},
                {R.id.polling, UserPollingFragment.class, "Polling"}};
        // Every item is opened from Home, and Back has to return to Home without finishing, so
        // each screen has Home on its back path.
        for (Object[] item : items) {
            int id = (Integer) item[0];
            assertEquals(cam.get(item[2]), menu(root).findItem(id).getTitle().toString());
            openDrawerItem(root, id);
            // item[1] + "" puts the expected class name in the failure message.
            assertTrue(item[1] + "", ((Class<?>) item[1]).isInstance(screen(root)));
            assertEquals(cam.get(item[2]), root.getTitle().toString());
            root.onBackPressed();
            settle();
            assertTrue(screen(root) instanceof HomeFragment);
            assertFalse(root.isFinishing());
        }
        assertEquals(cam.get("Thong_tin_chung"), root.getTitle().toString());
        // Back only finishes the activity from Home itself.
        root.onBackPressed();
        assertTrue(root.isFinishing());
    }

    @Test
    public void job4_aTeacherWithoutClassesSeesNoClassItems() {
        SchoolData d = svc.data(); // teacher2 loses their classes and homeroom
        // get() throws if the fixture has no such staff member, which fails the test before any
        // app code runs.
        SchoolData.Staff rithy = d.staff.stream().filter(s -> s.fullName.equals("Rithy Som")).findFirst().get();
        rithy.classIds.clear();
        // Both class memberships and homeroom links are removed before signing in, so the teacher
        // has no class at all when the menu is built.
        d.classes.stream().filter(c -> c.homeroomTeacherId.equals(rithy.id)).forEach(c -> c.homeroomTeacherId = "");
        RootActivity root = signIn("teacher2", "teacher123");
        Menu menu = menu(root);
        // The class-bound items are hidden while the list-style items stay visible. The home tiles
        // below follow the same rule.
        for (int id : new int[]{R.id.checkin, R.id.checkout, R.id.absence, R.id.reviews})
            assertFalse(menu.findItem(id).isVisible());
        assertTrue(menu.findItem(R.id.students).isVisible() && menu.findItem(R.id.polling).isVisible());
        View home = screen(root).getView();
        assertTrue(shows(home, cam.get("Danh_sach_hoc_sinh")));
        assertFalse(shows(home, cam.get("Check_in")) || shows(home, cam.get("Diem_danh")));
    }

    @Test
    public void slip1_backFromAScreenOpenedByAHomeTileGoesHome() {
        RootActivity root = signIn("teacher", "teacher123");
        settle();
        ListView tiles = screen(root).getView().findViewById(R.id.listAction);
        // Taps the tile at position 1, which opens the student list for a teacher, as the next
        // assertion proves. Passing the child view makes the call behave like a real tap.
        tiles.performItemClick(tiles.getChildAt(1), 1, 1);
        settle();
        assertTrue(screen(root) instanceof ListStudentFragment);
        assertEquals(cam.get("Danh_sach_hoc_sinh"), root.getTitle().toString());
        // Back after a tile has to behave like Back after a drawer item: it returns Home and keeps
        // the activity open.
        root.onBackPressed();
        settle();
        assertFalse(root.isFinishing());
        assertTrue(screen(root) instanceof HomeFragment);
    }

    // ---- 5. Sign out (slip 2)

    @Test
    public void job5_signOutTellsTheServiceClearsTheSessionAndShowsLogin() {
        RootActivity root = signIn("teacher", "teacher123");
        openDrawerItem(root, R.id.logout);
        AlertDialog confirm = (AlertDialog) dialog();
        // The confirmation message is the cam label followed by " ?".
        assertEquals(cam.get("Ban_co_chac_muon_thoat") + " ?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the service has dropped the teacher's device, which proves the service was
        // told before the local state is checked.
        waitUntil(() -> svc.data().devices.stream().noneMatch(d -> d.username.equals("teacher")));
        assertEquals("", prefs.getString("USERNAME", ""));
        // Sign-out clears the stored student list as well as the username.
        assertEquals("", prefs.getString("STUDENTS", ""));
        assertTrue(root.isFinishing()); // slip 2
        LoginActivity login = follow(root, LoginActivity.class);
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }

    // ---- 6. Version check

    @Test
    public void job6_anOlderInstalledVersionShowsTheUpdateDialog() {
        signIn("teacher", "teacher123");
        settle();
        assertFalse(updateShown());
        // Raising the Android entry in the service's version table to 2 makes the next launch find
        // the installed app older. The prompt is recognised by the store link in its message.
        svc.data().appVersions.put("Android", 2);
        launch();
        waitUntil(EveryoneJobsTest::updateShown);
    }

    // ---- 7. Push message

    @Test
    public void job7_aPushPostsANotificationThatOpensTheScreenOfItsType() {
        signIn("parent", "parent123");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // gcm.n.e set to 1 marks the message as having a notification part, so gcm.n.body becomes
        // the notification text. type and messageId travel as data.
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com").addData("gcm.n.e", "1")
                .addData("gcm.n.body", "New feedback from school").addData("type", "3").addData("messageId", "c42").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification title is the school name served by the service, not the app label.
        assertEquals(svc.data().school.name, shadowOf(n).getContentTitle().toString());
        assertEquals("New feedback from school", shadowOf(n).getContentText().toString());
        // The PendingIntent may carry a stack of intents, and the last one is the activity the tap
        // shows.
        Intent[] tapped = shadowOf(n.contentIntent).getSavedIntents();
        RootActivity root = (RootActivity) open(tapped[tapped.length - 1]);
        assertTrue(screen(root) instanceof TabCommentFragment);
        // The message id from the push reaches the opened activity, which keeps it in
        // notificationId.
        assertEquals("c42", root.notificationId);
    }

    /** loadFragmentWhenNotify: the intent's action (or a tray tap's "type" extra) picks the screen per user type. */
    @Test
    public void notifyRoutesByTypeAndUserType() {
        signIn("teacher", "teacher123");
        // The action stands in for the notification type. Type "1" opens the announcements at tab
        // 1, while "showmessage" below opens them at tab 0.
        RootActivity root = notified("1", null);
        assertTrue(screen(root) instanceof TabAnnouncementFragment);
        assertEquals(1, root.annoucementActiveTab);
        assertEquals(cam.get("Thong_bao"), root.getTitle().toString());
        root = notified("showmessage", null);
        assertTrue(screen(root) instanceof TabAnnouncementFragment);
        assertEquals(0, root.annoucementActiveTab);
        // A tray tap arrives as ACTION_MAIN with the type in an extra, and it routes the same way
        // as the action "3".
        assertTrue(screen(notified(Intent.ACTION_MAIN, "3")) instanceof TabCommentFragment);
        assertTrue(screen(notified("7", null)) instanceof UserPollingFragment);
        // For a teacher, type "6" and a missing action both fall back to Home. For an admin, "6"
        // opens the approval screen instead.
        assertTrue(screen(notified("6", null)) instanceof HomeFragment);
        assertTrue(screen(notified(null, null)) instanceof HomeFragment);

        // Clearing the preferences ends the teacher session, so the admin sign-in starts from a
        // blank store.
        prefs.edit().clear().commit();
        signIn("admin", "admin123");
        assertTrue(screen(notified("6", null)) instanceof ApprovingRequestPermissionFragment);
        assertTrue(screen(notified("3", null)) instanceof ConversationFragment);
        assertTrue(screen(notified("7", null)) instanceof PollingMngtFragment);
    }

    /** With the service unreachable the labels keep their defaults and sign-in is refused; without a network the login screen says so. */
    @Test
    public void anUnreachableServiceOrNoNetworkIsRefusedPlainly() throws Exception {
        // WebService.URL is a private static field, so reflection is used to point it elsewhere
        // and then restore it.
        Field url = WebService.class.getDeclaredField("URL");
        url.setAccessible(true);
        Object saved = url.get(null);
        // Port 0 gets a free port. Closing the socket when the try block ends leaves a port that
        // nothing listens on, so every request is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            url.set(null, "http://127.0.0.1:" + s.getLocalPort() + SchoolService.WS_PATH);
        }
        try {
            LoginActivity login = (LoginActivity) launch();
            type(login, "teacher", "teacher123");
            // Without the service, the alert and the labels stay at the app's built-in English
            // defaults.
            alert("Username or password incorrect");
            assertEquals("Username", text(login, R.id.lbUsername));
            assertEquals("", prefs.getString("USERNAME", ""));
            // No language data is stored, because it never arrived.
            assertEquals("", prefs.getString("LANGUAGES", ""));
        } finally {
            // The restore sits in finally, so the field is put back even when an assertion above
            // fails.
            url.set(null, saved);
        }

        // A null active network makes the app report that it has no connection when the next
        // launch starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        alert("Please activate your Internet connection");
    }

    // ---- helpers

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields and taps sign-in. The answer arrives later, so callers wait on its
     * effects.
     */
    private static void type(LoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Waits for a shown alert with the message (the host, having no Play services, also shows its own). */
    private static AlertDialog alert(String message) {
        // Polls because the alert only appears after background work. It then searches again to
        // return the match.
        waitUntil(() -> shownAlert(message::equals) != null);
        return shownAlert(message::equals);
    }

    private static AlertDialog shownAlert(Predicate<String> message) {
        // Scans every dialog shown so far and picks a showing AlertDialog whose message passes the
        // predicate. String.valueOf turns a null message into "null", so predicates never receive
        // null.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.test(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    private static boolean updateShown() {
        // The update prompt is found by the store link in its message and not by exact text.
        return shownAlert(m -> m.contains("play.google.com/store/apps/details?id=brivedor.com.sschool")) != null;
    }

    private static Menu menu(RootActivity root) {
        return ((NavigationView) root.findViewById(R.id.navigation_view)).getMenu();
    }

    private static View header(RootActivity root) {
        // Header 0 holds the user name, the avatar and the language and child-switch buttons the
        // tests tap.
        return ((NavigationView) root.findViewById(R.id.navigation_view)).getHeaderView(0);
    }

    /** RootActivity as a notification tap starts it: action = type; or a tray tap's "type" extra. */
    private RootActivity notified(String action, String typeExtra) {
        // The action may be null, which is how the no-type case below is built.
        Intent i = new Intent(app, RootActivity.class).setAction(action);
        if (typeExtra != null)
            i.putExtra("type", typeExtra);
        RootActivity root = (RootActivity) open(i);
        // Lets the screen chosen from the intent finish loading before the caller inspects it.
        settle();
        return root;
    }

    /** Cancelling the sign-out dialog keeps the session and its push messages. */
    @Test
    public void cancellingSignOutKeepsPushOn() {
        RootActivity root = signIn("teacher", "teacher123");
        openDrawerItem(root, R.id.logout);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    /** A push without a notification part, or without a type, still posts its text. */
    @Test
    public void aPushWithoutNotificationPartOrTypeIsPosted() {
        // This test does not sign in. It builds the messaging service directly and feeds it
        // messages.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first message has only data keys (body, type) and no notification part.
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com")
                .addData("body", "Bus is late").addData("type", "showmessage").addData("messageId", "m2").build());
        // anyMatch is used because notifications posted earlier stay in the manager's list.
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "Bus is late".equals(String.valueOf(shadowOf(n).getContentText()))));
        // The second message has a notification part but no type, and its text must still be
        // posted.
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com").addData("gcm.n.e", "1")
                .addData("gcm.n.body", "School closed").addData("messageId", "m3").build());
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "School closed".equals(String.valueOf(shadowOf(n).getContentText()))));
    }
}
