package unnamed;

import static org.junit.Assert.*;

import com.projectgoth.Roshan.Main;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.GatewayStub;

/** Drives GatewayConnection as its caller does, against the stand-in gateway through the proxy settings. */
public class GatewayConnectionTest {
    static final ByteArrayOutputStream stubLog = new ByteArrayOutputStream();
    static int proxyPort, tcpPort;

    @BeforeClass
    public static void startStandIn() throws Exception {
        System.setOut(new PrintStream(stubLog, true));
        proxyPort = freePort();
        tcpPort = freePort();
        GatewayStub.main(new String[]{"" + proxyPort, "" + tcpPort});
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "" + proxyPort);
        }
        GatewayConnection.urlSuffix = "suffix";
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Packet packet(int type, int... bytes) {
        Packet p = new Packet((short) type);
        for (int b : bytes) {
            p.add(Byte.valueOf((byte) b));
        }
        return p;
    }

    static String message(Packet p) {
        return ((StatusMessage) p.items.elementAt(0)).text;
    }

    @Test
    public void httpRequestReturnsTheReplyPackets() throws Exception {
        Main.connectionMode = Main.httpMode;
        GatewayConnection gateway = new GatewayConnection(null);
        Packet[] reply = gateway.sendRequest(packet(200, 1, 2));
        assertEquals(1, reply.length);
        assertEquals(200, reply[0].type);
        assertEquals(2, reply[0].getByte(1).byteValue());
        assertEquals(5, gateway.sendRequest(packet(5))[0].type);
        assertNull("a reply without a body", gateway.sendRequest(null));
        String log = stubLog.toString();
        assertTrue(log, log.contains("http://gateway.chat.example?wap.operator.example/ HTTP"));
        assertEquals(log, 2, log.split("wap.operator.example/suffix HTTP", -1).length - 1);

        // Two packets written back to back, the second holding a tag-1 status item, must parse as
        // two separate packets.
        Packet status = new Packet((short) 7);
        status.add(new StatusMessage(3, "text"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        packet(9, 4).writeTo(body);
        status.writeTo(body);
        Packet[] both = Packet.parse(body.toByteArray());
        assertEquals(2, both.length);
        assertEquals(4, both[0].getByte(0).byteValue());
        assertEquals(7, both[1].type);
        assertEquals("text", message(both[1]));
    }

    @Test
    public void failedHttpRequestReturnsAStatusPacket() throws Exception {
        Main.connectionMode = Main.httpMode;
        // Nothing listens on a freshly freed port, so the HTTP request fails; the finally restores
        // the JVM-wide property for later tests.
        System.setProperty("http.proxyPort", "" + freePort());
        try {
            Packet[] reply = new GatewayConnection(null).sendRequest(packet(5));
            assertEquals(0, reply[0].type);
            assertTrue(message(reply[0]).startsWith("Koneksi Bubrah"));
        } finally {
            System.setProperty("http.proxyPort", "" + proxyPort);
        }
    }

    @Test(timeout = 20000)
    public void tcpLinkHandsIncomingPacketsToTheListener() throws Exception {
        // Listener calls come asynchronously, so they are queued here and waited for with
        // timeouts.
        final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
        final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        Main.connectionMode = Main.tcpMode;
        GatewayConnection gateway = new GatewayConnection(new ResponseListener() {
            public void onResponse(Packet[] packets) {
                received.add(packets[0]);
                // Throwing here lets the test check that a listener failure is reported through
                // onError.
                if (packets[0].type == 13) {
                    throw new IllegalStateException("listener failed");
                }
            }

            public void onError(String error) {
                errors.add(error);
            }
        });
        gateway.connect("socket://127.0.0.1:" + tcpPort);
        assertTrue(gateway.isConnected());
        assertNull(gateway.sendRequest(packet(12, 6)));
        Packet echoed = received.poll(5, TimeUnit.SECONDS);
        assertEquals(12, echoed.type);
        assertEquals(6, echoed.getByte(0).byteValue());

        gateway.sendRequest(packet(13));
        assertTrue(errors.poll(5, TimeUnit.SECONDS).contains("listener failed"));

        // Closing the stream under a reader that is blocked in readFrom makes its read fail.
        while (!Arrays.toString(gateway.getStackTrace()).contains("readFrom")) {
            Thread.sleep(1);
        }
        gateway.disconnect();
        assertFalse(gateway.isConnected());
        assertEquals(13, received.poll(5, TimeUnit.SECONDS).type);
        // After disconnect, the failed read reaches onResponse as a packet of type 301, queued
        // after the echoed 13 that the listener threw on.
        assertEquals("a read failure", 301, received.poll(5, TimeUnit.SECONDS).type);
    }

    @Test
    public void cardPaymentGoesOverHttpsEvenInTcpModeAndFailsWithTheCardMessage() throws Exception {
        Main.connectionMode = Main.tcpMode;
        Packet[] reply = new GatewayConnection(null).sendRequest(packet(903, 0, 0, 3));
        assertEquals(0, reply[0].type);
        assertTrue(message(reply[0]).startsWith("We are unable to establish a secure connection"));
        assertTrue(stubLog.toString().contains("CONNECT www.chat.example:443"));
    }
}
