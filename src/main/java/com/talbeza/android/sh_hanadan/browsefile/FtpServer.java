/*
 * Listens on a TCP port for FTP clients and starts one FtpConnection per accepted socket, rooted
 * at external storage. Status reaches the UI through the static handler via sendMessage, which
 * FtpConnection calls as well. Because handler and port are static, a newly constructed server
 * replaces them for every user of the class. FtpServerActivity stops the accept loop by setting
 * stopRequested and closing serverSocket.
 */
package com.talbeza.android.sh_hanadan.browsefile;

import android.os.Environment;
import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class FtpServer extends Thread {
    /**
     * Static so that FtpConnection can post without holding a server reference; messages are
     * dropped while it is null.
     */
    public static Handler handler = null;

    public boolean stopRequested = false;
    public ServerSocket serverSocket = null;
    /**
     * Holds only the most recently accepted connection; earlier ones keep running with no
     * reference kept here.
     */
    public FtpConnection currentConnection = null;

    public static int port = 0;

    public static final int NOTIFY_SERVER_STARTED = 1;
    public static final int NOTIFY_SERVER_STOPPED = 2;
    public static final int NOTIFY_CONNECTION_CLOSED = 3;
    public static final int NOTIFY_ERROR_MESSAGE = 4;

    public FtpServer(String aPort, Handler aHandler) {
        // Throws NumberFormatException for non-numeric text, which FtpServerActivity catches.
        port = Integer.parseInt(aPort);
        handler = aHandler;
    }

    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback address in interface order, which may be IPv4 or
            // IPv6, or null when there is none or enumeration fails.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    public static void sendMessage(int what, int arg1, int arg2, Object message) {
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2, message).sendToTarget();
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket();
            // Address reuse lets the port be bound again soon after a previous server closed it.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));

            // A null address is treated as no network, so the thread ends with an error message
            // before accepting anything.
            String local = getLocalIpAddress();
            if (local == null) {
                sendMessage(NOTIFY_ERROR_MESSAGE, -1, -1, "Failed to start FTP Service!\nPlease, check your network connection");
                stopRequested = true;
                return;
            }
        } catch (IOException exception) {
            sendMessage(NOTIFY_ERROR_MESSAGE, -1, -1, "Failed to start FTP Service!\nPlease, check your network connection");
            stopRequested = true;
            return;
        }

        while (!stopRequested) {
            if (serverSocket != null) {
                try {
                    // Sent before each accept, so the activity logs "started" again every time a
                    // client has connected.
                    sendMessage(NOTIFY_SERVER_STARTED, -1, -1, null);
                    // Closing serverSocket from another thread makes accept throw; the loop then
                    // checks stopRequested again.
                    Socket socket = serverSocket.accept();
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    currentConnection = new FtpConnection(socket, path);
                    currentConnection.start();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
    }
}

/* vim: set expandtab ts=4 sw=4: */
