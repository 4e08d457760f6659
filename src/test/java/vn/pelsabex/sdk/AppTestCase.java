package vn.pelsabex.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevan.sgc.customunityplayer.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import vn.pelsabex.sdk.util.NSGoogleLogin;

/**
 * Runs the app as Android would under Robolectric, against the in-memory REST stand-in: starts
 * MainActivity, opens the screens it starts and hands their results back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final ApiServer server = ApiServer.start();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    protected MainActivity game;

    @Before
    public void startApp() throws ReflectiveOperationException {
        server.reset();
        // A new process: no SDK yet.
        Field sdk = PelsaBexSDK.class.getDeclaredField("instance");
        sdk.setAccessible(true);
        sdk.set(null, null);
        ReflectionHelpers.setStaticField(NSGoogleLogin.class, "ggLogin", null);
        PelsaBexSDK.lang = null;
        // A crash on the main thread ends the app on a device; here it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
            throw new AssertionError("the app crashed", e);
        });
        UnityPlayer.messages.clear();
        // An installed app is always signed; Robolectric's package has no signature.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        game = start(Robolectric.buildActivity(MainActivity.class));
        waitFor(() -> PelsaBexSDK.getInstance().getConfig().getDisplayMainLogin() == 1);
    }

    @After
    public void stopApp() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    protected <T extends Activity> T start(ActivityController<T> controller) {
        controllers.add(controller);
        return controller.setup().get();
    }

    /** Starts the activity that host launched last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity host, Class<T> type) {
        Intent intent = shadowOf(host).peekNextStartedActivity();
        assertNotNull("nothing was started", intent);
        shadowOf(host).getNextStartedActivity();
        return start(Robolectric.buildActivity(type, intent));
    }

    /** Hands the result that screen finished with back to host, as Android does. */
    protected void returnResult(Activity host, Activity screen) {
        if (!screen.isDestroyed()) {
            for (ActivityController<?> c : controllers) {
                if (c.get() == screen) c.pause().stop().destroy();
            }
        }
        shadowOf(host).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The last message the game got through method, or null. */
    protected static String toGame(String method) {
        for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
            String[] m = UnityPlayer.messages.get(i);
            if (m[0].equals("PelsaBexListener") && m[1].equals(method)) return m[2];
        }
        return null;
    }

    protected static String waitToGame(String method) {
        waitFor(() -> toGame(method) != null);
        return toGame(method);
    }

    /** The text of the popup on screen, waiting for it. */
    protected static String popUpText() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    protected static void clickPopUp(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
