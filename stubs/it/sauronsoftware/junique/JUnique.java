/*
 * Stand-in for the JUnique library (no registry serves it): one running instance per id. The lock
 * is a file lock in the temporary folder; the holder serves messages on a loopback socket whose
 * port it writes beside the lock, and sendMessage delivers a message there and returns the answer.
 */
package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class JUnique {

    private static final Map<String, FileLock> LOCKS = new HashMap<>();

    private JUnique() {
    }

    private static File dir() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "junique-" + System.getProperty("user.name"));
        dir.mkdirs();
        return dir;
    }

    private static String safe(String id) {
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static synchronized void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        if (LOCKS.containsKey(id)) throw new AlreadyLockedException(id);
        try {
            FileChannel channel = new RandomAccessFile(new File(dir(), safe(id) + ".lock"), "rw").getChannel();
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                throw new AlreadyLockedException(id);
            }
            LOCKS.put(id, lock);
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.writeString(new File(dir(), safe(id) + ".port").toPath(), String.valueOf(server.getLocalPort()));
            Thread t = new Thread(() -> serve(server, handler), "junique-" + id);
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot take the lock '" + id + "'", e);
        }
    }

    /** Gives up the lock of this id, so another program can take it. */
    public static synchronized void releaseLock(String id) {
        FileLock lock = LOCKS.remove(id);
        if (lock == null) return;
        try {
            lock.release();
            lock.channel().close();
        } catch (IOException e) {
            // the lock goes with the process anyway
        }
    }

    private static void serve(ServerSocket server, MessageHandler handler) {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                String message = new DataInputStream(s.getInputStream()).readUTF();
                String answer = handler == null ? null : handler.handle(message);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeBoolean(answer != null);
                if (answer != null) out.writeUTF(answer);
                out.flush();
            } catch (IOException | RuntimeException e) {
                // a broken message leaves the server running
            }
        }
    }

    /** Sends a message to the program that holds the lock of this id; gives its answer, or null. */
    public static String sendMessage(String id, String message) {
        try {
            int port = Integer.parseInt(Files.readString(new File(dir(), safe(id) + ".port").toPath(),
                    StandardCharsets.UTF_8).trim());
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                new DataOutputStream(s.getOutputStream()).writeUTF(message == null ? "" : message);
                DataInputStream in = new DataInputStream(s.getInputStream());
                return in.readBoolean() ? in.readUTF() : null;
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
