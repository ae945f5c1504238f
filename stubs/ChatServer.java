// Stand-in for the chat server that ChatClientFrame is written for, which can't be had here:
// a line-based TCP server that passes every line to every connected client, the sender included,
// and answers the line "wwhhoo" (the client's :who) to the sender alone with who is connected.
// Run: java stubs/ChatServer.java [port]   (port 2000 when none is given)
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ChatServer {
    //#region MEMBERS
    private static final List<Socket> clients = new ArrayList<>();
    //#endregion
    //#region STATIC MEMBERS
    public static void main(String[] args) throws IOException {
        int port = args.length>=1 ? Integer.parseInt(args[0]) : 2000;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Chat server stand-in listening on port "+port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        synchronized (clients) { clients.add(client); }
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine())!=null) {
                System.out.println(name(client)+": "+line);
                synchronized (clients) {
                    for (Socket c : clients) {
                        if (!line.equals("wwhhoo")) send(c, line);
                        else send(client, "connected: "+name(c));
                    }
                }
            }
        } catch (IOException e) {/*client gone*/}
        synchronized (clients) { clients.remove(client); }
    }

    private static String name(Socket client) {
        return client.getInetAddress().getHostAddress()+":"+client.getPort();
    }

    private static void send(Socket to, String line) {
        try {
            to.getOutputStream().write((line+"\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {/*dropped by its own thread*/}
    }
    //#endregion
}
