/*
 * Runs one FTP control session. run reads command lines, splits each into an upper-cased verb and
 * the rest as argument, and passes them to serve, which answers through reply. Every name goes
 * through resolve, which keeps paths under the canonical root, and dir holds the current folder.
 * Transfers need a PASV or EPSV first: that opens dataServer, and the next LIST, NLST, RETR or
 * STOR uses it up through openData.
 */
package com.talbeza.android.sh_hanadan.browsefile;

import com.google.api.client.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Serves one FTP client on its accepted socket, rooted at the given folder: any user and password
 * are accepted, names never reach above the root, and data goes through passive connections
 * (PASV/EPSV) only. Commands it does not know are answered 502. The socket is closed when the client
 * quits or goes away, and NOTIFY_CONNECTION_CLOSED is sent.
 */
public class FtpConnection extends Thread {

    public Socket socket = null;
    public File root = null;
    /**
     * Current folder as a canonical path; it starts at root in run and changes only through CWD
     * and CDUP.
     */
    public File dir = null;
    /**
     * Passive listener from the last PASV/EPSV; null when none is pending, and openData clears it
     * after one accept.
     */
    public ServerSocket dataServer = null;
    /**
     * Created in run, so reply cannot be used before run has started.
     */
    public Writer out = null;

    public FtpConnection(Socket aSocket, String aPath) {
        socket = aSocket;
        // Made canonical only in run, so that resolve's prefix check compares canonical paths with
        // canonical paths.
        root = new File(aPath);
    }

    public void reply(String line) throws IOException {
        // Every reply ends with CRLF and is flushed at once, so the client gets it before its next
        // read.
        out.write(line + "\r\n");
        out.flush();
    }

    /**
     * The file a client's name points at (absolute names start at the root), or null when it lies
     * above the root.
     */
    public File resolve(String name) throws IOException {
        // getCanonicalFile removes "." and ".." and follows symbolic links before the check; e.g.
        // with root /sdcard, "../etc" from /sdcard gives /etc and is rejected.
        File file = (name.startsWith("/") ? new File(root, name) : new File(dir, name)).getCanonicalFile();
        String path = file.getPath();
        // The added "/" keeps a sibling such as /sdcard2 from passing as inside /sdcard.
        if (path.equals(root.getPath()) || path.startsWith(root.getPath() + "/")) {
            return file;
        }
        return null;
    }

    /**
     * Opens the data connection on the passive socket of the last PASV/EPSV, or answers 425 and
     * returns null when none came first.
     */
    public Socket openData() throws IOException {
        if (dataServer == null) {
            reply("425 Use PASV first");
            return null;
        }
        reply("150 Opening data connection");
        try {
            // Blocks until the client connects; finally closes the listener even when accept
            // fails, so each PASV serves a single transfer.
            return dataServer.accept();
        } finally {
            dataServer.close();
            dataServer = null;
        }
    }

    public static String listLine(File file) {
        // Locale.US keeps month names in English; the pattern always shows the time and never the
        // year.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
        return (file.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--") + " 1 owner group " + file.length() + " "
                + format.format(new Date(file.lastModified())) + " " + file.getName();
    }

    @Override
    public void run() {
        try {
            // The canonical root is set here, on the connection thread, before any command is
            // read.
            root = root.getCanonicalFile();
            dir = root;
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            reply("220 FTP server ready");
            String line;
            // readLine accepts LF or CRLF endings; null means the client closed the socket, which
            // ends the session.
            while ((line = in.readLine()) != null) {
                int space = line.indexOf(' ');
                // Example: "retr My Book.epub" gives command "RETR" and arg "My Book.epub", so
                // spaces in names are kept; Locale.US makes upper-casing independent of the device
                // language.
                String command = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.US);
                String arg = space < 0 ? "" : line.substring(space + 1);
                // QUIT is handled here, not in serve, because it has to leave the loop.
                if (command.equals("QUIT")) {
                    reply("221 Goodbye");
                    break;
                }
                serve(command, arg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, normal or by exception, so both a pending passive listener and
            // the control socket get closed.
            try {
                if (dataServer != null) {
                    dataServer.close();
                }
                socket.close();
            } catch (IOException e) {
            }
            FtpServer.sendMessage(FtpServer.NOTIFY_CONNECTION_CLOSED, -1, -1, "Client connection closed");
        }
    }

    public void serve(String command, String arg) throws IOException {
        File file;
        Socket data;
        switch (command) {
            case "USER":
                reply("331 Password required");
                break;
            case "PASS":
                reply("230 Logged in");
                break;
            case "SYST":
                reply("215 UNIX Type: L8");
                break;
            case "FEAT":
                // One write carries the whole multi-line reply; reply adds only the final CRLF.
                reply("211-Features:\r\n UTF8\r\n EPSV\r\n211 End");
                break;
            case "OPTS":
                reply("200 OK");
                break;
            case "NOOP":
                reply("200 OK");
                break;
            // TYPE is acknowledged but changes nothing: transfers always copy bytes unchanged.
            case "TYPE":
                reply("200 Type set");
                break;
            case "PWD":
                // Strips the root prefix, e.g. root /sdcard and dir /sdcard/books give "/books";
                // when dir equals root the result is "/".
                String path = dir.getPath().substring(root.getPath().length());
                reply("257 \"" + (path.length() == 0 ? "/" : path) + "\"");
                break;
            case "CDUP":
            case "CWD":
                // CDUP is CWD "..", and resolve stops it from climbing above root, so at the root
                // it answers 550.
                file = resolve(command.equals("CDUP") ? ".." : arg);
                if (file != null && file.isDirectory()) {
                    dir = file;
                    reply("250 Directory changed");
                } else {
                    reply("550 No such directory");
                }
                break;
            case "PASV":
            case "EPSV":
                // "EPSV ALL" is only acknowledged; no listener is opened.
                if (arg.equalsIgnoreCase("ALL")) {
                    reply("200 EPSV ALL ok");
                    break;
                }
                // A new PASV discards any listener that has not been used yet.
                if (dataServer != null) {
                    dataServer.close();
                }
                dataServer = new ServerSocket();
                // Port 0 lets the system pick a free port, and the backlog of 1 fits the single
                // data connection expected. The listener binds to the control socket's local
                // address, so the client reaches it on the same interface.
                dataServer.bind(new InetSocketAddress(socket.getLocalAddress(), 0), 1);
                int port = dataServer.getLocalPort();
                if (command.equals("EPSV")) {
                    reply("229 Entering Extended Passive Mode (|||" + port + "|)");
                } else {
                    reply("227 Entering Passive Mode (" + socket.getLocalAddress().getHostAddress().replace('.', ',')
                            + "," + (port >> 8) + "," + (port & 0xff) + ")");
                }
                break;
            case "LIST":
            case "NLST":
                // options such as "-la" name no file
                file = resolve(arg.startsWith("-") || arg.length() == 0 ? "." : arg);
                // A directory lists its children and an existing file lists itself. Anything else,
                // including a folder that listFiles cannot read, gives null and a 550 answer.
                File[] files = file == null ? null : file.isDirectory() ? file.listFiles() : file.exists() ? new File[] {file} : null;
                if (files == null) {
                    reply("550 No such file or directory");
                    break;
                }
                data = openData();
                if (data == null) {
                    break;
                }
                Writer list = new OutputStreamWriter(data.getOutputStream(), "UTF-8");
                for (File each : files) {
                    // LIST sends ls-style lines from listLine; NLST sends bare names.
                    list.write((command.equals("LIST") ? listLine(each) : each.getName()) + "\r\n");
                }
                // Closing the writer also closes the data socket, which tells the client the
                // listing is complete.
                list.close();
                reply("226 Transfer complete");
                break;
            case "RETR":
                file = resolve(arg);
                if (file == null || !file.isFile()) {
                    reply("550 No such file");
                    break;
                }
                data = openData();
                if (data == null) {
                    break;
                }
                // try-with-resources closes the file and the data stream, so the client sees end
                // of data when the copy finishes.
                try (InputStream input = new FileInputStream(file); OutputStream output = data.getOutputStream()) {
                    IOUtils.copy(input, output);
                }
                reply("226 Transfer complete");
                break;
            case "STOR":
                file = resolve(arg);
                // An existing file is replaced, because FileOutputStream truncates it; only
                // directories and names above root are refused.
                if (file == null || file.isDirectory()) {
                    reply("550 Cannot store here");
                    break;
                }
                data = openData();
                if (data == null) {
                    break;
                }
                try (InputStream input = data.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                    IOUtils.copy(input, output);
                }
                reply("226 Transfer complete");
                break;
            case "DELE":
                file = resolve(arg);
                // Only regular files are deleted, so folders cannot be removed with DELE.
                if (file != null && file.isFile() && file.delete()) {
                    reply("250 Deleted");
                } else {
                    reply("550 Cannot delete");
                }
                break;
            case "MKD":
                file = resolve(arg);
                // mkdir creates a single level, so a missing parent makes it fail with 550. The
                // reply echoes arg as sent, not the resolved path.
                if (file != null && file.mkdir()) {
                    reply("257 \"" + arg + "\" created");
                } else {
                    reply("550 Cannot create directory");
                }
                break;
            default:
                reply("502 Command not implemented");
                break;
        }
    }
}

/* vim: set expandtab ts=4 sw=4: */
