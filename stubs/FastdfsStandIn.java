/*
 * Stand-in for a FastDFS tracker and storage server, for local runs only: one port serves both.
 * Answers the tracker query (cmd 101) with this server's own loopback address, stores uploads (cmd 11)
 * as files in FOLDER, answers active test (111) and closes on quit (82).
 * Run: java stubs/FastdfsStandIn.java PORT FOLDER
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class FastdfsStandIn {

    static final String GROUP = "group1";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Files.createDirectories(Path.of(args[1]));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("FastDFS stand-in on " + server.getLocalSocketAddress() + ", storing in " + folder);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, port, folder)).start();
        }
    }

    static void serve(Socket socket, int port, Path folder) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            while (true) {
                long length = in.readLong();
                byte cmd = in.readByte();
                in.readByte();
                byte[] body = new byte[0];
                byte status = 0;
                switch (cmd) {
                    case 101:
                        in.skipNBytes(length);
                        body = new byte[16 + 15 + 8 + 1];
                        put(body, 0, GROUP);
                        put(body, 16, socket.getLocalAddress().getHostAddress());
                        ByteBuffer.wrap(body, 31, 8).putLong(port);
                        break;
                    case 11:
                        // The store path index byte is read and ignored, whereas a FastDFS storage
                        // server uses it to choose a store path.
                        in.readByte();
                        long size = in.readLong();
                        String ext = new String(in.readNBytes(6), StandardCharsets.US_ASCII).trim();
                        String name = UUID.randomUUID() + (ext.isEmpty() ? "" : "." + ext);
                        Files.write(folder.resolve(name), in.readNBytes((int) size));
                        // Every file gets the fixed M00/00/00 path and a random UUID name. FastDFS
                        // storage generates its own file names and spreads files over
                        // subdirectories.
                        String remote = "M00/00/00/" + name;
                        body = new byte[16 + remote.length()];
                        put(body, 0, GROUP);
                        put(body, 16, remote);
                        System.out.println("stored " + size + " bytes as " + GROUP + "/" + remote);
                        break;
                    case 111:
                        break;
                    case 82:
                        return;
                    default:
                        in.skipNBytes(length);
                        status = 22;
                }
                out.writeLong(body.length);
                out.write(new byte[]{100, status});
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the link
        }
    }

    static void put(byte[] target, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, target, offset, bytes.length);
    }
}
