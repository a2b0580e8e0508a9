// Stand-in for the chat gateway and its card payment servlet, which cannot be reached from here.
// On the HTTP port it is a plain HTTP proxy (point http.proxyHost/Port and https.proxyHost/Port at
// it): it prints each request line and answers each request with its own body, so the caller's
// packets come back to it. A CONNECT tunnel is the HTTPS card payment servlet, a billing service: it
// is answered unpaid with 402. On the TCP port each connection's stream is echoed back to it.
// Run: java stubs/GatewayStub.java HTTP_PORT TCP_PORT
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@SuppressWarnings("deprecation") // DataInputStream.readLine reads the ASCII header lines
public class GatewayStub {
    interface Handler {
        void handle(Socket socket) throws IOException;
    }

    public static void main(String[] args) throws IOException {
        serve(Integer.parseInt(args[0]), GatewayStub::proxy);
        serve(Integer.parseInt(args[1]), socket -> socket.getInputStream().transferTo(socket.getOutputStream()));
    }

    static void serve(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) {
                            handler.handle(socket);
                        } catch (IOException ignore) {
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static void proxy(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        for (String request; (request = in.readLine()) != null && !request.isEmpty();) {
            System.out.println(request);
            int length = 0;
            for (String header; (header = in.readLine()) != null && !header.isEmpty();) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            if (request.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 402 Payment Required\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n").getBytes());
            out.write(body);
            out.flush();
        }
    }
}
