/*
 * Answers SNTP requests on a free loopback port from a daemon thread, stamping each reply with
 * this machine's current time. Tests read port() to point the client at it and read requests to
 * count how often it was asked.
 */
package testsupport;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Stand-in for an NTP server, on the loopback: answers SNTP requests (RFC 4330) with its own
 * clock, this machine's.
 */
public class SntpStandIn implements Closeable {

    /**
     * Seconds between the NTP epoch (1900) and the Unix epoch (1970): 70 × 365 + 17 leap days =
     * 25567 days, that is 2208988800 s.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;
    /**
     * Written only by the serving thread; volatile so that tests on other threads see the count.
     */
    public volatile int requests;

    public SntpStandIn() throws SocketException {
        // Port 0 lets the system choose a free port, which port() reports.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "sntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        // 48 bytes is the size of a basic SNTP packet; one buffer is reused, so each reply is the
        // request edited in place.
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                requests++;
                // Taken as soon as the packet arrives, to be the receive timestamp.
                long received = System.currentTimeMillis();
                // the client's transmit time goes back as originate time
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = 0 << 6 | 3 << 3 | 4; // LI 0, version 3, mode 4 (server)
                buffer[1] = 1; // stratum 1
                writeTime(buffer, 32, received);
                writeTime(buffer, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(buffer, buffer.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // Any failure ends the thread; closing the socket makes receive throw, and that is
                // how close() stops it.
                return;
            }
        }
    }

    private static void writeTime(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        // Fraction of a second in units of 2^-32, e.g. 500 ms gives 0x80000000.
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Big-endian order, as NTP timestamps use.
            b[at + i] = (byte) (seconds >> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
