/*
 * Exercises professional sign-in. Each test boots the host and starts SignInServer on the port of
 * the password_auth_url resource, stopping it afterwards. The tests cover the right password
 * unlocking professional chapters, wrong and empty passwords being refused, cancelling back to the
 * question, the stored status expiring after PasscodeExpiration days, and the session sign-in page
 * returning RESULT_OK.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.obvetra.miniatlas.standin.SignInServer;
import com.weltabex.atividades.miniatlas.SplashActivity;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfessionalTest {
    /**
     * Started before each test and stopped after it, so no two tests share a server.
     */
    private SignInServer mServer;

    @Before
    public void boot() throws Exception {
        Host.boot();
        // The three empty strings only fill the format's placeholders, so the URL parses; only its
        // port is used.
        URL url = new URL(String.format(Host.app().getString(R.string.password_auth_url), "", "", ""));
        mServer = SignInServer.start(url.getPort());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Returns the sign-in dialog so callers can tell a following dialog apart from it by identity.
     */
    private static AlertDialog signIn(SplashActivity splash, String user, String password) {
        AlertDialog dialog = Host.dialog();
        assertEquals(splash.getString(R.string.ask_password), shadowOf(dialog).getTitle().toString());
        ((TextView) dialog.findViewById(R.id.username)).setText(user);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        Host.click(DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    @Test
    public void yesAndTheRightPasswordUnlockTheProfessionalChapters() {
        SplashActivity splash = Host.launch();
        Host.click(DialogInterface.BUTTON_POSITIVE);
        signIn(splash, "doctor", "atlas2026");

        MainHandsetActivity main = Host.next(splash);
        assertTrue(ModelData.getInstance().isProfessional());
        // Row 1 is the second book; the test expects its chapter list to include a professional
        // chapter.
        Host.clickRow((ListView) main.findViewById(R.id.list), 1);
        SingleFragmentActivity chapters = Host.next(main);
        ListView list = (ListView) chapters.findViewById(R.id.list_view);
        assertEquals("Dermatologic surgery", Host.rowText(list, 1));
        ImageView icon = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.image);
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so the
        // professional icon can be told apart from the ordinary one.
        assertEquals(R.drawable.chapter_prof, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aWrongOrEmptyPasswordIsRefusedAndAskedAgain() {
        SplashActivity splash = Host.launch();
        Host.click(DialogInterface.BUTTON_POSITIVE);
        // Each pass submits one bad password, expects a separate failure dialog and dismisses it;
        // the second pass uses an empty password.
        for (String password : new String[] { "wrong", "" }) {
            AlertDialog signInDialog = signIn(splash, "doctor", password);
            AlertDialog failed = Host.dialog();
            assertTrue(failed != signInDialog);
            assertEquals(splash.getString(R.string.auth_failed), shadowOf(failed).getMessage().toString());
            Host.click(DialogInterface.BUTTON_POSITIVE);
        }
        // After both failures the test waits for another dialog to show, then expects neither flag
        // to have been set.
        Host.dialog();
        assertFalse(ModelData.getInstance().hasAskedProfessional());
        assertFalse(ModelData.getInstance().isProfessional());
    }

    @Test
    public void cancellingTheSignInAsksTheQuestionAgain() {
        SplashActivity splash = Host.launch();
        Host.click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog signInDialog = Host.dialog();
        Host.click(DialogInterface.BUTTON_NEGATIVE);
        AlertDialog question = Host.dialog();
        assertTrue(question != signInDialog);
        assertEquals(splash.getString(R.string.professional_question), shadowOf(question).getTitle().toString());
    }

    @Test
    public void theStoredStatusExpiresAfterPasscodeExpirationDays() {
        // Example: if PasscodeExpiration is 30, an answer from 29 days ago is still professional
        // and one from 30 days ago is not.
        int days = Host.app().getResources().getInteger(R.integer.PasscodeExpiration);
        assertTrue(professionalAfterRestart(days - 1));
        assertFalse(professionalAfterRestart(days));
        // -1 stores an empty ask time, which the test expects to count as not professional.
        assertFalse(professionalAfterRestart(-1));
    }

    /** Stores a professional answer given that many days ago (-1: no ask time) and restarts. */
    private static boolean professionalAfterRestart(int daysAgo) {
        // GMT and the US locale fix the stored text regardless of the device's zone and language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The multiplier is a long, so the product is computed in long: 25 × 86400000 =
        // 2,160,000,000, which exceeds the int maximum of 2,147,483,647.
        String askTime = daysAgo < 0 ? "" : format.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        // commit writes synchronously, so initInstance on the next line reads the new values.
        Host.app().getSharedPreferences("ModelDataPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_PROFESSIONAL", true).putBoolean("HAS_ASKED_PROFESSIONAL", true)
                .putString("LAST_PROFESSIONAL_ASK", askTime).commit();
        ModelData.initInstance(Host.app(), true);
        // True only if both the professional flag and the asked flag survive the restart.
        return ModelData.getInstance().isProfessional() && ModelData.getInstance().hasAskedProfessional();
    }

    @Test
    public void theSessionSignInPageReturnsOkWhichMakesTheUserProfessional() {
        Intent intent = new Intent(Host.app(), UCBLoginActivity.class).putExtra("session_key", "k42");
        UCBLoginActivity login = Robolectric.buildActivity(UCBLoginActivity.class, intent).setup().get();
        WebView webView = (WebView) login.findViewById(R.id.webView);
        // The session_key extra is expected to end up at the end of the loaded URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("session_key=k42"));
        // The WebViewClient is called directly to simulate page loads: a finished page elsewhere
        // keeps the activity open, and the one whose path ends in login_success finishes it with
        // RESULT_OK.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://login.example/account");
        assertFalse(login.isFinishing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://login.example/login_success");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        SplashActivity splash = Host.launch();
        // Waiting for the question dialog puts the splash into the state where it is asking.
        Host.dialog();
        splash.startActivityForResult(intent, 1);
        // receiveResult matches the intent recorded by startActivityForResult and delivers
        // RESULT_OK with request code 1 to the splash.
        shadowOf(splash).receiveResult(intent, Activity.RESULT_OK, null);
        Host.next(splash);
        assertTrue(ModelData.getInstance().isProfessional());
    }
}
