/*
 * Drives the SDK's registration form, in its short and full forms, from the login screen to the
 * game's OnLoginSuccess against the test server. The field s holds the current SDK activity: open
 * sets it and the other helpers read through it, so open must run first, and turnDuring replaces
 * it when the screen is recreated. code requests an emailed code and reads it back from the
 * server, fill and fillProfile type the form, and register or refused submit it expecting success
 * or a toast.
 */
package vn.pelsabex.sdk.login;

import static org.junit.Assert.*;
import static vn.pelsabex.sdk.login.LoginTest.popUp;
import static vn.pelsabex.sdk.login.LoginTest.shown;
import static vn.pelsabex.sdk.login.LoginTest.turnDuring;
import static vn.pelsabex.sdk.login.LoginTest.v;

import android.view.View;
import android.widget.TextView;

import com.pribevan.sgc.customunityplayer.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import vn.pelsabex.sdk.AppTestCase;
import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;

public class RegistrationTest extends AppTestCase {
    private ESMainActivity s;

    /** The registration screen, from the login screen's button, in the form the settings give. */
    private void open(int full) {
        // Only the full form restarts the SDK so the new full_register value is fetched; for 0 the
        // server's setting is used as it stands, and the wait checks getFullRegister equals full
        // either way.
        if (full == 1) {
            server.setSetting("full_register", 1);
            PelsaBexSDK.getInstance().onDestroy(); // the game closes and starts again
            game = start(Robolectric.buildActivity(MainActivity.class));
        }
        waitFor(() -> PelsaBexSDK.getInstance().getConfig().getFullRegister() == full);
        game.login();
        s = next(game, ESMainActivity.class);
        waitFor(() -> shown(s) instanceof MainFragment);
        click(v(s), R.id.btnRegistration);
        waitFor(() -> shown(s) instanceof RegistrationFragment);
        // fullPn, the profile panel, shows only in the full form.
        assertEquals(full == 1 ? View.VISIBLE : View.GONE, v(s).findViewById(R.id.fullPn).getVisibility());
    }

    /** Asks for a code with the form's button and reads it as the mail would bring it. */
    private String code(String email) {
        type(v(s), R.id.email, email);
        click(v(s), R.id.getEmailCode);
        // Waits until the server has recorded a code for that address instead of reading it
        // straight after the click.
        waitFor(() -> server.lastCode(email) != null);
        return server.lastCode(email);
    }

    private void fill(String name, String email, String pwd, String rePwd, String code) {
        type(v(s), R.id.usrName, name);
        type(v(s), R.id.email, email);
        type(v(s), R.id.pwd, pwd);
        type(v(s), R.id.rePwd, rePwd);
        type(v(s), R.id.emailVerify, code);
    }

    private void fillProfile(String birthday) {
        type(v(s), R.id.fullName, "Neo Tran");
        type(v(s), R.id.birthday, birthday);
        type(v(s), R.id.phone, "0901");
        type(v(s), R.id.cmt, "079");
        type(v(s), R.id.address, "12 Road");
    }

    private String register() {
        click(v(s), R.id.btnRegister);
        waitFor(s::isFinishing);
        returnResult(game, s);
        return waitToGame("OnLoginSuccess");
    }

    private void refused(int message) {
        click(v(s), R.id.btnRegister);
        // The toast is read straight after the click, with no wait.
        assertEquals(s.getString(message), toast());
    }

    @Test
    public void shortFormRegistersWithTheEmailedCode() {
        open(0);
        String code = code("neo@x.io");
        TextView countdown = v(s).findViewById(R.id.getEmailCodeTime);
        // After a code request the countdown beside the button must show and read 9.
        waitFor(() -> countdown.getVisibility() == View.VISIBLE && countdown.getText().toString().equals("9"));
        fill("neo", "neo@x.io", "pw1", "pw1", code);
        String json = register();
        assertTrue(json, json.contains("\"code\":0") && json.contains("\"name\":\"neo\""));
    }

    @Test
    public void fullFormRegistersTheProfile() {
        open(1);
        fill("neo", "neo@x.io", "pw1", "pw1", code("neo@x.io"));
        fillProfile("31-12-1990");
        String json = register();
        assertTrue(json, json.contains("\"birthday\":\"31-12-1990\"") && json.contains("\"address\":\"12 Road\""));
    }

    @Test
    public void answersReachingATurnedScreenAreDropped() {
        open(0);
        type(v(s), R.id.email, "neo@x.io");
        // The code request still reaches the server, but the recreated screen starts at
        // MainFragment, so registration is reopened from there.
        s = turnDuring(s, R.id.getEmailCode);
        waitFor(() -> server.lastCode("neo@x.io") != null);
        click(s.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()).requireView(), R.id.btnRegistration);
        fill("neo", "neo@x.io", "pw1", "pw1", server.lastCode("neo@x.io"));
        s = turnDuring(s, R.id.btnRegister);
        long held = System.currentTimeMillis() + 1500; // past the registration's one-second hold
        waitFor(() -> System.currentTimeMillis() > held);
        // Neither the code's answer nor the registration's showed anything, on either screen.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.message) != null));
        // No OnLoginSuccess either: the held registration answer did not log the game in.
        assertNull(toGame("OnLoginSuccess"));
    }

    @Test
    public void shortFormChecksEachFieldAndTheServerRefusesATakenName() {
        server.addUser("ann", "ann@x.io", "pw1");
        open(0);
        // ann@x is refused as an invalid email by a pop-up when a code is asked for.
        type(v(s), R.id.email, "ann@x");
        click(v(s), R.id.getEmailCode);
        popUp(s.getString(R.string.invalid_email));
        // With only the email typed, submitting reports missing fields first.
        refused(R.string.missing_info_toast);
        fill("neo", "neo@x", "pw1", "pw1", "123456");
        refused(R.string.invalid_email);
        fill("neo", "neo@x.io", "pw1", "pw2", "123456");
        refused(R.string.error_pass_repass_not_match);
        // A taken name passes every form check and is caught only by the server, whose message is
        // shown as is.
        fill("ann", "neo@x.io", "pw1", "pw1", code("neo@x.io"));
        click(v(s), R.id.btnRegister);
        popUp("This name is taken");
        assertFalse(s.isFinishing());
    }

    @Test
    public void fullFormChecksTheBirthdayAndSendsAKnownEmailToLogin() {
        server.addUser("ann", "ann@x.io", "pw1");
        open(1);
        fill("ann2", "ann@x.io", "pw1", "pw1", code("ann@x.io"));
        // A birthday as 1990-12-31 is refused by the form, while 31-12-1990 passes.
        fillProfile("1990-12-31");
        refused(R.string.error_birthday);
        type(v(s), R.id.birthday, "31-12-1990");
        click(v(s), R.id.btnRegister);
        // A known email gets a pop-up whose OK leads to LoginFragment.
        popUp("This email already has an account. Please sign in.");
        clickPopUp(R.id.btnOK);
        waitFor(() -> shown(s) instanceof LoginFragment);
    }
}
