/*
 * Drives FingerAuthHelper end to end under Robolectric. A shadowed fingerprint sensor acts as the
 * user's finger, ShadowAlertDialog exposes the prompt's buttons, and a local HTTP server started
 * in setUp answers /auth and knows only user u1 and session abc. Each test stores settings in the
 * SharedPreferences file that SPUtils reads, starts a helper call with a Heard recorder, triggers
 * a sensor or button outcome and compares what was heard. Server answers are posted to the main
 * looper from another thread, so those tests wait through await; answers given before any request
 * are read at once.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.bambooclod.eaccount3.callback.AuthCallBack;
import com.bambooclod.eaccount3.callback.AuthCallByBindBack;
import com.bambooclod.eaccount3.callback.AuxAuthCallBack;
import com.bambooclod.eaccount3.callback.SingalAuthCallBack;
import com.bambooclod.epassbase.R;
import com.bambooclod.epassbase.sp.SPUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import stubs.EpServer;

@RunWith(RobolectricTestRunner.class)
public class FingerAuthHelperTest {
    private final FingerAuthHelper helper = FingerAuthHelper.getInstance();
    private Activity activity;
    private ShadowFingerprintManager sensor;
    private HttpServer server;

    /** Records what each callback hears, one string a call. */
    static class Heard extends ArrayList<String> implements AuthCallBack, AuthCallByBindBack, AuxAuthCallBack, SingalAuthCallBack {
        /**
         * The data recorded is what the server echoes back, the matched userid or session value,
         * so a test can tell which id was sent.
         */
        public void success(LbServiceResult result) { add("success:" + result.data); }
        public void error(String code, String msg) { add(code + ":" + msg); }
        public void signalAuthSuccess(boolean success) { add("signal:" + success); }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Through this shadow the tests set what the device reports and fire sensor outcomes.
        sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        // Port 0 takes any free port; the server accepts userid u1 and session value abc and
        // rejects everything else with code 1001.
        server = EpServer.start(0, Arrays.asList("u1"), Arrays.asList("abc"));
        store("bambooclound_ep_server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void store(String key, String value) {
        // commit writes synchronously, so the next helper call already reads the new value.
        activity.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** A JWT payload is base64url without padding; this id's payload holds a '-'. */
    private static final String DASHED_USER = "u2~~";

    private static String jwt(String userid) {
        // The header and signature are placeholders; only the base64url payload carries the id,
        // for example {"userid":"u1"} for jwt("u1").
        return "head." + Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"userid\":\"" + userid + "\"}").getBytes()) + ".sign";
    }

    /** Runs the main looper until the callback has heard something (the request runs on another thread). */
    private static List<String> await(List<String> heard) throws InterruptedException {
        // The loop runs at most 500 rounds of 10 ms, about five seconds. If nothing arrives, the
        // empty list is returned and the assertion reports the failure.
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            // Idling runs the Handler posts queued by the request thread, which is where the
            // callback is invoked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard;
    }

    private static List<String> heard(String... lines) {
        return Arrays.asList(lines);
    }

    @Test
    public void auxWithJwtAsksTheServerForTheJwtsUser() throws Exception {
        store("bambooclound_jwt", jwt("u1"));
        Heard known = new Heard();
        // The server echoes u1 back only if the helper decoded the stored JWT and sent that
        // userid.
        helper.authAuxWithJwt(activity, known);
        sensor.authenticationSucceeds();
        assertEquals(heard("success:u1"), await(known));

        store("bambooclound_jwt", jwt(DASHED_USER));
        Heard unknown = new Heard();
        helper.authAuxWithJwt(activity, unknown);
        sensor.authenticationSucceeds();
        // Decoding this payload needs base64url. The server rejects the id as unknown, which shows
        // the decoded value reached it.
        assertEquals(heard("1001:unknown user " + DASHED_USER), await(unknown));

        store("bambooclound_jwt", "");
        // Clearing the latest dialog lets the null check prove that no prompt was opened.
        ShadowAlertDialog.reset();
        Heard noJwt = new Heard();
        helper.authAuxWithJwt(activity, noJwt);
        // The missing JWT is reported at once, before any prompt or request, so there is no await.
        assertEquals("NoJwt", noJwt.get(0).split(":")[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void globalTypeAsksTheServerOnlyWhenOnline() throws Exception {
        store("bambooclound_jwt", jwt("u1"));
        Heard unset = new Heard();
        helper.authWithGlobalType(activity, unset);
        sensor.authenticationSucceeds();
        // With no global type stored, a sensor success alone gives signal:true.
        assertEquals(heard("signal:true"), await(unset));

        store("bambooclound_jwt", jwt(DASHED_USER));
        store("bambooclound_global_auth_type", "global_auth_type_online");
        Heard online = new Heard();
        helper.authWithGlobalType(activity, online);
        sensor.authenticationSucceeds();
        // Online mode asks the server. Its rejection of the dashed id comes back as an error on
        // the single-type callback.
        assertEquals(heard("1001:unknown user " + DASHED_USER), await(online));

        store("bambooclound_global_auth_type", "global_auth_type_offline");
        Heard offline = new Heard();
        helper.authWithGlobalType(activity, offline);
        sensor.authenticationSucceeds();
        // Offline mode answers synchronously after the sensor, so no await is needed.
        assertEquals(heard("signal:true"), offline);

        Heard cancelled = new Heard();
        helper.authWithGlobalType(activity, cancelled);
        // The cancel button gives signalAuthSuccess(false), not an error.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks are delivered through a Handler message, so the looper must run
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard("signal:false"), cancelled);
    }

    @Test
    public void sessionSendsTheValueAfterTheColon() throws Exception {
        // The stored value has a prefix and a colon; only "abc", the part after the colon, is sent
        // as the session.
        store("bambooclound_request_ep_session", "ep:abc");
        Heard known = new Heard();
        helper.authWithSession(activity, known);
        sensor.authenticationSucceeds();
        assertEquals(heard("success:abc"), await(known));

        store("bambooclound_request_ep_session", "ep:xyz");
        Heard unknown = new Heard();
        helper.authWithSession(activity, unknown);
        sensor.authenticationSucceeds();
        // The server does not know xyz and answers 1001, which is passed through unchanged.
        assertEquals(heard("1001:unknown session xyz"), await(unknown));

        store("bambooclound_request_ep_session", "");
        Heard empty = new Heard();
        helper.authWithSession(activity, empty);
        sensor.authenticationSucceeds();
        // An empty session is reported without a request, so the result is read without waiting.
        assertEquals("NoSession", empty.get(0).split(":")[0]);
    }

    @Test
    public void sessionForBindAnswersTheBindCallback() throws Exception {
        store("bambooclound_request_ep_session", "ep:abc");
        Heard bind = new Heard();
        // This is the same session path, answered through the bind callback interface.
        helper.authWithSessionForBind(activity, bind);
        sensor.authenticationSucceeds();
        assertEquals(heard("success:abc"), await(bind));
    }

    @Test
    public void stoppedServerGivesAnError() throws Exception {
        store("bambooclound_request_ep_session", "ep:abc");
        // With the server stopped the connection is refused, and the client turns that into the
        // NetError code.
        server.stop(0);
        Heard heard = new Heard();
        // No sensor event is fired here, yet a request is made, so startSessionAuth sends it
        // without waiting for a prompt.
        helper.startSessionAuth(activity, "ep:abc", heard);
        assertEquals("NetError", await(heard).get(0).split(":")[0]);
    }

    @Test
    public void deviceChecksReachOnlyTheCurrentCallback() {
        Heard earlier = new Heard();
        // No JWT is stored in this test, so earlier hears NoJwt at once, which is its first
        // answer.
        helper.authAuxWithJwt(activity, earlier);
        store("bambooclound_global_auth_type", "global_auth_type_offline");
        // The offline global check succeeds synchronously after the sensor fires below, which is
        // earlier's second answer.
        helper.authWithGlobalType(activity, earlier);
        sensor.authenticationSucceeds();

        sensor.setIsHardwareDetected(false);
        Heard noSupport = new Heard();
        helper.authWithSession(activity, noSupport);
        // With no hardware, the call is refused with the device-support string before any prompt.
        assertEquals(heard("NoSupport:" + activity.getString(R.string.current_device_no_support)), noSupport);

        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(false);
        Heard noFinger = new Heard();
        helper.authWithSessionForBind(activity, noFinger);
        // With no enrolled fingers, the call is refused with the no-fingerprint string.
        assertEquals(heard("NoFinger:" + activity.getString(R.string.current_no_fr)), noFinger);
        // earlier holds only its own two answers, so each device-check failure reached only the
        // callback passed with it.
        assertEquals(2, earlier.size());
    }

    @Test
    public void promptOutcomesEachEndThePromptOnce() {
        store("bambooclound_jwt", jwt("u1"));
        Heard heard = new Heard();
        helper.authAuxWithJwt(activity, heard);
        // The positive button is the use-password choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        helper.authAuxWithJwt(activity, heard);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        helper.authAuxWithJwt(activity, heard);
        // A failed match is reported as code -1 with the state-error string.
        sensor.authenticationFails();

        helper.authAuxWithJwt(activity, heard);
        // The shadow keeps the latest sensor callback in a static field, and the test calls it
        // directly to deliver errors.
        FingerprintManager.AuthenticationCallback pending = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        pending.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        // This second error arrives after end() and is dropped, which is why exactly four answers
        // are heard.
        pending.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");

        assertEquals(heard("UsePassword:" + activity.getString(R.string.user_password_hint),
                "-1:" + activity.getString(R.string.biometric_dialog_cancel_auth),
                "-1:" + activity.getString(R.string.biometric_dialog_state_error),
                FingerprintManager.FINGERPRINT_ERROR_LOCKOUT + ":Too many attempts"), heard);
        // The last prompt was closed by its lockout error.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void decodeJwtAndParseSessionValue() {
        assertEquals("u1", helper.decodeJwt(jwt("u1")).getUserid());
        // The session value is the text after the colon.
        assertEquals("abc", helper.parseSessionValue("ep:abc"));
    }
}
