/*
 * Carries protocol packets between the client and the gateway, either as one HTTP POST per request
 * or over a persistent stream connection whose replies a background thread reads.
 * Main.connectionMode picks the path. In HTTP mode sendRequest returns the parsed reply directly.
 * In TCP mode it only writes to the stream, and the loop in run hands each incoming packet to the
 * ResponseListener. connect must open the stream first; until then run polls once a second.
 * Failures come back as a packet carrying a StatusMessage instead of being thrown.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class GatewayConnection extends Thread
{
    /**
     * Base URL for HTTP requests; most request types have urlSuffix appended to it.
     */
    private static String gatewayUrl = "http://gateway.chat.example?wap.operator.example/";
    public static String		    gatewayHost = "gateway.chat.example";
    public static String clientVersion = "25";
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private StreamConnection streamConnection;
    private ResponseListener listener;
    public static String urlSuffix;

    /**
     * Starts the reader thread at once, so run sees the connection mode in effect at construction
     * time.
     */
    public GatewayConnection(ResponseListener gwlistener) {
		listener = gwlistener;
		start();
    }

    /**
     * True only in TCP mode, between a successful connect and the next disconnect.
     */
    public synchronized boolean isConnected() {
		return Main.connectionMode == Main.tcpMode && streamConnection != null;
    }

    /**
     * Returns null when an HTTP reply has no body, after a successful TCP write (the reply then
     * arrives through the listener), or when neither mode is active. Errors come back as a single
     * type-0 packet holding a kind-2 StatusMessage.
     */
    public synchronized Packet[] sendRequest(Packet request) {
        // A type-903 request whose byte 2 is 3 takes this HTTP path even in TCP mode, because it
        // goes to the separate payment servlet URL.
        if (Main.connectionMode == Main.httpMode || (request.type == 903 && request.getByte(2).byteValue() == 3)) { // If in HTTP mode
            ByteArrayOutputStream response = null;
            HttpConnection statelessConnection = null;
            InputStream statelessInput = null;
            OutputStream statelessOutput = null;

            try {
                String url;
                // These types go to the bare gateway URL. For example, type 904 uses gatewayUrl
                // unchanged, while type 5 falls through to gatewayUrl + urlSuffix.
                if (request != null && (request.type == 200 || request.type == 100 || request.type == 2 || request.type == 904)) {
                    url = gatewayUrl;
                } else if (request != null && request.type == 903 && request.getByte(2).byteValue() == 3) {
                    url = "https://www.chat.example/servlet/CreditCardPaymentServlet?wap.operator.example/";
                } else {
                    url = gatewayUrl + urlSuffix;
                }
                statelessConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                statelessConnection.setRequestProperty("Connection", "keep-alive");
                if (request == null) {
                    statelessConnection.setRequestMethod(HttpConnection.GET);
                    statelessOutput = statelessConnection.openOutputStream();
                    statelessOutput.flush();
                } else {
                    //normal http send request
                    statelessConnection.setRequestProperty("Content-Type", "image/gif");
                    statelessConnection.setRequestMethod(HttpConnection.POST);
                    byte[] payload = request.toBytes();
                    // The length comes from the serialized payload and is set before the body is
                    // written, since request headers must precede the body.
                    statelessConnection.setRequestProperty("Content-Length", Integer.toString(payload.length));
                    statelessOutput = statelessConnection.openOutputStream();
                    statelessOutput.write(payload);
                }
                int code = statelessConnection.getResponseCode();
                if (code == 200) {
                    String contentLength = statelessConnection.getHeaderField("Content-Length");
                    // A missing or zero Content-Length means there are no reply packets, so null
                    // is returned.
                    if (contentLength == null || contentLength.equals("0")) {
                        return null;
                    }
                    statelessInput = statelessConnection.openInputStream();
                    response = new ByteArrayOutputStream();
                    // Reads byte by byte until end of stream, then Packet.parse turns the whole
                    // body into the returned array.
                    for (int i; (i = statelessInput.read()) != -1;)
                        response.write(i);
                    return Packet.parse(response.toByteArray());
                } else {
                    // Any non-200 status is thrown so that the generic handler below reports it,
                    // with the code included in the message text.
                    throw new Exception("Response Code: " + code);
                }
            } catch (ConnectionNotFoundException cnfe) {
                Packet p = new Packet((short) 0);
                if (request != null && request.type == 903) {
                    p.add(new StatusMessage(2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
                } else {
                    p.add(new StatusMessage(2, "Koneksi Bubrah. Cek pulsamu sik, nek entek golek utangan. Nek bingung klik wae http://wap.chat.example :"));
                }
                return new Packet[]{p};
            } catch (Exception e) {
                Packet p = new Packet((short) 0);
                if (request != null && request.type == 903) {
                    p.add(new StatusMessage(2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
                } else {
                    p.add(new StatusMessage(2, "Koneksi Bubrah Cek pulsamu sik, Nek entek golek utangan disek. Nek bingung klik wae http://wap.chat.example. Hahu!! Wkakakak:" + e.toString()));
                }
                return new Packet[]{p};
            } finally {
                // Each close is guarded separately, because a failure earlier on can leave any of
                // these objects null; their exceptions are ignored.
                try {
                    statelessConnection.close();
                } catch (Exception ignore) {
                }
                try {
                    statelessInput.close();
                } catch (Exception ignore) {
                }
                try {
                    response.close();
                } catch (Exception ignore) {
                }
                try {
                    statelessOutput.close();
                } catch (Exception ignore) {
                }
            }
        } else if (Main.connectionMode == Main.tcpMode) { // TCP mode
            try {
                // The reply is not awaited here; the run loop reads it and delivers it to the
                // listener.
                request.writeTo(outputStream);
                return null;
            } catch (Exception ex) {
                Packet p = new Packet((short) 0);
                p.add(new StatusMessage(2, "Koneksi Bubrah. Cek pulsamu sik, Nek entek golek utangan disek. Nek bingung klik wae http://wap.chat.example. Hahu!! Wkakakak."));
                return new Packet[]{p};
            }
        } else {
            return null;
        }
    }

    public synchronized void connect(String url)
        throws ConnectionNotFoundException, Exception {
        // The false argument asks for no timeout exceptions on this stream.
        streamConnection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
        outputStream = streamConnection.openOutputStream();
        inputStream = streamConnection.openInputStream();
        // Wakes run early if it is inside its one-second wait.
        notify();
    }

    public synchronized void disconnect() {
        try { 
            inputStream.close(); 
        } catch (Exception ignore) {}
        try { 
            outputStream.close(); 
        } catch (Exception ignore) {}
        try { 
            streamConnection.close(); 
        } catch (Exception ignore) {}
        // Nulling the fields makes isConnected false and sends run back to polling.
        inputStream = null;
        outputStream = null;
        streamConnection = null;
    }

    @Override
    public void run() {
        // The mode is checked only once; if it is not TCP when the thread starts, run returns and
        // nothing is ever read.
        if (Main.connectionMode == Main.tcpMode) {
            while (true) {
                if (inputStream != null) {
                    Packet p = new Packet();
                    try {
                        // Blocks until one whole packet has been read from the stream.
                        p.readFrom(inputStream);
                    } catch (Exception ex) {
                        // A read failure becomes a type-301 packet with a kind-1 StatusMessage,
                        // delivered like a normal reply. The stream stays open, and the next
                        // iteration reads from it again.
                        p = new Packet((short) 301);
                        p.add(new StatusMessage(1, "Dengkulmu mlocot, Pulsamu delok sek,nek ijik. Konekno meneh."));
                    }
                    try {
                        listener.onResponse(new Packet[]{p});
                    } catch (Exception ex) {
                        // Listener exceptions are passed to onError so that the read loop keeps
                        // running.
                        listener.onError(ex.toString());
                    }
                } else {
                    synchronized (this) {
                        try { 
                            // Polls once a second for connect to supply a stream; connect's notify
                            // ends the wait early.
                            wait(1000); 
                        } catch (Exception ignore) {}
                    }
                }
            }
        }
    }
}
