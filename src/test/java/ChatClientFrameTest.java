/*
 * JUnit 4 tests drive ChatClientFrame against a loopback ServerSocket that plays the server. Setup
 * listens on a free port, starts the frame with that host and port, and accepts its connection,
 * keeping the accepted socket and a UTF-8 reader of what the client sends. Each test types into
 * the frame's private userId and inputMsg fields on the event thread, calls parseInputMessage, and
 * then checks the lines received or the frame's log. Teardown sends :close, disposes the frame and
 * closes the listener. Ten-second timeouts on accept and reads keep a stuck client from hanging
 * the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChatClientFrameTest {
    //#region MEMBERS
    private ServerSocket server;
    private ChatClientFrame frame;
    private Socket peer;
    private BufferedReader fromClient;
    //#endregion
    //#region SETUP
    @Before
    public void connect() throws Exception {
        server = listen();
        frame = new ChatClientFrame(new String[] {"127.0.0.1", ""+server.getLocalPort()});
        accept(server);
    }

    @After
    public void closeAll() throws Exception {
        // :close runs before dispose so the client's connection ends.
        enter("", ":close");
        frame.dispose();
        server.close();
    }
    //#endregion
    //#region TESTS
    @Test
    public void sendsMessageUnderId() throws Exception {
        enter("alice", "grüße");
        assertEquals("alice: grüße", fromClient.readLine());
    }

    @Test
    public void sendsBareMessageWithoutId() throws Exception {
        enter("", "hello");
        assertEquals("hello", fromClient.readLine());
    }

    @Test
    public void doesNotSendPrompt() throws Exception {
        // The placeholder text is not sent, so the first line that arrives must be the next
        // message.
        enter("alice", "<type message here>");
        enter("alice", "next");
        assertEquals("alice: next", fromClient.readLine());
    }

    @Test
    public void whoSendsWwhhoo() throws Exception {
        // :who goes out as the bare line "wwhhoo", with no id prefix.
        enter("alice", ":who");
        assertEquals("wwhhoo", fromClient.readLine());
    }

    @Test
    public void showsServerLineEscaped() throws Exception {
        OutputStream out = peer.getOutputStream();
        out.write("<b>Tom & Jerry</b> grüßen\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        Document log = ((JEditorPane) field("logArea")).getDocument();
        // Logging happens on the client's thread, so this polls up to 100 times at 100 ms, about
        // 10 s. The check for the literal tags passes only if they were escaped rather than
        // rendered as markup.
        for (int i = 0; i<100 && !log.getText(0, log.getLength()).contains("grüßen"); i++) Thread.sleep(100);
        assertTrue(log.getText(0, log.getLength()).contains("<b>Tom & Jerry</b> grüßen"));
    }

    @Test
    public void closeEndsConnectionWithoutReconnect() throws Exception {
        enter("", ":close");
        // A null line means the client closed its end. No new connection may then arrive within
        // the 6 s accept timeout.
        assertNull(fromClient.readLine());
        server.setSoTimeout(6000);
        try {
            server.accept();
            fail("reconnected after :close");
        } catch (SocketTimeoutException e) {/*expected*/}
    }

    @Test
    public void openConnectsToOtherServer() throws Exception {
        try (ServerSocket other = listen()) {
            enter("", ":open 127.0.0.1 "+other.getLocalPort());
            // :open first drops the current connection, then connects to the second listener.
            assertNull(fromClient.readLine());
            accept(other);
            enter("", "there");
            assertEquals("there", fromClient.readLine());
        }
    }

    @Test
    public void reconnectsAfterServerDrops() throws Exception {
        // Closing the peer acts as the server dropping. The frame must then connect to the same
        // listener again within the accept timeout.
        peer.close();
        accept(server);
        enter("", "back");
        assertEquals("back", fromClient.readLine());
    }
    //#endregion
    //#region HELPERS
    private static ServerSocket listen() throws Exception {
        // Port 0 takes a free port, the backlog is 5, and binding to loopback keeps the port
        // local.
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        s.setSoTimeout(10000);
        return s;
    }

    private void accept(ServerSocket s) throws Exception {
        peer = s.accept();
        peer.setSoTimeout(10000);
        fromClient = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
        // Waits up to about 10 s for the title to report this port, so that text entered
        // afterwards goes out on the new connection.
        for (int i = 0; i<100 && !frame.getTitle().endsWith("Connected to 127.0.0.1:"+s.getLocalPort()); i++) Thread.sleep(100);
    }

    private void enter(String id, String text) throws Exception {
        // invokeAndWait runs the Swing calls on the event thread and blocks until
        // parseInputMessage returns.
        EventQueue.invokeAndWait(() -> {
            ((JTextComponent) field("userId")).setText(id);
            ((JTextComponent) field("inputMsg")).setText(text);
            frame.parseInputMessage();
        });
    }

    private Object field(String name) {
        try {
            java.lang.reflect.Field f = ChatClientFrame.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(frame);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }
    //#endregion
}
