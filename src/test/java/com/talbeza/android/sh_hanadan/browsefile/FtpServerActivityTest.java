/*
 * Drives FtpServerActivity with real sockets on the loopback address. The port field's text picks
 * the port, and the toggle starts the server on a background path, so tests poll serverRunning and
 * the notify text. The done button and a second toggle click both stop it. One test fetches and
 * uploads a file of the storage folder through the JDK's ftp URL handler. Another holds a raw
 * client open to see the server hang up on it. The last two check that a port that is busy or not
 * a number leaves the toggle off and the port field editable.
 */
package com.talbeza.android.sh_hanadan.browsefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

/** The FTP screen: its toggle starts the server on the port in its port field (which serves the storage folder), its done button stops it. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerActivityTest {

    /**
     * True only if a TCP connection to the loopback port opens; any IOException counts as nothing
     * listening, and the socket is closed at once.
     */
    static boolean connects(int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void toggleStartsTheServerOnThePortAndDoneStopsIt() throws Exception {
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        FtpServerActivity activity = Robolectric.buildActivity(FtpServerActivity.class).setup().get();
        // The port comes from the field's default text, so the tests follow whatever the screen
        // offers.
        int port = Integer.parseInt(activity.portEdit.getText().toString());

        // The start is asynchronous, so serverRunning is polled rather than read right away.
        activity.toggleButton.performClick();
        assertTrue(ScreenWait.until(() -> activity.serverRunning, 10000));
        // The port cannot be edited while the server holds it.
        assertFalse(activity.portEdit.isEnabled());
        assertEquals(FtpServer.getLocalIpAddress(), activity.addressView.getText().toString());
        // a client on this machine fetches a file of the storage folder and uploads one into it
        File folder = Environment.getExternalStorageDirectory();
        // The storage folder may not exist yet in the test environment.
        folder.mkdirs();
        Files.write(new File(folder, "book.txt").toPath(), "book".getBytes());
        // ";type=i" asks the ftp URL handler for a binary transfer; the user and password in the
        // URL are only what the client sends.
        try (InputStream in = new URL("ftp://u:p@127.0.0.1:" + port + "/book.txt;type=i").openStream()) {
            assertEquals("book", new String(in.readAllBytes()));
        }
        // The upload is sent through the connection's output stream and finishes when the stream
        // closes.
        try (OutputStream out = new URL("ftp://u:p@127.0.0.1:" + port + "/upload.txt;type=i").openConnection().getOutputStream()) {
            out.write("upload".getBytes());
        }
        // 6 is the byte length of "upload"; the server may still be writing when the stream
        // closes, hence the wait.
        assertTrue(ScreenWait.until(() -> new File(folder, "upload.txt").length() == 6, 10000));
        assertTrue(ScreenWait.until(() -> activity.notifyView.getText().toString().contains("Client connection closed"), 10000));
        FtpServer server = activity.server;
        // The server keeps a reference to its current client connection, which the test waits for
        // before stopping it.
        assertTrue(ScreenWait.until(() -> server.currentConnection != null, 10000));

        activity.doneButton.performClick();
        assertTrue(ScreenWait.until(() -> !activity.serverRunning && activity.portEdit.isEnabled(), 10000));
        assertTrue(activity.notifyView.getText().toString().contains("Ftp server is successfully terminated"));
        // Once stopped, nothing accepts on the port any more.
        assertFalse(connects(port));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stoppingTheServerClosesTheConnectedClient() throws Exception {
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        FtpServerActivity activity = Robolectric.buildActivity(FtpServerActivity.class).setup().get();
        activity.toggleButton.performClick();
        assertTrue(ScreenWait.until(() -> activity.serverRunning, 10000));
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(activity.portEdit.getText().toString()))) {
            // The timeout keeps a readLine from blocking forever if the server never answers or
            // never hangs up.
            client.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // 220 is the FTP greeting a client gets on connecting.
            assertTrue(in.readLine().startsWith("220"));
            FtpServer server = activity.server;
            assertTrue(ScreenWait.until(() -> server.currentConnection != null, 10000));
            // A second toggle click stops the server while this client is still connected.
            activity.toggleButton.performClick();
            // the server hangs up on the client instead of waiting for its next command
            assertNull(in.readLine());
        }
    }

    @Test
    public void aPortInUseReportsTheFailureAndLeavesTheToggleOff() throws Exception {
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        FtpServerActivity activity = Robolectric.buildActivity(FtpServerActivity.class).setup().get();
        // Another socket takes the same port on all addresses first, so the server's bind fails.
        try (ServerSocket other = new ServerSocket()) {
            other.bind(new InetSocketAddress(Integer.parseInt(activity.portEdit.getText().toString())));
            activity.toggleButton.performClick();
            assertTrue(ScreenWait.until(() -> activity.notifyView.getText().toString().contains("Failed to start FTP Service"), 10000));
        }
        // These are read after the blocking socket is closed, and the toggle must have been turned
        // back off.
        assertFalse(activity.toggleButton.isChecked());
        assertTrue(activity.portEdit.isEnabled());
        assertFalse(activity.serverRunning);
    }

    @Test
    public void aPortThatIsNoNumberIsReportedAndLeavesTheToggleOff() throws Exception {
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        FtpServerActivity activity = Robolectric.buildActivity(FtpServerActivity.class).setup().get();
        // The letters O make the text unparsable as an integer.
        activity.portEdit.setText("22OO");
        activity.toggleButton.performClick();
        // Read without waiting, so the bad port must be reported during the click itself.
        assertTrue(activity.notifyView.getText().toString().contains("Invalid port number"));
        assertFalse(activity.toggleButton.isChecked());
        assertFalse(activity.serverRunning);
    }
}
