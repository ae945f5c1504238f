/*
 * Runs a TCP chat connection on its own thread and reports to a Context, which receives HTML
 * fragments as messages and plain text as status. run connects, then reads UTF-8 lines until the
 * stream ends or fails, and passes each line, escaped and followed by a break, to logMessage. send
 * writes newline-terminated UTF-8 lines on the same socket from the caller's thread, and close
 * shuts that socket. The socket is created once and closed when run exits, so each instance serves
 * one connection.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ChatClient extends Thread {
    //#region INTERFACES
    public interface Context {
        void logMessage(String message);
        void logStatus(String status);
    }
    //#endregion
    //#region MEMBERS
    private final String host;
    private final int port;
    private final Context context;
    private final Socket socket = new Socket();
    //#endregion
    //#region CONSTRUCTOR
    public ChatClient(String host, int port, Context context) {
        this.host = host;
        this.port = port;
        this.context = context;
    }
    //#endregion
    //#region THREAD
    @Override
    public void run() {
        // This default is shown when readLine returns null. An IOException replaces it, including
        // the SocketException that a close() from another thread causes in the blocked read.
        String reason = "Connection closed by server";
        context.logStatus("Connecting to "+host+":"+port+"...");
        // The socket is closed here on every exit path.
        try (socket) {
            socket.connect(new InetSocketAddress(host, port));
            context.logStatus("Connected to "+host+":"+port);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine())!=null) {
                context.logMessage(toHtml(line)+"<br/>");
            }
        } catch (IOException e) {
            reason = e.toString();
        }
        // The end reason is shown in both the log and the status.
        context.logMessage("<code>"+toHtml(reason)+"</code><br/>");
        context.logStatus(reason);
    }
    //#endregion
    //#region ADDITIONAL METHODS
    public void send(String message) {
        try {
            // If this runs before connect or after close, it throws an IOException, which is
            // logged as the other errors are.
            OutputStream out = socket.getOutputStream();
            out.write((message+"\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            context.logMessage("<code>"+toHtml(e.toString())+"</code><br/>");
        }
    }

    public void send(String message, String id) {
        // For example, message "hi" with id "alice" is sent as "alice: hi".
        send(id+": "+message);
    }

    public void close() {
        try { socket.close(); } catch (IOException e) {/*ignore*/}
    }

    private static String toHtml(String text) {
        // The & is replaced first so the entities added afterwards are not escaped again. In the
        // other order, "<" would end up as "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    //#endregion
}
