/*
 * Drives the code-entry screen under Robolectric. A fresh start shows the entry field. Redeeming a
 * code that is not stored starts a download of the code list, and its failure ends in an error
 * dialog with a Details dialog. An unreadable list is never stored. An expired code shows a
 * dialog, or the expiry screen when it is remembered from an earlier start. Network cases run a
 * local HTTP server on the loopback port of the app's list URL and stop it in finally, so the port
 * is free for the next test.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.ui.activity.AzubiLauncherActivity;
import de.fensavia.daisyapp.util.ActivationCodeRequestException;
import de.fensavia.daisyapp.util.ActivationCodeRequestException.ErrorCode;
import de.fensavia.daisyapp.util.ActivationCodesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInLicenceServer;

public class AzubiLauncherActivityTest extends AppTestCase {

    /** The port of the settings' licence server URL. */
    private static final int LICENCE_SERVER_PORT = 8765;

    /**
     * The app's start: the README's start command runs this test, which writes the screen to
     * target/launcher-screen.png.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsTheCodeEntry() throws Exception {
        // visible() attaches the window, so the decor view is laid out and has a size to draw
        // into.
        AzubiLauncherActivity activity = Robolectric.buildActivity(AzubiLauncherActivity.class).setup().visible().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.code_edit_text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.redeem_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.expiration_container).getVisibility());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws real pixels only because of the NATIVE graphics mode on this test.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target directory must already exist,
        // or FileOutputStream throws.
        File picture = new File("target/launcher-screen.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(picture.length() > 0);
    }

    @Test
    public void unknownCodesEndInTheErrorDialogAfterOneRefresh() throws Exception {
        // Without a server: the refresh cannot connect.
        AzubiLauncherActivity activity = Robolectric.buildActivity(AzubiLauncherActivity.class).setup().get();
        // The empty field holds no stored code, so the click starts a download, which fails to
        // connect with nothing listening on the port.
        activity.findViewById(R.id.redeem_button).performClick();
        assertEquals(ErrorCode.NO_CONNECTION.getErrorMessage(), detailsOfErrorDialog());

        // With the stand-in server, which refuses every request.
        HttpServer server = StandInLicenceServer.start(LICENCE_SERVER_PORT);
        try {
            // Clears the previous dialog, so the wait below ends only on the new one.
            ShadowAlertDialog.reset();
            ((EditText) activity.findViewById(R.id.code_edit_text)).setText("AZUBI-2026");
            activity.findViewById(R.id.redeem_button).performClick();
            // The server answers with a code other than 200, so the download is reported as
            // refused.
            assertEquals(ErrorCode.REQUEST_REFUSED.getErrorMessage(), detailsOfErrorDialog());
        } finally {
            server.stop(0);
        }
        // No download succeeded, so nothing was stored for the code.
        assertNull(ActivationCodesManager.getExpirationDateForCode("AZUBI-2026"));
    }

    private String detailsOfErrorDialog() throws InterruptedException {
        // The download finishes on another thread; idleUntil checks up to 200 times, 25 ms apart,
        // so it waits about 5 seconds.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fehler", shadowOf(dialog).getTitle().toString());
        // The neutral button opens the Details dialog, which holds the error message.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Details", shadowOf(details).getTitle().toString());
        return shadowOf(details).getMessage().toString();
    }

    @Test
    public void anUnreadableCodeListIsNotStored() throws Exception {
        // The same loopback port as above, so the app's list URL reaches this server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), LICENCE_SERVER_PORT), 0);
        server.createContext("/", exchange -> {
            // A 200 answer that is not JSON: it passes the status check and fails in parsing.
            byte[] body = "<html>Wartung</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Called directly, so the blocking download runs on the test thread.
            ActivationCodesManager.updateActivationCodes();
            throw new AssertionError("an unreadable list was accepted");
        } catch (ActivationCodeRequestException e) {
            assertEquals(ErrorCode.INVALID_RESPONSE, e.errorDetails);
        } finally {
            server.stop(0);
        }
        // The unreadable body was never written, so no code is found.
        assertNull(ActivationCodesManager.getExpirationDateForCode("Wartung"));
    }

    @Test
    public void anExpiredCodeShowsTheExpiryScreenOrDialog() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same preference file and key names as ActivationCodesManager; commit writes at
        // once, before the activity starts.
        context.getSharedPreferences("ActivationCodes", Context.MODE_PRIVATE).edit()
                .putString("Codes", "{\"AZUBI-2017\": \"2018-07-01\"}").commit();

        // Typed in: the code is known, but its date has passed.
        AzubiLauncherActivity launcher = Robolectric.buildActivity(AzubiLauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.code_edit_text)).setText("AZUBI-2017");
        // The code is found locally and needs no download, so the dialog is there right after the
        // click with no waiting.
        launcher.findViewById(R.id.redeem_button).performClick();
        assertEquals("Code abgelaufen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Stored from an earlier start: the expiry screen with its store button.
        context.getSharedPreferences("SettingsAzubiCheck", Context.MODE_PRIVATE).edit()
                .putString("AzubiActivationCodeVerified", "AZUBI-2017").commit();
        // A new start reads the remembered code and shows the expiry screen instead of the entry
        // field.
        AzubiLauncherActivity activity = Robolectric.buildActivity(AzubiLauncherActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expiration_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.enter_code_container).getVisibility());

        activity.findViewById(R.id.play_store_button).performClick();
        // Robolectric records the started intent instead of opening another app.
        Intent store = TestSupport.nextStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page for the app's package.
        assertEquals("market://details?id=de.fensavia.daisyapp", store.getDataString());
    }
}
