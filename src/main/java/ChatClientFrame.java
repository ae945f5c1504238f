/*
 * A Swing chat window that sends typed lines through a ChatClient connection and shows what the
 * connection reports in an HTML log. Enter in either text field, or a click on Send, calls
 * parseInputMessage. That method either runs a colon command (:who, :close, :open, :exit) or sends
 * the text. The connection calls back through logMessage and logStatus. A one-second Timer calls
 * actionPerformed, which polls connection.isAlive() and, after a short countdown, starts a new
 * ChatClient. It does this up to three times. The Timer callbacks and the input handlers share
 * host, port, connection and the two reconnect counters.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

public class ChatClientFrame extends JFrame implements ActionListener,KeyListener,ChatClient.Context {
    //#region PROPERTIES
    private static final long serialVersionUID = 7406765627069159382L;
    //#endregion
    //#region MEMBERS
    private static final String defaultInputMsg = "<type message here>";
    /**
     * Default target; the command-line arguments and the :open command overwrite host and port.
     */
    private String host = "127.0.0.1";
    private int port = 2000;
    private ChatClient connection;
    /**
     * A value of -1 means no reconnect countdown is running; a positive value is the number of
     * timer ticks left before the next retry.
     */
    private int reconnectTimeout = -1;
    /**
     * Counts retries since the last :open; :close and :open set it to Integer.MAX_VALUE so that
     * actionPerformed stops reconnecting without printing anything.
     */
    private int reconnectRetryCount = 0;
    private JButton sendButton;
    private JTextField inputMsg;
    private JLabel idLabel;
    private JTextField userId;
    private JEditorPane logArea;
    //#endregion
    //#region CONSTRUCTOR
    public ChatClientFrame(String[] args) {
        super("IP1-4.1.1: Yet Another Simple Chat Client");
        //construct GUI
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Font textFont = new Font("SansSerif", Font.PLAIN, 14);
        // The placeholder starts out selected, so the first keystroke replaces it;
        // parseInputMessage never sends this exact text.
        inputMsg = new JTextField(defaultInputMsg, 30);
        inputMsg.addKeyListener(this);
        inputMsg.setFont(textFont);
        inputMsg.selectAll();
        sendButton = new JButton();
        sendButton.setText("Send");
        sendButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                sendButton_Clicked(evt);
            }
        });
        idLabel = new JLabel("My ID:");
        idLabel.setFont(textFont);
        // The login name of the OS user is the default ID; if the field is cleared, messages go
        // out without an ID.
        userId = new JTextField(System.getProperty("user.name"));
        userId.addKeyListener(this);
        userId.setFont(textFont);
        logArea = new JEditorPane();
        logArea.setFont(textFont);
        logArea.setBackground(new Color(0xFF, 0xFF, 0xE0));
        logArea.setForeground(Color.BLACK);
        logArea.setEditable(false);
        logArea.setContentType("text/html");
        // An empty body skeleton, because logMessage appends by inserting each message before the
        // closing body tag.
        logArea.setText("<html><head></head><body>\n</body></html>");
        JScrollPane logPane = new JScrollPane();
        logPane.setViewportView(logArea);
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                    .addComponent(sendButton)
                                    .addComponent(inputMsg)
                                    .addComponent(idLabel)
                                    .addComponent(userId)
                                ).addComponent(logPane)
                        )
                ));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(sendButton)
                                .addComponent(inputMsg)
                                .addComponent(idLabel)
                                .addComponent(userId)
                        ).addComponent(logPane)
                )
        );
        pack();
        //compute initial placement
        Dimension win = new Dimension(1024, 600);
        // Keeps the window on screen with 40 pixels spare in height. On a 1366x768 screen the
        // window is 1024x600 at (171, 64).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        win.width = Math.min(win.width, screenSize.width);
        win.height = Math.min(win.height, screenSize.height-40);
        setSize(win);
        setLocation((screenSize.width-win.width)/2, (screenSize.height-40-win.height)/2);
        //connect
        if (args.length>=1) {
            host = args[0];
            if (args.length>=2) {
                // A port that is not a number is ignored and the default 2000 is kept.
                try { port = Integer.parseInt(args[1]); } catch (NumberFormatException e) {/*ignore*/}
            }
        }
        logMessage("<table border='0' cellspacing='2' align='right' color='#0000FF'><td><b>Usage:</b>&nbsp;</td>\n"+
                "<td><table border='0' cellspacing='0' bgcolor='#E0F0E0'>"+
                "<tr><td><code>:open [ &lt;hostname&gt; [ &lt;port&gt; ] ]</code></td><td><code><em>-- open new connection</em></code></td></tr>\n"+
                "<tr><td><code>:close</code></td><td><code><em>-- close current connection</em></code></td></tr>\n"+
                "<tr><td><code>:exit</code></td><td><code><em>-- quit application</em></code></td></tr>\n"+
                "<tr><td><code>:who</code></td><td><code><em>-- send 'wwhhoo' to chat server</em></code></td></tr>\n"+
                "</table></td></tr></table>"
        );
        connection = new ChatClient(host, port, this);
        connection.start();
        // Because the frame is its own ActionListener, each tick of this timer runs the reconnect
        // logic in actionPerformed.
        Timer timer = new Timer(1000, this);
        timer.start();
        inputMsg.selectAll();
        inputMsg.requestFocus();
    }
    //#endregion
    //#region EVENT HANDLERS
    private void sendButton_Clicked(MouseEvent evt) {
        parseInputMessage();
    }
    //#endregion
    //#region ADDITIONAL METHODS
    @Override
    public void logMessage(String message) {
        // The connection calls this method from outside the event thread, so the change to the
        // editor pane is queued onto the Swing event thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                synchronized (logArea) {
                    String html = logArea.getText();
                    // Appends by inserting the message just before the closing body tag, so
                    // earlier log entries stay in order above it.
                    html = html.replace("</body>", message+"\n</body>");
                    logArea.setText(html);
                }
            }
        });
    }

    @Override
    public void logStatus(String status) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                setTitle("IP1-4.1.1 Chat Client: "+status);
            }
        });
    }
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Example with a dropped link: on tick 1 the countdown is set to 2 and a notice is logged;
        // tick 2 lowers it to 1; tick 3 lowers it to 0 and starts retry #1. After three failed
        // retries, the next tick logs the quit prompt once.
        int maxRetryCount = 3;
        int reconnectDelay = 2;
        // A live connection only clears the countdown. The retry count is not reset, so later
        // drops share the same three retries.
        if (connection.isAlive()) {
            reconnectTimeout = -1;
            return;
        }
        if (reconnectRetryCount>=maxRetryCount) {
            // Equality holds only once, because the counter is then pushed past the limit. The
            // prompt and the "Dead" status are therefore shown a single time, and after :close the
            // MAX_VALUE counter skips them.
            if (reconnectRetryCount==maxRetryCount) {
                reconnectRetryCount++;
                logMessage("<br/><code>Press ENTER to quit or type<br/><br/>&nbsp;&nbsp; :open [ &lt;hostname&gt; [ &lt;port&gt; ] ]<br/><br/>to open new connection...</code><br/><br/>");
                logStatus("Dead");
            }
            return;
        }
        if (reconnectTimeout<0) {
            logStatus("Disconnected");
            logMessage("<br/><code>Reconnecting in "+reconnectDelay+" seconds...</code>");
            reconnectTimeout = reconnectDelay;
            return;
        }
        if (--reconnectTimeout>0) {
            return;
        }
        logMessage("<code>retry #"+(++reconnectRetryCount)+" of max "+maxRetryCount+":</code><br/>");
        reconnectTimeout = -1;
        // Replaces the dead connection with a new one on the same host and port; the countdown is
        // back at -1 for the next drop.
        connection = new ChatClient(host, port, this);
        connection.start();
    }
    @Override
    public void keyPressed(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        if (keyCode==KeyEvent.VK_ENTER) {
            parseInputMessage();
        }
    }
    public void parseInputMessage() {
        // Splits the trimmed text on runs of whitespace; an empty field gives a single empty
        // string, so cmd is never null.
        String[] args = inputMsg.getText().trim().split("\\s{1,}");
        String cmd = args.length>0 ? args[0] : "";
        if (cmd.equalsIgnoreCase(":who")) {
            inputMsg.setText("");
            connection.send("wwhhoo");
            return;
        }
        if (cmd.equalsIgnoreCase(":close")) {
            inputMsg.setText("");
            // Stops automatic reconnection before closing, so the timer does not bring the link
            // back.
            reconnectRetryCount = Integer.MAX_VALUE;
            connection.close();
            return;
        }
        if (cmd.equalsIgnoreCase(":open")) {
            inputMsg.setText("");
            // Closes the current link before replacing it. A new hostname without a port goes back
            // to 2000.
            reconnectRetryCount = Integer.MAX_VALUE;
            connection.close();
            if (args.length>=2) {
                host = args[1];
                port = 2000;
                if (args.length>=3) {
                    try { port = Integer.parseInt(args[2]); } catch (NumberFormatException e) {/*ignore*/}
                }
            }
            connection = new ChatClient(host, port, this);
            connection.start();
            // Resetting after the new connection starts lets the timer reconnect it again if it
            // drops.
            reconnectRetryCount = 0;
            return;
        }
        if (cmd.equalsIgnoreCase(":exit")) {
            inputMsg.setText("");
            connection.close();
            System.exit(0);
        }
        // The placeholder check ignores case. Any other text, untrimmed, is sent as typed.
        if (!defaultInputMsg.equalsIgnoreCase(inputMsg.getText())) {
            if(userId.getText().trim().length()==0)
            {
                connection.send(inputMsg.getText());
                inputMsg.setText("");
            }
            else{
                connection.send(inputMsg.getText(),userId.getText());
                inputMsg.setText("");
            }

        }
        // Runs after any non-command input. With a dead connection, pressing Enter quits, which
        // matches the prompt logged by actionPerformed.
        if (!connection.isAlive()) System.exit(0);
    }
    @Override
    public void keyReleased(KeyEvent keyEvent) {/*N/A*/}
    @Override
    public void keyTyped(KeyEvent keyEvent) {/*N/A*/}
    //#endregion
    //#region STATIC MEMBERS
    public static void main(String[] args) {
        // Builds the frame on the Swing event thread, which the Swing components require.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new ChatClientFrame(args).setVisible(true);
            }
        });
    }
    //#endregion
}
