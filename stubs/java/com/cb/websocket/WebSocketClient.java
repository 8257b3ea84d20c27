/*
 * Each callback calls the listener without a null check, so setListener must come before
 * connectBlocking; sendBinary and sendPing likewise need a prior connectBlocking, and a failed or
 * interrupted connect is reported only through onError.
 */
package com.cb.websocket;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

/**
 * Stand-in for the WebSocket client library that the game was written against: the members that
 * Game calls, handing on to Java-WebSocket for the real connection.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private volatile Listener listener;
    private volatile org.java_websocket.client.WebSocketClient connection;

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns once the connection is open or has failed; a failure reaches the listener.
     */
    public void connectBlocking(final URI uri) {
        try {
            connection = new org.java_websocket.client.WebSocketClient(uri) {
                @Override
                public void onOpen(final ServerHandshake handshake) {
                    listener.onConnect();
                }

                @Override
                public void onMessage(final String message) {
                    listener.onMessage(message);
                }

                @Override
                public void onMessage(final ByteBuffer bytes) {
                    final byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    listener.onMessage(data);
                }

                @Override
                public void onClose(final int code, final String reason, final boolean remote) {
                    listener.onDisconnect(code, reason);
                }

                @Override
                public void onError(final Exception error) {
                    listener.onError(error);
                }
            };
            connection.connectBlocking();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            listener.onError(e);
        } catch (final RuntimeException e) {
            listener.onError(e);
        }
    }

    public boolean isConnected() {
        final org.java_websocket.client.WebSocketClient current = connection;
        return current != null && current.isOpen();
    }

    public void sendBinary(final byte[] data) {
        connection.send(data);
    }

    public void sendPing() {
        connection.sendPing();
    }

    public void disconnect() {
        final org.java_websocket.client.WebSocketClient current = connection;
        if (current != null) {
            current.close();
        }
    }
}
