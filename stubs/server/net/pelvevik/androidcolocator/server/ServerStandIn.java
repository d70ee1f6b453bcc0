/*
 * Stand-in for the library's server, which is not here. It listens on wss://localhost:PORT/socket/<apiKey>
 * with a self-signed certificate for localhost, assigns a device id to a client that has none, sends
 * it the settings it was given (a ServerMessage written as JSON) and prints one line for each item
 * that the client sends. Run: ServerStandIn PORT SETTINGS.json
 */
package net.pelvevik.androidcolocator.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.squareup.wire.Wire;

import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.GlobalSettings;
import net.pelvevik.androidcolocator.messaging.ServerMessage;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okio.ByteString;

public class ServerStandIn extends WebSocketServer {
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(ByteString.class,
            (JsonDeserializer<ByteString>) (json, type, context) -> ByteString.decodeHex(json.getAsString())).create();

    public final ServerMessage settings;
    private final CountDownLatch started = new CountDownLatch(1);
    /** The query of each connection, and each ClientMessage received, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    public final List<ClientMessage> received = new CopyOnWriteArrayList<>();
    public volatile int closed;

    public ServerStandIn(int port, String settingsJson) throws Exception {
        super(new InetSocketAddress("localhost", port));
        settings = parse(settingsJson);
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()));
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
    }

    /** Starts a server on the port (0: a free one) and waits until it listens. */
    public static ServerStandIn start(int port, String settingsJson) throws Exception {
        ServerStandIn server = new ServerStandIn(port, settingsJson);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("server did not start on port " + port);
        }
        return server;
    }

    public static ServerMessage parse(String json) {
        return GSON.fromJson(json, ServerMessage.class);
    }

    /** Sends a ServerMessage, written as JSON, to every client connected. */
    public void send(String json) {
        broadcast(parse(json).toByteArray());
    }

    @Override
    public void onStart() {
        System.out.println("server: listening on port " + getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        if (!resource.startsWith("/socket/")) {
            conn.close(1008, "no such path");
            return;
        }
        String query = resource.contains("?") ? resource.substring(resource.indexOf('?') + 1) : "";
        System.out.println("server: connected " + resource);
        queries.add(query);
        if (!("&" + query).contains("&id=")) {
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            conn.send(new ServerMessage.Builder()
                    .globalSettings(new GlobalSettings.Builder().id(ByteString.of(id)).build())
                    .build().toByteArray());
        }
        conn.send(settings.toByteArray());
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        try {
            ClientMessage message = new Wire().parseFrom(array, ClientMessage.class);
            for (Object item : items(message)) {
                System.out.println("server: received " + item);
            }
            received.add(message);
        } catch (IOException e) {
            System.out.println("server: undecodable frame " + e);
        }
    }

    private static List<Object> items(ClientMessage message) {
        List<Object> items = new ArrayList<>();
        items.addAll(message.alias);
        items.addAll(message.userInputLocationMessage);
        items.addAll(message.locationMessage);
        items.addAll(message.wifiMessage);
        items.addAll(message.wifiRttMessage);
        items.addAll(message.ibeaconMessage);
        items.addAll(message.eddystonemessage);
        items.addAll(message.bluetoothMessage);
        if (message.capability != null) {
            items.add(message.capability);
        }
        if (message.battery != null) {
            items.add(message.battery);
        }
        if (message.surveryMode != null) {
            items.add("surveyMode=" + message.surveryMode);
        }
        return items;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("server: closed " + code + " " + reason);
        closed++;
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("server: error " + ex);
    }

    /**
     * The key of the keystore that javax.net.ssl.trustStore names, through which the client trusts
     * this server. keytool makes it when it is first needed.
     */
    private static synchronized SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("javax.net.ssl.trustStore"));
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!file.exists()) {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", password, "-keypass", password).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
