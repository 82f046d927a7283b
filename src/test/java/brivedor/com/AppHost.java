package brivedor.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brivedor.com.sschool.LoginActivity;
import brivedor.com.sschool.R;
import schoolservice.SchoolService;

/**
 * The host's part, as Android and the device would do it: the stand-in school service on this
 * machine with the app's setting pointed at it, Firebase's init provider, and the screens the app
 * starts. Shared by the start (AppStart) and the tests.
 */
public final class AppHost {

    private static SchoolService service;

    private AppHost() {
    }

    /** Starts the stand-in service once for this class loader (fresh data on later calls) and Firebase. */
    public static SchoolService start() throws Exception {
        if (service == null)
            service = SchoolService.start(0).useForThisJvm();
        else
            service.reset();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "brivedor.com.sschool.firebaseinitprovider");
        return service;
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish on real threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the background work that has started finish. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end)
            waitUntil(() -> true);
    }

    /** Starts the activity that `from` asked for last, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getName() + " to start, got " + next);
        if (type == RootActivity.class)
            return type.cast(open(next));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Launches the app as the launcher does (an activity that finishes in onCreate goes no further). */
    public static Activity launch() {
        return open(new Intent(RuntimeEnvironment.getApplication(), RootActivity.class));
    }

    /** Starts RootActivity with the intent, or the login screen when it finishes at once. */
    public static Activity open(Intent intent) {
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class, intent).create();
        if (controller.get().isFinishing())
            return follow(controller.get(), LoginActivity.class);
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Types the account into the login form, presses its button and follows to the home screen. */
    public static RootActivity signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, RootActivity.class);
    }

    /** Signs in from the launcher with an account of the stand-in's data. */
    public static RootActivity signIn(String user, String password) {
        return signIn((LoginActivity) launch(), user, password);
    }

    /** Picks a drawer item as a tap on it does. */
    public static void openDrawerItem(RootActivity root, int itemId) {
        NavigationView nav = root.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** The screen shown in the activity's frame_container. */
    public static Fragment screen(RootActivity root) {
        return root.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The first shown view of the type under root, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (!root.isShown())
            return null;
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The dialog shown last (android.app dialogs, AlertDialogs included), or null. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the toast shown last, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the shown views under root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Whether a shown view under root has a text containing part. */
    public static boolean shows(View root, String part) {
        for (String t : texts(root))
            if (t.contains(part))
                return true;
        return false;
    }
}
