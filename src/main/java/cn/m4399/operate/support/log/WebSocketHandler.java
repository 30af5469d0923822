package cn.m4399.operate.support.log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class WebSocketHandler extends Handler {
    /**
     * Concurrent, because publish offers and onOpen polls on different threads.
     */
    private final Queue<String> logMsgQueue = new ConcurrentLinkedQueue<>();
    private final LogPropertyReader logProps;
    private final LogWsClient logWsClient;

    private int port;
    private String host;
    private String wsId;

    public WebSocketHandler() {
        logProps = new LogPropertyReader(WebSocketHandler.this.getClass().getName());
        configure();
        URI serverUri = null;
        LogWsClient wsClient = null;
        try {
            String uri = String.format(
                    Locale.getDefault(), "ws://%s:%d?ws_id=%s&type=log_ss", host, port, wsId);
            serverUri = new URI(uri);
            wsClient = new LogWsClient(serverUri);
            // Starts the connection without waiting for it to open. Messages published before it
            // opens are queued.
            wsClient.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        logWsClient = wsClient;
    }

    private void configure() {
        setLevel(logProps.getLevel("level", Level.ALL));
        setFilter(logProps.getFilter("filter", null));
        setFormatter(logProps.getFormatter("formatter", new JSONFormatter()));
        try {
            setEncoding(logProps.getString("encoding", "utf-8"));
        } catch (Exception e) {
            try {
                setEncoding(null);
            } catch (Exception ex) {
                // doing a setEncoding with null should always work.
            }
        }

        // Port falls back to 3000 and ws_id to an empty string.
        port = logProps.getInt("port", 3000);
        host = logProps.getString("host", "203.0.113.4");
        wsId = logProps.getString("ws_id", "");

        // Diagnostics go to standard output rather than a logger, so they cannot re-enter this
        // handler.
        printf("WebSocketHandler props, level: %s, filter: %s, formatter: %s, host: %s, port: %d\n",
                getLevel().getName(), getFilter(), getFormatter().toString(), host, port);
    }

    private void printf(String format, Object... args) {
        System.out.printf(format, args);
    }

    /**
     * Zero at start, so the first attempt is never throttled.
     */
    private long lastTryReconnectAt;

    // Try reconnect after 20s
    private void tryConnect() {
        long now = System.currentTimeMillis();
        // At most one reconnect attempt per 20 seconds.
        if (now - lastTryReconnectAt < 20 * 1000) {
            return;
        }

        // No reconnect while the client is still in NOT_YET_CONNECTED state.
        if (logWsClient.getReadyState() == ReadyState.NOT_YET_CONNECTED) {
            return;
        }

        // Recorded before the attempt, so a failing reconnect still starts the 20-second wait.
        lastTryReconnectAt = now;
        try {
            logWsClient.reconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws SecurityException {
        logWsClient.close();
    }

    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }

        String msg;
        try {
            // Format first.
            msg = getFormatter().format(record);
        } catch (Exception e) {
            // We don't want to throw an exception here, but we report the
            // exception to any registered ErrorManager.
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }

        try {
            // Empty or null messages are dropped.
            if (msg != null && msg.length() > 0) {
                if (logWsClient.isOpen()) {
                    logWsClient.send(msg);
                } else {
                    tryConnect();

                    // Limited size for queue, if server can't connect temporarily
                    if (logMsgQueue.size() < 64) {
                        logMsgQueue.offer(msg);
                    }
                }
            }
        } catch (Exception ex) {
            reportError(null, ex, ErrorManager.WRITE_FAILURE);
        }

        flush();
    }

    private class LogWsClient extends WebSocketClient {
        public LogWsClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake shakedata) {
            printf("[Open] %s\n", getURI().toString());

            // Re-send all queued messages, after reconnected successfully.
            while (!logMsgQueue.isEmpty()) {
                // Sends in FIFO order. Messages offered while draining are also sent if they
                // arrive before the queue empties.
                send(logMsgQueue.poll());
            }
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onClose(int code, String response, boolean closedByRemote) {
            // Only reported. Reconnection is attempted on a later publish.
            printf("[Close] Disconnected from server: %d, %s, %s(remote)\n", code, response, closedByRemote);
        }

        @Override
        public void onError(Exception ex) {
            printf("[Error] Error occurred: %s\n", ex.getMessage());
            ex.printStackTrace();
        }
    }
}
