/*
 * Drives an Android TV over its remote protocol: discovery, one-time PIN pairing, then a
 * long-lived command connection for keys and text. Network discovery resolves services one at a
 * time into a map the page reads. Pairing runs on a background thread, exchanges three framed
 * messages on the pairing port, then waits for the PIN that sendPin turns into a hash bound to
 * both RSA keys. A successful pairing stores the TV certificate, which doConnect later requires,
 * pinned, on the command port. A reader thread answers the TV's configuration and ping messages
 * and tracks IME field state, which the synchronized text methods use to send whole-field edits.
 */
package com.qualefen.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Control Android TV por la API nativa Android TV Remote v2.
 * - IME + KEYCODE en el MISMO socket.
 * - Listo = mensaje 40 recibido de la TV.
 * - Escribir letras = se envia el valor completo del campo:
 *     field21{ 1=seq, 2=fieldCounter, 3{ 1=1, 2{ 1=0, 2=oldLen, 3=VALOR COMPLETO } } }
 */
public class TVRemote {
    /**
     * DNS-SD service type that startDiscovery browses for.
     */
    private static final String SERVICE_TYPE = "_androidtvremote2._tcp";
    private static final String PREFS = "atv";
    /**
     * Used only by doPair; CMD_PORT below is used only by doConnect.
     */
    private static final int PAIR_PORT = 6467;
    private static final int CMD_PORT = 6466;

    private final Context ctx;
    private NsdManager nsd;
    private NsdManager.DiscoveryListener listener;
    /**
     * Resolved TVs keyed by service name, so a re-resolved name overwrites its entry and
     * onServiceLost removes it by the same key.
     */
    private final ConcurrentHashMap<String, JSONObject> found = new ConcurrentHashMap<>();
    /**
     * True while one resolveService call is outstanding; together with toResolve it makes
     * resolutions run one after another.
     */
    private final AtomicBoolean resolving = new AtomicBoolean(false);
    private final ConcurrentLinkedQueue<NsdServiceInfo> toResolve = new ConcurrentLinkedQueue<>();

    /**
     * Client key and self-signed certificate, loaded or created lazily by ensureKey and presented
     * on both the pairing and command sockets.
     */
    private KeyStore softKs;
    /**
     * Leaf certificate of the TV from the pairing handshake; secret() hashes its key and
     * markPaired stores it, so doPair must succeed before either runs.
     */
    private X509Certificate serverCert;

    /**
     * Moves through connecting, showpin, done, or "error:" plus the exception message; sendPin
     * only acts in showpin.
     */
    private volatile String pairState = "idle";
    private String pairHost = "";
    private SSLSocket pairSocket;
    private OutputStream pairOut;
    private InputStream pairIn;

    private volatile String cmdState = "idle";
    private SSLSocket cmdSocket;
    private OutputStream cmdOut;
    private InputStream cmdIn;
    /**
     * Set only when message field 40 arrives; every key and IME sender refuses to write until
     * then.
     */
    private volatile boolean cmdReady = false;
    /**
     * Serializes whole frames on cmdOut, because the reader thread (pongs, config replies) and the
     * page's key calls write on the same socket.
     */
    private final Object writeLock = new Object();

    private volatile boolean imeReady = false;
    /**
     * Counter taken from field 1 of the app sub-message in a field-20 message; it reseeds imeSeq.
     */
    private int imeCounter = 0;
    /**
     * IME field counter reported by the TV; echoed as field 2 of every edit batch.
     */
    private int fieldCounter = 0;
    private int imeSeq = 0;
    /**
     * Last known full text of the TV's focused field; oldLen in each batch is its length before
     * the edit.
     */
    private String fieldValue = "";

    private String log = "";
    /**
     * Appends with a separator and keeps only the last 600 characters, so getLog shows the most
     * recent events.
     */
    private void log(String s){ log += s + " | "; if(log.length()>600) log = log.substring(log.length()-600); }

    public TVRemote(Context c){ ctx=c; }

    @JavascriptInterface public boolean isNative(){ return true; }
    @JavascriptInterface public String getPairState(){ return pairState; }
    @JavascriptInterface public String getCmdState(){ return cmdState; }
    @JavascriptInterface public String getLog(){ return log; }

    /* ===== discovery ===== */
    @JavascriptInterface public void startDiscovery(){
        // Unregisters any earlier listener first so repeated calls do not leave two discoveries
        // running, and drops stale results.
        stopDiscovery(); found.clear();
        try { nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE); } catch(Exception e){ return; }
        if (nsd == null) return;
        listener = new NsdManager.DiscoveryListener(){
            @Override public void onDiscoveryStarted(String t){}
            @Override public void onDiscoveryStopped(String t){}
            @Override public void onStartDiscoveryFailed(String t,int e){}
            @Override public void onStopDiscoveryFailed(String t,int e){}
            @Override public void onServiceLost(NsdServiceInfo s){ if(s!=null) found.remove(s.getServiceName()); }
            @Override public void onServiceFound(NsdServiceInfo s){ resolve(s); }
        };
        try { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener); } catch(Exception e){}
    }
    // una resolucion a la vez: la que termina empieza la siguiente en espera
    private void resolve(NsdServiceInfo s){
        if (s != null) toResolve.add(s);
        // Only the caller that flips the flag from false to true starts a resolution; others just
        // leave their service queued.
        if (!resolving.compareAndSet(false,true)) return;
        NsdServiceInfo next = toResolve.poll();
        // Nothing queued: release the gate so the next found service can start one.
        if (next == null){ resolving.set(false); return; }
        try {
            nsd.resolveService(next, new NsdManager.ResolveListener(){
                // A failed service is dropped; clearing the flag before resolve(null) lets the
                // next queued service start.
                @Override public void onResolveFailed(NsdServiceInfo si,int e){ resolving.set(false); resolve(null); }
                @Override public void onServiceResolved(NsdServiceInfo si){
                    try {
                        JSONObject o = new JSONObject();
                        o.put("name", si.getServiceName());
                        // A resolved service without an address is stored with an empty host.
                        o.put("host", si.getHost()!=null ? si.getHost().getHostAddress() : "");
                        o.put("port", si.getPort());
                        o.put("brand", "Android TV");
                        found.put(si.getServiceName(), o);
                    } catch(Exception e){}
                    resolving.set(false); resolve(null);
                }
            });
        } catch(Exception e){ resolving.set(false); }
    }
    @JavascriptInterface public void stopDiscovery(){
        try { if (nsd!=null && listener!=null) nsd.stopServiceDiscovery(listener); } catch(Exception e){}
        listener = null;
    }
    @JavascriptInterface public String getFound(){
        JSONArray a = new JSONArray();
        // Snapshot of the current map as a JSON array string; order follows the map's iteration
        // order.
        for (JSONObject o : found.values()) a.put(o);
        return a.toString();
    }
    /**
     * Checks only the host set; doConnect separately needs the "cert:" entry written by
     * markPaired.
     */
    @JavascriptInterface public boolean isPaired(String host){
        try { SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
              return p.getStringSet("paired", new HashSet<String>()).contains(host); } catch(Exception e){ return false; }
    }
    private void markPaired(String host){
        try { SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
              // Copies the returned set before adding, since SharedPreferences must not have its
              // returned set modified in place.
              Set<String> s = new HashSet<>(p.getStringSet("paired", new HashSet<String>())); s.add(host);
              // Stores the DER certificate as Base64 without line breaks, the exact form
              // buildContext compares against on later connections.
              p.edit().putStringSet("paired", s).putString("cert:" + host, Base64.encodeToString(serverCert.getEncoded(), Base64.NO_WRAP)).apply(); } catch(Exception e){}
    }

    /* ===== pairing ===== */
    @JavascriptInterface public void pair(final String host){
        // Set before the thread starts so a page polling getPairState never sees the previous
        // state.
        pairState = "connecting"; pairHost = host;
        new Thread(new Runnable(){ public void run(){ doPair(host); }}).start();
    }
    private void doPair(final String host){
        try {
            SSLContext sc = buildContext(null);
            final SSLSocket s = (SSLSocket) sc.getSocketFactory().createSocket();
            s.connect(new InetSocketAddress(host, PAIR_PORT), 8000);
            try { s.setTcpNoDelay(true); } catch(Exception e){}
            try { s.setEnabledProtocols(new String[]{"TLSv1.2","TLSv1.3"}); } catch(Exception e){}
            s.startHandshake();
            // Index 0 is the TV's own certificate; its public key goes into the PIN hash.
            serverCert = (X509Certificate) s.getSession().getPeerCertificates()[0];
            pairSocket = s; pairOut = s.getOutputStream(); pairIn = s.getInputStream();
            // Each send waits for the TV reply, and readFramed throws on a non-OK status, so the
            // three steps stop at the first refusal.
            sendFramed(buildPairingRequest("interface","MaxTV-Control")); readFramed();
            sendFramed(buildPairingOption()); readFramed();
            sendFramed(buildPairingConfiguration()); readFramed();
            // The pairing socket is left open; sendPin continues on it once the user types the
            // code shown on the TV.
            pairState = "showpin";
        } catch (Exception e){ log("pair: "+e); pairState = "error:" + e.getMessage(); closePair(); }
    }
    @JavascriptInterface public String sendPin(String code){
        try {
            if (!"showpin".equals(pairState)) return "notready";
            String s = code.trim().toUpperCase();
            if (s.length() < 2) return "badpin";
            byte[] hash = secret(s);
            // The first two hex characters act as a check byte: for "A1B2C3" the hash must start
            // with 0xA1 (161) or the code is rejected locally without sending anything; non-hex
            // input throws and ends in badsecret.
            int firstByte = Integer.parseInt(s.substring(0,2), 16) & 0xff;
            if ((hash[0] & 0xff) != firstByte) return "badpin";
            sendFramed(buildPairingSecret(hash)); readFramed();
            // markPaired runs after the TV accepted the secret and while serverCert still holds
            // its certificate; connect then opens the command channel with it.
            pairState = "done"; closePair(); markPaired(pairHost);
            connect(pairHost); return "ok";
        } catch(Exception e){ log("sendPin: "+e); pairState = "error:" + e.getMessage(); closePair(); return "badsecret"; }
    }
    /**
     * Safe to call repeatedly; it nulls the streams so no later frame goes to a closed socket.
     */
    private void closePair(){ try { if(pairSocket!=null) pairSocket.close(); } catch(Exception e){} pairSocket=null; pairOut=null; pairIn=null; }

    /* ===== comandos ===== */
    @JavascriptInterface public void connect(final String host){
        // Clearing readiness first makes key and text calls fail until the new connection receives
        // field 40.
        cmdState = "connecting"; cmdReady = false;
        new Thread(new Runnable(){ public void run(){ doConnect(host); }}).start();
    }
    private void doConnect(final String host){
        try {
            log("conn");
            // Looked up by the exact host string used when pairing; a different spelling of the
            // same address counts as unpaired.
            String paired = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cert:" + host, null);
            if (paired == null) throw new Exception("TV no emparejada");
            SSLContext sc = buildContext(paired);
            final SSLSocket s = (SSLSocket) sc.getSocketFactory().createSocket();
            s.connect(new InetSocketAddress(host, CMD_PORT), 8000);
            try { s.setTcpNoDelay(true); } catch(Exception e){}
            try { s.setEnabledProtocols(new String[]{"TLSv1.2","TLSv1.3"}); } catch(Exception e){}
            s.startHandshake();
            log("tls-ok");
            cmdSocket = s; cmdOut = s.getOutputStream(); cmdIn = s.getInputStream();
            // Each command message is a varint length followed by that many bytes; the loop runs
            // until end of stream or an exception.
            for(;;){
                int len = readVarintStream(cmdIn);
                if (len < 0){ cmdReady=false; cmdState="error:cerrado"; log("CLOSED"); break; }
                byte[] b = readN(cmdIn, len);
                handle(b);
            }
        } catch(Exception e){ log("connERR:"+e); cmdReady=false; cmdState="error:"+e.getMessage(); }
    }

    /**
     * Shares its monitor with the IME methods, so fieldValue, fieldCounter and imeSeq are never
     * updated by the reader while an edit batch is being built.
     */
    private synchronized void handle(byte[] b) {
        int i = 0;
        while (i < b.length) {
            // Each tag splits into field and wire type: 0xC2 0x02 is varint 322, giving field 40
            // with wire type 2.
            long[] t = varint(b, i); long tag = t[0]; i = (int) t[1];
            int field = (int)(tag >> 3); int wt = (int)(tag & 7);
            // Only length-delimited top-level fields carry messages; varint and fixed-width fields
            // are skipped by size, and any other wire type ends parsing of this message.
            if (wt == 2) {
                long[] l = varint(b, i); int ln = (int) l[0]; i = (int) l[1];
                byte[] sub = new byte[ln]; System.arraycopy(b, i, sub, 0, ln); i += ln;
                try {
                    // Fields 1 and 2 get a configure and a set-active reply, field 8 is answered
                    // with its subfield 1 echoed under field 9, and field 3 is logged as at most
                    // 120 bytes of hex.
                    if (field == 1){ log("rxCfg"); sendCmd(buildRemoteConfigure()); log("txCfg"); }
                    else if (field == 2){ log("rxActive"); sendCmd(buildRemoteSetActive()); log("txActive"); }
                    else if (field == 8){ int v1 = subInt(sub,1); sendCmd(buildPingResponse(v1)); log("pong"); }
                    else if (field == 40){ cmdReady = true; cmdState = "ready"; log("READY"); }
                    else if (field == 20){
                        byte[] app = subBytes(sub,1); byte[] tfs = subBytes(sub,2);
                        if (app != null) imeCounter = subInt(app, 1);
                        if (tfs != null){ fieldCounter = subInt(tfs,1); fieldValue = subStr(tfs,2); }
                        // Edit batches from now on are numbered from the TV's counter plus one.
                        imeReady = true; imeSeq = imeCounter;
                        log("IMEf" + fieldCounter);
                    } else if (field == 22){
                        byte[] tfs = subBytes(sub,2);
                        // Unlike field 20 this refreshes only the field state and leaves imeSeq
                        // unchanged.
                        if (tfs != null){ fieldCounter = subInt(tfs,1); fieldValue = subStr(tfs,2); }
                        imeReady = true; log("IMEshow");
                    } else if (field == 3){ log("ERR=" + toHex(sub)); }
                    else { log("rxF" + field); }
                } catch(Exception e){ log("hErr:"+e); }
            } else if (wt == 0){ long[] v = varint(b, i); i = (int) v[1]; }
            else if (wt == 5){ i += 4; }
            else if (wt == 1){ i += 8; }
            else break;
        }
    }

    @JavascriptInterface public boolean sendKey(String name){
        // Names not in mapKey return false without sending.
        try { if (!cmdReady) return false; int code = mapKey(name); if(code<0) return false;
              sendCmd(buildKeyInject(code)); return true; } catch(Exception e){ log("sendKey: "+e); return false; }
    }
    @JavascriptInterface public boolean rawKey(int code){
        // Sends whatever code is given without mapping or range checks.
        try { if (!cmdReady) return false; sendCmd(buildKeyInject(code)); return true; }
        catch(Exception e){ log("rawKey: "+e); return false; }
    }
    @JavascriptInterface public boolean isImeReady(){ return imeReady; }
    @JavascriptInterface public synchronized String getFieldValue(){ return fieldValue == null ? "" : fieldValue; }

    @JavascriptInterface
    public synchronized boolean sendText(String full){
        try {
            // Both the command channel and an IME field must be active; otherwise nothing is sent
            // and the caller gets false.
            if (!cmdReady || !imeReady) return false;
            if (full == null) full = "";
            sendCmd(buildImeBatch(full));
            // Updated only after the send succeeds, so buildImeBatch still sees the previous value
            // as oldLen.
            fieldValue = full;
            return true;
        } catch(Exception e){ log("sendText: "+e); return false; }
    }

    // agregar un carácter al valor actual
    @JavascriptInterface
    public synchronized boolean imeAdd(String ch){
        try {
            if (!cmdReady || !imeReady) return false;
            // A null character adds nothing, so the current value is resent unchanged.
            String nv = (fieldValue==null?"":fieldValue) + (ch==null?"":ch);
            sendCmd(buildImeBatch(nv)); fieldValue=nv; return true;
        } catch(Exception e){ log("imeAdd:"+e); return false; }
    }

    @JavascriptInterface
    public synchronized boolean imeDel(){
        try {
            if (!cmdReady || !imeReady) return false;
            String v = fieldValue == null ? "" : fieldValue;
            // Removes the last UTF-16 unit; on an empty field the empty value is still sent.
            if (v.length() > 0) v = v.substring(0, v.length() - 1);
            sendCmd(buildImeBatch(v));
            fieldValue = v;
            return true;
        } catch(Exception e){ log("imeDel:"+e); return false; }
    }

    @JavascriptInterface public void move(int dx,int dy){}
    @JavascriptInterface public void text(String t){}

    /**
     * Replaces the TV field's whole content rather than sending a delta; called only from the
     * synchronized IME methods.
     */
    private byte[] buildImeBatch(String full) throws Exception {
        // Length is counted in UTF-16 units: with fieldValue "ab" and full "abc", oldLen is 2.
        int oldLen = (fieldValue == null ? 0 : fieldValue.length());

        // 1: 0, 2: largo del valor anterior, 3: valor completo
        ByteArrayOutputStream obj = new ByteArrayOutputStream();
        wInt(obj, 1, 0);
        wInt(obj, 2, oldLen);
        wStr(obj, 3, full);

        ByteArrayOutputStream edit = new ByteArrayOutputStream();
        wInt(edit, 1, 1);
        wBytes(edit, 2, obj.toByteArray());

        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        // Pre-increment so each batch carries a new sequence number.
        wInt(batch, 1, ++imeSeq);
        wInt(batch, 2, fieldCounter);
        wBytes(batch, 3, edit.toByteArray());

        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // Wrapping as field 21 gives the tag 170, written as 0xAA 0x01.
        wBytes(m, 21, batch.toByteArray());
        return m.toByteArray();
    }

    /* ===== mapeo tecla ===== */
    private static int mapKey(String n){
        if (n == null) return -1;
        switch (n) {
            case "DPAD_UP": return KeyEvent.KEYCODE_DPAD_UP; case "DPAD_DOWN": return KeyEvent.KEYCODE_DPAD_DOWN; case "DPAD_LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "DPAD_RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT; case "DPAD_CENTER": return KeyEvent.KEYCODE_DPAD_CENTER; case "BACK": return KeyEvent.KEYCODE_BACK;
            case "HOME": return KeyEvent.KEYCODE_HOME; case "MENU": return KeyEvent.KEYCODE_MENU; case "VOLUME_UP": return KeyEvent.KEYCODE_VOLUME_UP;
            case "VOLUME_DOWN": return KeyEvent.KEYCODE_VOLUME_DOWN; case "MUTE": return KeyEvent.KEYCODE_VOLUME_MUTE; case "POWER": return KeyEvent.KEYCODE_POWER;
            case "MEDIA_PLAY_PAUSE": return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; case "CHANNEL_UP": return KeyEvent.KEYCODE_CHANNEL_UP; case "CHANNEL_DOWN": return KeyEvent.KEYCODE_CHANNEL_DOWN;
            default:
                // Digit strings "0" to "9" map onto consecutive keycodes from KEYCODE_0; "10"
                // parses but falls outside the range and yields -1.
                try { int d = Integer.parseInt(n); if (d>=0 && d<=9) return KeyEvent.KEYCODE_0 + d; } catch(Exception x){}
                return -1;
        }
    }

    /* ===== tramas ===== */
    private void sendCmd(byte[] msg) throws Exception {
        synchronized(writeLock){
            // Length prefix and body go out in one write under the lock, so two threads cannot
            // interleave halves of frames.
            ByteArrayOutputStream o = new ByteArrayOutputStream(); wVarint(o, msg.length); o.write(msg);
            cmdOut.write(o.toByteArray()); cmdOut.flush();
        }
    }
    private byte[] buildRemoteConfigure(){
        ByteArrayOutputStream dev = new ByteArrayOutputStream();
        try { wStr(dev,1,"MaxTV Control"); wStr(dev,2,"MaxTV"); wInt(dev,3,1);
              wStr(dev,4,"1"); wStr(dev,5,"com.qualefen.control"); wStr(dev,6,"1.0.0"); } catch(Exception e){}
        ByteArrayOutputStream cfg = new ByteArrayOutputStream();
        // The configure reply nests the device description under field 2 of a sub-message that is
        // itself field 1 of the outer message.
        wInt(cfg, 1, 622); wBytes(cfg, 2, dev.toByteArray());
        ByteArrayOutputStream m = new ByteArrayOutputStream(); wBytes(m, 1, cfg.toByteArray());
        return m.toByteArray();
    }
    private byte[] buildRemoteSetActive(){
        ByteArrayOutputStream payload = new ByteArrayOutputStream(); wInt(payload, 1, 622);
        ByteArrayOutputStream m = new ByteArrayOutputStream(); wBytes(m, 2, payload.toByteArray());
        return m.toByteArray();
    }
    private byte[] buildPingResponse(int v1){
        ByteArrayOutputStream p = new ByteArrayOutputStream(); wInt(p, 1, v1);
        ByteArrayOutputStream m = new ByteArrayOutputStream(); wBytes(m, 9, p.toByteArray());
        return m.toByteArray();
    }
    private byte[] buildKeyInject(int keycode){
        ByteArrayOutputStream k = new ByteArrayOutputStream();
        wInt(k, 1, keycode); wInt(k, 2, 3);
        ByteArrayOutputStream m = new ByteArrayOutputStream(); wBytes(m, 10, k.toByteArray());
        return m.toByteArray();
    }

    /* ===== TLS + secreto ===== */
    private synchronized void ensureKey() throws Exception {
        // Loaded or generated once per instance; synchronized so two connecting threads cannot
        // both create a key file.
        if (softKs != null) return;
        File f = new File(ctx.getFilesDir(), "atv.p12");
        // An existing key file is reused across runs, so later connections present the same
        // certificate whose key went into the PIN hash.
        if (f.exists()) { softKs = KeyStore.getInstance("PKCS12"); FileInputStream in = new FileInputStream(f);
            try { softKs.load(in, "".toCharArray()); } finally { in.close(); } return; }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA"); kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair(); X500Name dn = new X500Name("CN=atvremote, O=MaxTV");
        // Validity starts one day in the past (86400000 ms) and ends 788400000000 ms, 9125 days,
        // after now.
        Date from = new Date(System.currentTimeMillis()-86400000L);
        Date to = new Date(System.currentTimeMillis()+788400000000L);
        // Self-signed: subject and issuer are the same name, and the serial number is the creation
        // time in milliseconds.
        X509v3CertificateBuilder cb = new X509v3CertificateBuilder(dn, BigInteger.valueOf(System.currentTimeMillis()), from, to, dn, SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        ContentSigner sig = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(cb.build(sig));
        softKs = KeyStore.getInstance("PKCS12"); softKs.load(null,null);
        softKs.setKeyEntry("atv", kp.getPrivate(), "".toCharArray(), new Certificate[]{cert});
        FileOutputStream out = new FileOutputStream(f); try { softKs.store(out, "".toCharArray()); } finally { out.close(); }
    }
    private X509Certificate clientCert() throws Exception { ensureKey(); return (X509Certificate) softKs.getCertificate("atv"); }
    // paired: certificado de la TV guardado al emparejar; null al emparejar, donde el PIN prueba la clave de la TV
    private SSLContext buildContext(final String paired) throws Exception {
        // The key manager offers the stored client certificate whenever the TV asks for one.
        ensureKey(); KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509"); kmf.init(softKs, "".toCharArray());
        TrustManager[] trust = new TrustManager[]{ new X509TrustManager(){
            public void checkClientTrusted(X509Certificate[] c, String a){}
            public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                // With a stored certificate the TV's leaf must match it byte for byte after the
                // same Base64 encoding; with null any chain is accepted.
                if (paired != null && (c == null || c.length == 0 || !paired.equals(Base64.encodeToString(c[0].getEncoded(), Base64.NO_WRAP))))
                    throw new CertificateException("no es la TV emparejada"); }
            public X509Certificate[] getAcceptedIssuers(){ return new X509Certificate[0]; } } };
        SSLContext sc = SSLContext.getInstance("TLS"); sc.init(kmf.getKeyManagers(), trust, new SecureRandom()); return sc;
    }
    private byte[] secret(String code) throws Exception {
        // Both keys are assumed to be RSA; the casts throw otherwise and sendPin reports
        // badsecret.
        RSAPublicKey cpub = (RSAPublicKey) clientCert().getPublicKey(); RSAPublicKey spub = (RSAPublicKey) serverCert.getPublicKey();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Order matters: client modulus, client exponent, server modulus, server exponent, each as
        // unsigned big-endian bytes.
        md.update(unsigned(cpub.getModulus())); md.update(unsigned(cpub.getPublicExponent()));
        md.update(unsigned(spub.getModulus())); md.update(unsigned(spub.getPublicExponent()));
        // Only the characters after the check byte are hashed: "A1B2C3" adds the bytes 0xB2 and
        // 0xC3.
        md.update(hex(code.substring(2))); return md.digest();
    }
    /**
     * BigInteger adds a 0x00 sign byte when the top bit is set; it is stripped so a 2048-bit
     * modulus hashes as exactly 256 bytes.
     */
    private static byte[] unsigned(BigInteger v){ byte[] a = v.toByteArray(); if (a.length>1 && a[0]==0){ byte[] r=new byte[a.length-1]; System.arraycopy(a,1,r,0,r.length); return r;} return a; }
    /**
     * Caps output at 120 bytes (240 hex characters) to keep the rolling log short.
     */
    private static String toHex(byte[] b){ StringBuilder s=new StringBuilder(); int n=Math.min(b.length,120);
        for(int i=0;i<n;i++) s.append(String.format("%02x",b[i]&0xff)); return s.toString(); }
    /**
     * Reads pairs of hex digits; a trailing odd digit is ignored.
     */
    private static byte[] hex(String s){ int n=s.length()/2; byte[] r=new byte[n];
        for(int i=0;i<n;i++) r[i]=(byte)Integer.parseInt(s.substring(i*2,i*2+2),16); return r; }
    /**
     * The length is a single byte, since write(int) keeps only the low 8 bits, so each pairing
     * message must stay under 256 bytes.
     */
    private void sendFramed(byte[] msg) throws Exception { pairOut.write(msg.length); pairOut.write(msg); pairOut.flush(); }
    /**
     * Reads a one-byte length and then the body; a status of 0 or 200 passes and anything else
     * aborts the pairing step.
     */
    private byte[] readFramed() throws Exception { int len = pairIn.read(); if(len<0) throw new Exception("conexion cerrada por la TV"); byte[] b=readN(pairIn,len); int st=status(b); if(st!=0 && st!=200) throw new Exception("estado " + st); return b; }
    /**
     * Loops because a single read may return fewer bytes than requested.
     */
    private static byte[] readN(InputStream in,int len) throws Exception { byte[] b = new byte[len]; int off=0; while(off<len){ int r=in.read(b,off,len-off); if(r<0) throw new Exception("EOF"); off+=r; } return b; }
    /**
     * Returns -1 on end of stream even in the middle of a varint, which doConnect treats as the
     * connection closing.
     */
    private static int readVarintStream(InputStream in) throws Exception {
        long r=0; int shift=0;
        for(;;){ int by=in.read(); if(by<0) return -1; r |= ((long)(by&0x7f))<<shift; if((by&0x80)==0) break; shift+=7; }
        return (int) r;
    }

    // proto helpers
    private static byte[] subBytes(byte[] b,int wantField){
        // Returns the body of the first length-delimited occurrence of the wanted field, or null
        // when it is absent.
        int i=0;
        while(i<b.length){ long[] t=varint(b,i); long tag=t[0]; i=(int)t[1]; int field=(int)(tag>>3); int wt=(int)(tag&7);
            if(wt==2){ long[] l=varint(b,i); int ln=(int)l[0]; i=(int)l[1]; if(field==wantField){ byte[] r=new byte[ln]; System.arraycopy(b,i,r,0,ln); return r; } i+=ln; }
            else if(wt==0){ long[] v=varint(b,i); i=(int)v[1]; } else if(wt==5) i+=4; else if(wt==1) i+=8; else break; }
        return null;
    }
    /**
     * Absent fields and decoding failures both give an empty string.
     */
    private static String subStr(byte[] b,int field){ byte[] x=subBytes(b,field); try { return x==null?"":new String(x,"UTF-8"); } catch(Exception e){ return ""; } }
    private static int subInt(byte[] b, int wantField){
        int i=0;
        while(i<b.length){ long[] t=varint(b,i); long tag=t[0]; i=(int)t[1]; int field=(int)(tag>>3); int wt=(int)(tag&7);
            // Returns the first varint with the wanted field number; a missing field yields 0,
            // indistinguishable from a real 0.
            if(wt==0){ long[] v=varint(b,i); i=(int)v[1]; if(field==wantField) return (int)v[0]; }
            else if(wt==2){ long[] l=varint(b,i); i=(int)l[1]+(int)l[0]; } else if(wt==5) i+=4; else if(wt==1) i+=8; else break; }
        return 0;
    }
    private static int status(byte[] b){
        // Starts at 200 so a reply without field 2 counts as success.
        int i=0, status=200;
        while(i<b.length){ long[] t=varint(b,i); long tag=t[0]; i=(int)t[1]; int field=(int)(tag>>3); int wt=(int)(tag&7);
            if(wt==0){ long[] v=varint(b,i); i=(int)v[1]; if(field==2) status=(int)v[0]; }
            else if(wt==2){ long[] l=varint(b,i); i=(int)l[1]+(int)l[0]; } else if(wt==5) i+=4; else if(wt==1) i+=8; else break; }
        return status;
    }
    /**
     * Returns the decoded value and the index just past it; there is no bounds check, so a
     * truncated buffer throws ArrayIndexOutOfBoundsException.
     */
    private static long[] varint(byte[] b,int i){ long r=0; int shift=0; for(;;){ int by=b[i++]&0xff; r |= ((long)(by&0x7f))<<shift; if((by&0x80)==0) break; shift+=7; } return new long[]{r,i}; }
    /**
     * Seven bits per byte, low group first, high bit marking continuation: 300 is written as 0xAC
     * 0x02.
     */
    private static void wVarint(ByteArrayOutputStream o,long v){ while((v & ~0x7FL)!=0){ o.write((int)((v&0x7F)|0x80)); v>>>=7; } o.write((int)(v&0x7F)); }
    /**
     * Field 21 with wire type 2 gives (21<<3)|2 = 170.
     */
    private static void wTag(ByteArrayOutputStream o,int field,int wt){ wVarint(o,(field<<3)|wt); }
    private static void wInt(ByteArrayOutputStream o,int field,long val){ wTag(o,field,0); wVarint(o,val); }
    /**
     * Length-delimited field: tag, varint byte count, then the raw bytes.
     */
    private static void wBytes(ByteArrayOutputStream o,int field,byte[] b){ wTag(o,field,2); wVarint(o,b.length); o.write(b,0,b.length); }
    /**
     * Strings are sent as UTF-8, so the length prefix counts bytes, not characters.
     */
    private static void wStr(ByteArrayOutputStream o,int field,String s) throws Exception { wBytes(o,field,s.getBytes("UTF-8")); }

    // pairing msgs
    private byte[] buildPairingRequest(String service,String client) throws Exception {
        ByteArrayOutputStream in=new ByteArrayOutputStream(); wStr(in,1,service); wStr(in,2,client);
        // Every pairing message carries the same header, varint fields 1=2 and 2=200, with its
        // body under a distinct field: 10, 20, 30 or 40.
        ByteArrayOutputStream m=new ByteArrayOutputStream(); wInt(m,1,2); wInt(m,2,200); wBytes(m,10,in.toByteArray());
        return m.toByteArray();
    }
    private byte[] buildPairingOption(){
        // Option and configuration share the same encoding sub-message, {1=3, 2=6}.
        ByteArrayOutputStream enc=new ByteArrayOutputStream(); wInt(enc,1,3); wInt(enc,2,6);
        ByteArrayOutputStream opt=new ByteArrayOutputStream(); wBytes(opt,1,enc.toByteArray()); wInt(opt,3,1);
        ByteArrayOutputStream m=new ByteArrayOutputStream(); wInt(m,1,2); wInt(m,2,200); wBytes(m,20,opt.toByteArray());
        return m.toByteArray();
    }
    private byte[] buildPairingConfiguration(){
        // Same encoding as in buildPairingOption, but here followed by field 2 instead of field 3.
        ByteArrayOutputStream enc=new ByteArrayOutputStream(); wInt(enc,1,3); wInt(enc,2,6);
        ByteArrayOutputStream cfg=new ByteArrayOutputStream(); wBytes(cfg,1,enc.toByteArray()); wInt(cfg,2,1);
        ByteArrayOutputStream m=new ByteArrayOutputStream(); wInt(m,1,2); wInt(m,2,200); wBytes(m,30,cfg.toByteArray());
        return m.toByteArray();
    }
    private byte[] buildPairingSecret(byte[] hash){
        // The 32-byte SHA-256 result from secret() goes in unchanged as field 1.
        ByteArrayOutputStream sec=new ByteArrayOutputStream(); wBytes(sec,1,hash);
        ByteArrayOutputStream m=new ByteArrayOutputStream(); wInt(m,1,2); wInt(m,2,200); wBytes(m,40,sec.toByteArray());
        return m.toByteArray();
    }
}
