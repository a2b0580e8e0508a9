// Plays the chat client that uses GatewayConnection: HTTP requests, a poll and a card payment, then
// the TCP link. Run against stubs/GatewayStub.java with the proxy settings pointed at it (README).
// Argument: the stand-in's TCP port.
import com.projectgoth.Roshan.Main;
import java.util.concurrent.CountDownLatch;
import unnamed.GatewayConnection;
import unnamed.Packet;
import unnamed.ResponseListener;

public class GatewayExample {
    /**
     * Counts the echoes of the two TCP packets sent below, so main waits for both listener calls
     * before it disconnects.
     */
    static final CountDownLatch received = new CountDownLatch(2);

    public static void main(String[] args) throws Exception {
        GatewayConnection.urlSuffix = "chat";
        ResponseListener listener = new ResponseListener() {
            public void onResponse(Packet[] packets) {
                print("listener got", packets);
                received.countDown();
            }

            public void onError(String error) {
                System.out.println("listener error: " + error);
            }
        };

        GatewayConnection http = new GatewayConnection(listener);
        print("type 200 reply", http.sendRequest(packet(200, 1, 2)));
        print("type 500 reply", http.sendRequest(packet(500, 7, 8, 9)));
        print("poll reply", http.sendRequest(null));
        print("payment reply", http.sendRequest(packet(903, 0, 0, 3)));

        // The mode is a static read by GatewayConnection, so it is switched only after every HTTP
        // request above has returned.
        Main.connectionMode = Main.tcpMode;
        GatewayConnection tcp = new GatewayConnection(listener);
        tcp.connect("socket://127.0.0.1:" + args[0]);
        System.out.println("connected: " + tcp.isConnected());
        tcp.sendRequest(packet(400, 4));
        tcp.sendRequest(packet(401, 5, 6));
        received.await();
        tcp.disconnect();
        System.out.println("connected: " + tcp.isConnected());
        System.exit(0);
    }

    static Packet packet(int type, int... bytes) {
        Packet p = new Packet((short) type);
        for (int b : bytes) {
            p.add(Byte.valueOf((byte) b));
        }
        return p;
    }

    static void print(String what, Packet[] packets) {
        if (packets == null) {
            System.out.println(what + ": none");
            return;
        }
        for (Packet p : packets) {
            StringBuilder line = new StringBuilder(what + ": type " + p.type + ", bytes");
            try {
                // Runs until getByte fails: past the last item Vector throws, and a StatusMessage
                // item fails the Byte cast, both RuntimeExceptions. For packet(200, 1, 2) it
                // prints "type 200, bytes 1 2".
                for (int i = 0; ; i++) {
                    line.append(" " + p.getByte(i));
                }
            } catch (RuntimeException endOrNotByte) {
                System.out.println(line);
            }
        }
    }
}
