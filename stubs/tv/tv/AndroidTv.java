// Stand-in for an Android TV (a device), for the tests: it speaks the Android TV Remote v2 side of
// pairing (127.0.0.1:6467) and of the command channel (127.0.0.1:6466) as TVRemote sees it.
package tv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidTv implements AutoCloseable {
    private static final int OK = 200, ERROR = 400;

    private final SSLContext tls;
    private final X509Certificate own;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final Object lock = new Object();
    private volatile String pin;
    private Socket client;
    private OutputStream remote;
    private int appCounter, fieldCounter;
    private String field = "";
    private final List<Integer> pongs = new ArrayList<>();
    /** Each key inject received: keycode, direction. */
    public final List<int[]> keys = new ArrayList<>();

    public AndroidTv() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        X500Name name = new X500Name("CN=tv");
        Date now = new Date();
        own = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                now, new Date(now.getTime() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("tv", kp.getPrivate(), new char[0], new Certificate[]{own});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        kmf.init(ks, new char[0]);
        // Accepts any client certificate on both ports. A real Android TV takes any certificate
        // for pairing but lets only a paired one onto the command port, so here an unpaired remote
        // can still open the command channel.
        X509TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), new TrustManager[]{anyClient}, new SecureRandom());
        serve(6467, true);
        serve(6466, false);
    }

    private void serve(int port, boolean pairing) throws Exception {
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.setNeedClientAuth(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        servers.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                    if (pairing) pair(s); else commands(s);
                } catch (Exception e) {
                    // the connection ended; the next one is served
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The PIN on the TV's screen once the app has sent the pairing configuration; waits for it. */
    public String pin() throws InterruptedException {
        waitFor(() -> pin != null);
        return pin;
    }

    private void pair(SSLSocket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] hash = null;
        for (int step : new int[]{10, 20, 30, 40}) {
            byte[] b = new byte[in.readUnsignedByte()];
            in.readFully(b);
            Object part = fields(b).get(step);
            int status = part == null ? ERROR : OK;
            if (step == 40 && (part == null || !Arrays.equals(hash, (byte[]) fields((byte[]) part).get(1)))) status = ERROR;
            // Every step gets the same short reply holding only its status, where a real TV adds
            // the data of each step to its answer.
            byte[] reply = message(1, 2, 2, status);
            out.write(reply.length);
            out.write(reply);
            out.flush();
            if (status != OK) return;
            if (step == 30) {
                byte[] nonce = new byte[2];
                new SecureRandom().nextBytes(nonce);
                RSAPublicKey client = (RSAPublicKey) s.getSession().getPeerCertificates()[0].getPublicKey();
                RSAPublicKey tv = (RSAPublicKey) own.getPublicKey();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                for (BigInteger v : new BigInteger[]{client.getModulus(), client.getPublicExponent(), tv.getModulus(), tv.getPublicExponent()}) {
                    byte[] a = v.toByteArray();
                    int sign = a[0] == 0 && a.length > 1 ? 1 : 0;
                    md.update(a, sign, a.length - sign);
                }
                md.update(nonce);
                hash = md.digest();
                pin = String.format("%02X%02X%02X", hash[0], nonce[0], nonce[1]);
            }
        }
    }

    private void commands(SSLSocket s) throws Exception {
        InputStream in = s.getInputStream();
        synchronized (lock) { client = s; remote = s.getOutputStream(); }
        // After these opening messages the TV sends nothing by itself. A real TV also pings the
        // remote every few seconds and drops one that does not answer; here pings go out only when
        // ping is called.
        send(message(1, message(1, 622)));
        expect(in, 1);
        send(message(2, message(1, 622)));
        expect(in, 2);
        send(message(40, message(1, 1)));
        for (;;) {
            Map<Integer, Object> m = fields(frame(in));
            synchronized (lock) {
                if (m.get(9) != null) pongs.add(((Long) fields((byte[]) m.get(9)).get(1)).intValue());
                if (m.get(10) != null) {
                    Map<Integer, Object> k = fields((byte[]) m.get(10));
                    keys.add(new int[]{((Long) k.get(1)).intValue(), ((Long) k.get(2)).intValue()});
                }
                if (m.get(21) != null) edit(fields((byte[]) m.get(21)));
                lock.notifyAll();
            }
        }
    }

    /** Applies an IME batch edit to the field: the range from 1 to 2 of the edit becomes its text. */
    private void edit(Map<Integer, Object> batch) {
        if (((Long) batch.get(2)).intValue() != fieldCounter) return;
        Map<Integer, Object> e = fields((byte[]) fields((byte[]) batch.get(3)).get(2));
        int from = ((Long) e.getOrDefault(1, 0L)).intValue(), to = ((Long) e.getOrDefault(2, 0L)).intValue();
        if (from > to || to > field.length()) return;
        field = field.substring(0, from) + new String((byte[]) e.getOrDefault(3, new byte[0]), StandardCharsets.UTF_8) + field.substring(to);
    }

    private static void expect(InputStream in, int field) throws Exception {
        if (fields(frame(in)).get(field) == null) throw new Exception("expected message " + field);
    }

    /** Sends a ping with this number; true once the pong with the same number is back. */
    public boolean ping(int n) throws Exception {
        send(message(8, message(1, n)));
        return waitFor(() -> pongs.contains(n));
    }

    /** Shows the keyboard for a new text field holding this value. */
    public void showKeyboard(String value) throws Exception {
        synchronized (lock) { field = value; fieldCounter++; appCounter++; }
        send(message(20, message(1, message(1, appCounter), 2, message(1, fieldCounter, 2, value.getBytes(StandardCharsets.UTF_8)))));
    }

    public String field() {
        synchronized (lock) { return field; }
    }

    /** Waits up to ten seconds for a condition, woken early by each message that the TV receives. */
    public boolean waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (lock) {
            while (!c.getAsBoolean() && System.currentTimeMillis() < end) lock.wait(100);
            return c.getAsBoolean();
        }
    }

    private void send(byte[] msg) throws Exception {
        synchronized (lock) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            varint(o, msg.length);
            o.write(msg);
            remote.write(o.toByteArray());
            remote.flush();
        }
    }

    private static byte[] frame(InputStream in) throws Exception {
        int len = 0;
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
            b = in.read();
            if (b < 0) throw new Exception("closed");
            len |= (b & 0x7f) << shift;
        }
        byte[] b = new byte[len];
        new DataInputStream(in).readFully(b);
        return b;
    }

    /** A protobuf message from field, value pairs: an Integer is a varint, a byte[] is length-delimited. */
    private static byte[] message(Object... pairs) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2) {
            int f = (Integer) pairs[i];
            if (pairs[i + 1] instanceof byte[]) {
                byte[] b = (byte[]) pairs[i + 1];
                varint(o, f << 3 | 2);
                varint(o, b.length);
                o.write(b, 0, b.length);
            } else {
                varint(o, f << 3);
                varint(o, (Integer) pairs[i + 1]);
            }
        }
        return o.toByteArray();
    }

    /** The top-level fields of a protobuf message: a Long for a varint, a byte[] for length-delimited. */
    private static Map<Integer, Object> fields(byte[] b) {
        Map<Integer, Object> m = new HashMap<>();
        int[] at = {0};
        while (at[0] < b.length) {
            long key = read(b, at);
            if ((key & 7) == 0) m.put((int) (key >> 3), read(b, at));
            else if ((key & 7) == 2) {
                int len = (int) read(b, at);
                m.put((int) (key >> 3), Arrays.copyOfRange(b, at[0], at[0] + len));
                at[0] += len;
            } else break;
        }
        return m;
    }

    private static long read(byte[] b, int[] at) {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            int x = b[at[0]++] & 0xff;
            v |= (long) (x & 0x7f) << shift;
            if (x < 0x80) return v;
        }
    }

    private static void varint(ByteArrayOutputStream o, long v) {
        for (; v >= 0x80; v >>>= 7) o.write((int) (v & 0x7f) | 0x80);
        o.write((int) v);
    }

    @Override
    public void close() throws Exception {
        for (ServerSocket s : servers) s.close();
        synchronized (lock) { if (client != null) client.close(); }
    }
}
