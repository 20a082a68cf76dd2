/*
 * A daemon thread started by the constructor receives on port 10001 until close() shuts the
 * socket, and it answers only four-byte datagrams starting with 1. Each PowerDevice in devices
 * that is out of factory mode and at its home address gets a reply built from its mac, model,
 * /etc/version and SSID, sent from a socket bound to its address.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the devices' discovery service: listens on UDP port 10001 (the multicast group of
 * the setting mpower.discovery.group, and unicast or broadcast) and answers each probe for every
 * device that is on the home network, from that device's own address, with a version-1 reply:
 * version 1, a two-byte length, then fields of a type byte, a two-byte length and the value.
 */
public final class DiscoveryResponder implements Runnable {

    public final List<PowerDevice> devices = new CopyOnWriteArrayList<>();
    private final MulticastSocket socket;

    public DiscoveryResponder() throws IOException {
        socket = new MulticastSocket(new InetSocketAddress(10001));
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName(System.getProperty("mpower.discovery.group")), 0),
                NetworkInterface.getByName("lo"));
        Thread thread = new Thread(this, "discovery responder");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[64];
        while (!socket.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                socket.receive(probe);
                if (probe.getLength() != 4 || buffer[0] != 1) {
                    continue;
                }
                for (PowerDevice device : devices) {
                    if (device.factoryMode() || !device.address.equals(device.homeAddress)) {
                        continue;
                    }
                    byte[] reply = reply(device);
                    try (DatagramSocket from = new DatagramSocket(new InetSocketAddress(device.address, 0))) {
                        from.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                    }
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static byte[] reply(PowerDevice device) throws IOException {
        byte[] mac = new byte[6];
        String[] octets = device.mac.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(octets[i], 16);
        }
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        field(fields, 1, mac);
        field(fields, 12, device.model.getBytes(StandardCharsets.US_ASCII));
        String version = device.file("/etc/version").trim().substring(4);
        field(fields, 3, ("MF.ar7240." + version + ".150101.1200").getBytes(StandardCharsets.US_ASCII));
        field(fields, 11, device.model.getBytes(StandardCharsets.US_ASCII));
        byte[] macIp = new byte[10];
        System.arraycopy(mac, 0, macIp, 0, 6);
        System.arraycopy(InetAddress.getByName(device.address).getAddress(), 0, macIp, 6, 4);
        field(fields, 2, macIp);
        String ssid = device.config("wireless.1.ssid");
        field(fields, 13, (ssid == null ? "" : ssid).getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(new byte[] {1, 0, (byte) (fields.size() >> 8), (byte) fields.size()});
        fields.writeTo(packet);
        return packet.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
