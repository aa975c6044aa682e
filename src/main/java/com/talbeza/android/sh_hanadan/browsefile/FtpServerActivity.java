/*
 * Screen that starts and stops FtpServer from a toggle, showing the device address and a rolling
 * log. The server threads report through messageHandler, so every view update runs on the UI
 * thread. serverRunning follows those messages and decides whether Done and onStop must stop the
 * server. stopServer closes the latest client socket and the listening socket, then waits briefly
 * for both threads.
 */
package com.talbeza.android.sh_hanadan.browsefile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talbeza.android.sh_hanadan.R;

import java.io.IOException;

public class FtpServerActivity extends Activity implements View.OnClickListener {

    public static final int NO_VALUE = 0x0;
    public ToggleButton toggleButton = null;
    public EditText portEdit = null;
    public TextView addressView = null;
    public TextView notifyView = null;
    public ScrollView scrollView = null;
    public Button doneButton = null;
    /**
     * True only between NOTIFY_SERVER_STARTED and a stop or error message.
     */
    public boolean serverRunning = false;
    public FtpServer server = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, so
     * messages from server threads are handled on the UI thread.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case FtpServer.NOTIFY_SERVER_STARTED:
                    appendLog("Ftp server is successfully started");
                    addressView.setText(FtpServer.getLocalIpAddress());
                    // The port field is locked while running, so a new port takes effect only on
                    // the next start.
                    portEdit.setEnabled(false);
                    serverRunning = true;
                    break;
                case FtpServer.NOTIFY_SERVER_STOPPED:
                    addressView.setText("0.0.0.0");
                    appendLog("Ftp server is successfully terminated");
                    portEdit.setEnabled(true);
                    serverRunning = false;
                    break;
                case FtpServer.NOTIFY_CONNECTION_CLOSED:
                    appendLog((String) msg.obj);
                    break;
                case FtpServer.NOTIFY_ERROR_MESSAGE:
                    appendLog((String) msg.obj);
                    // setChecked does not fire onClick, so unchecking here starts no stop for a
                    // server that never came up.
                    toggleButton.setChecked(false);
                    portEdit.setEnabled(true);
                    serverRunning = false;
                    break;
            }
        }
    };

    public final void appendLog(String log) {
        int count = notifyView.getLineCount();
        // Past 100 lines the log is cleared before the new line is added, which keeps the view
        // short.
        if (count > 100) {
            notifyView.setText("");
        }
        notifyView.append(log + "\n");
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    public final void stopServer() {
        // set before the socket closes, so the accept loop ends without reporting STARTED after STOPPED
        server.stopRequested = true;
        // close the client connection and the listening socket
        try {
            FtpServer.sendMessage(FtpServer.NOTIFY_CONNECTION_CLOSED, -1, -1, "Disconnecting client conection");
            FtpConnection connection = server.currentConnection;
            if (connection != null) {
                connection.socket.close();
                // join(5) waits at most 5 ms; the reference is dropped only if the thread has
                // finished, otherwise it stays set.
                connection.join(5);
                if (!server.currentConnection.isAlive()) {
                    server.currentConnection = null;
                }
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing makes the blocked accept throw, so the loop sees stopRequested and ends.
            server.serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FtpServer.sendMessage(FtpServer.NOTIFY_SERVER_STOPPED, -1, -1, null);
        try {
            appendLog("Terminating Ftp server...");
            // The same 5 ms wait applies to the server thread; server stays non-null if it is
            // still alive.
            server.join(5);
        } catch (InterruptedException e) {
        }
        if (!server.isAlive()) {
            server = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == toggleButton) {
            if (toggleButton.isChecked()) {
                appendLog("Starting Ftp server...");
                try {
                    // FtpServer's constructor parses the port text, so a bad number is caught here
                    // before any thread starts.
                    server = new FtpServer(portEdit.getText().toString(), messageHandler);
                    server.start();
                } catch (NumberFormatException e) {
                    appendLog("Invalid port number");
                    toggleButton.setChecked(false);
                }
            } else {
                stopServer();
            }
        }
        if (v == doneButton) {
            // Done stops the server only if it reported started, then closes the screen in either
            // case.
            if (serverRunning) {
                serverRunning = false;
                stopServer();
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ftpserver_activity);
        toggleButton = (ToggleButton) this.findViewById(R.id.ftp_tgbtn);
        toggleButton.setOnClickListener(this);
        portEdit = (EditText) this.findViewById(R.id.ftp_portnum);
        // Clicks on portEdit also reach onClick, which ignores any view other than the toggle and
        // Done.
        portEdit.setOnClickListener(this);
        portEdit.setText("2200");
        addressView = (TextView) this.findViewById(R.id.ftp_address);
        notifyView = (TextView) this.findViewById(R.id.ftp_notify);
        scrollView = (ScrollView) this.findViewById(R.id.ftp_scroll_view);
        doneButton = (Button) this.findViewById(R.id.ftp_btn_done);
        doneButton.setOnClickListener(this);
        serverRunning = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops a running server, and the toggle is reset to match.
        if (serverRunning) {
            serverRunning = false;
            toggleButton.setChecked(false);
            stopServer();
        }
    }
}

/* vim: set expandtab ts=4 sw=4: */
