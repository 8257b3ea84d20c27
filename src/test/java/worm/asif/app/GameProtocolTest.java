/*
 * Drives a Game built on the render thread of a shared GameWindow against a local WebSocket server
 * that queues every binary message the game sends and replays byte buffers the tests assemble.
 * Each test gets a fresh server on a free port and a fresh Game whose callbacks feed the test's
 * fields: start calls bump a counter, end calls record their flag, and the direction callback
 * hands over the volatile steering values. Frames only advance when a test calls quantum, always
 * through the window's render thread, so incoming messages take effect only as tests step the
 * game. A separate test covers how App resolves the server URL from an HTTP gateway.
 */
package worm.asif.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import worm.asif.app.jdk8.BiConsumer;
import worm.asif.app.jdk8.Consumer;
import worm.asif.app.jdk8.Provider;

/**
 * A Game on the textures of the running App, talking to a scripted WebSocket server that records
 * what the game sends and sends exactly the bytes a test gives.
 */
public class GameProtocolTest {

    /**
     * Shared by all tests; opening the window once keeps the App's textures and GL context alive
     * for every Game built here.
     */
    private static GameWindow window;

    private ScriptedServer server;
    private Game game;
    /**
     * Holds the flag of each end callback in order, so a test can tell whether the game ended at
     * all, how many times, and with which flag; it is synchronized because the callback and the
     * assertions may run on different threads.
     */
    private final List<Boolean> ended = Collections.synchronizedList(new ArrayList<Boolean>());
    private final AtomicInteger started = new AtomicInteger();
    /**
     * Read by the direction callback each time the game asks for input, so a test steers by
     * assigning this field and the change shows up in the next message the game sends.
     */
    private volatile float dir;
    private volatile boolean haste;

    @BeforeClass
    public static void openWindow() throws Exception {
        window = new GameWindow(Files.createTempDirectory("prefs").toString());
    }

    @AfterClass
    public static void closeWindow() throws Exception {
        window.close();
    }

    @Before
    public void startGame() throws Exception {
        // Replaced before every test so messages left over from an earlier test can never reach
        // the next test's queue.
        server = new ScriptedServer();
        server.start();
        // The server binds asynchronously; its port is only known after onStart, so the URL can't
        // be built until the latch opens.
        assertTrue(server.bound.await(5, TimeUnit.SECONDS));
        game = newGame("ws://localhost:" + server.getPort() + "/");
    }

    @After
    public void stopServer() throws Exception {
        // Waits up to one second for connections to close so the next test's server starts without
        // a client still attached to this one.
        server.stop(1000);
    }

    @Test
    public void gatewayJsonNamesTheServerAndAMissingGatewayGivesNoUrl() throws Exception {
        // Port 0 lets the system choose a free port; the handler answers every path with the same
        // JSON body.
        final HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws java.io.IOException {
                final byte[] body = "{\"wormy\":\"ws://localhost:9/\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        gateway.start();
        final String url = "http://localhost:" + gateway.getAddress().getPort() + "/server";
        // App.WORMY_URL_PROVIDER finds the gateway through this property, so it must be set before
        // the provider is asked.
        System.setProperty("wormy.gateway", url);
        assertEquals("ws://localhost:9/", urlFromGateway());
        gateway.stop(0);
        // With the gateway stopped, the request can't succeed and the provider is expected to fall
        // back to this fixed text.
        assertEquals("no-server-url", urlFromGateway());
    }

    @Test
    public void startSendsHelloThenTheDirectionByteOnlyWhenItChanges() throws Exception {
        game.api_setSkin(5);
        assertTrue(game.api_start("Bob"));
        // The hello message goes out before any direction; its layout here also fixes where the
        // name starts, which the reconnect test relies on.
        assertArrayEquals(new byte[]{(byte) 0x81, 0x08, (byte) 0xFC, 5, 0, 'B', 0, 'o', 0, 'b'}, server.next());

        dir = (float) Math.PI;
        assertArrayEquals(new byte[]{64}, server.next());
        dir = (float) Math.PI + 0.01f;
        // A change of 0.01 rad is expected to yield the same byte as before, so nothing may be
        // sent within 400 ms.
        assertNull(server.received.poll(400, TimeUnit.MILLISECONDS));
        haste = true;
        // Only the haste flag changed here, yet the game must send a new byte, so haste is part of
        // what is compared.
        assertArrayEquals(new byte[]{(byte) 0xC0}, server.next());
        dir = (float) Math.PI / 2;
        assertArrayEquals(new byte[]{(byte) 0xA0}, server.next());
    }

    @Test
    public void connectedGamePingsEveryFiveSeconds() throws Exception {
        assertTrue(game.api_start("Pinger"));
        server.next();
        final long t0 = System.currentTimeMillis();
        // Of these three frames only the last is more than five seconds after the first; expecting
        // exactly two pings means the 4000 ms frame must not ping while the 5001 ms one must.
        quantum(t0);
        quantum(t0 + 4000);
        quantum(t0 + 5001);
        window.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.pings.get() >= 2;
            }
        }, 3000);
        assertEquals(2, server.pings.get());
    }

    @Test
    public void firstFrameStartsTheGameAndEachListOfTheFrameIsApplied() throws Exception {
        assertTrue(game.api_start("Me"));
        server.next();
        // A parameters message followed by one frame; the frame carries several lists, each closed
        // by a zero byte, in the order the game reads them.
        final ByteBuffer params = message(0x00).putShort((short) 7).putFloat(50f);
        final ByteBuffer frame = message(0x01).putShort((short) 100);
        final int portionA = 0x4000C000;
        final int portionB = 0x80008000;
        frame.put((byte) 2).putInt(portionA);
        int24(frame, 0.3f);
        frame.put((byte) 3).putInt(portionB);
        int24(frame, 0.3f);
        frame.put((byte) 81);
        frame.put((byte) 1).putInt(portionA);
        frame.put((byte) 1).putInt(portionB).putShort((short) 7);
        frame.put((byte) 1).putShort((short) 9).put((byte) 2).put((byte) 3).putChar('B').putChar('o').putChar('t');
        frame.put((byte) 0);
        frame.put((byte) 1).putShort((short) 9).putFloat(1f).put((byte) 3);
        for (int i = 0; i < 3; i++) {
            int24(frame, 10f - i);
            int24(frame, -5f);
        }
        frame.put((byte) 0);
        frame.put((byte) 1).putShort((short) 9).put((byte) 0x03).putFloat(1.5f);
        int24(frame, 11f);
        int24(frame, -5f);
        frame.put((byte) 0);
        frame.put((byte) 0x02).putFloat(0.5f);
        int24(frame, 2f);
        int24(frame, 3f);
        frame.put((byte) 1).put((byte) 1).put((byte) 40);
        // Both messages go out back to back, so the game has to apply the parameters before it
        // reads the frame.
        server.send(params, frame);
        quantumUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game.isPlaying();
            }
        });

        assertTrue(game.isPlaying());
        // The start callback fires once, on the first frame.
        assertEquals(1, started.get());
        assertEquals(7, game.getWormThis().getId());
        assertEquals(50f, game.getWorldRadius(), 0f);
        assertTrue(game.getPortionsDict().get(portionA).isEaten());
        assertTrue(game.getPortionsDict().get(portionB).isEaten());
        assertEquals(25.5f, game.getPortionsDict().get(portionA).pointDrawenX, 0.01f);
        assertEquals(-25.5f, game.getPortionsDict().get(portionA).pointDrawenY, 0.01f);
        assertEquals(81, game.getPortionsDict().get(portionB).getSkin());
        final Worm bot = game.getWormsDict().get((short) 9);
        assertEquals("Bot", bot.getName());
        assertEquals(2, bot.getSkin());
        assertTrue(bot.isVisible());
        assertEquals(150f, bot.getScore(), 0.01f);
        assertEquals(50f, game.getWormThis().getScore(), 0.01f);
        assertEquals(1, game.scoreChangeManager.getEntries().size());
        assertEquals(25, game.scoreChangeManager.getEntries().get(0).getChangeVal());
        final Ability ability = game.getWormThis().getAbilities().get((byte) 1);
        assertTrue(ability.isEnabled());
        assertEquals(0.4f, ability.getPercentLeft(), 0.001f);

        // A second frame whose lists are all empty must switch the ability off without firing the
        // start callback again.
        server.send(message(0x01).putShort((short) 100).put(new byte[8]).put((byte) 0).put(new byte[6]).put((byte) 0));
        quantumUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ability.isEnabled();
            }
        });
        assertEquals(1, started.get());
    }

    @Test
    public void scoreBoardWithFewerThanTenEntriesClearsTheRest() throws Exception {
        // A full ten-entry board is sent first so that the shorter board that follows has old rows
        // to overwrite.
        final ByteBuffer full = message(0x03).putShort((short) 12).putShort((short) 11).put((byte) 10);
        for (int i = 0; i < 10; i++) {
            full.putShort((short) i).putFloat(100.7f - i);
        }
        final ByteBuffer two = message(0x03).putShort((short) 3).putShort((short) 2).put((byte) 2);
        two.putShort((short) 4).putFloat(12.9f).putShort((short) 7).putFloat(3f);
        assertTrue(game.api_start("Board"));
        server.next();
        server.send(full, two);
        quantumUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game.getWormThisRankOf() == 3;
            }
        });

        assertEquals(3, game.getWormThisRankOf());
        assertEquals(2, game.getWormThisRank());
        final ScoreEntry[] board = game.getScoreModel();
        assertEquals(4, board[0].wormId);
        // The score sent as 12.9 is expected to appear as 12, so the board drops the fraction.
        assertEquals(12f, board[0].score, 0f);
        assertTrue(board[1].exists);
        for (int i = 2; i < 10; i++) {
            assertFalse(board[i].exists);
        }
    }

    @Test
    public void ownDeathEndsTheGameOnceWithTheResult() throws Exception {
        assertTrue(game.api_start("Doomed"));
        server.next();
        final ByteBuffer params = message(0x00).putShort((short) 3).putFloat(50f);
        // Two identical death frames are sent; the end callback must still fire only once.
        server.send(params, deathFrame(), deathFrame());
        quantumUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !game.getWormThis().isAlive();
            }
        });
        // One more frame after the death is seen lets the game finish ending before the asserts.
        quantum(System.currentTimeMillis());

        assertFalse(game.isPlaying());
        assertFalse(game.getWormThis().isAlive());
        // True is the flag the game passes when its own worm dies, as opposed to false for a lost
        // connection.
        assertEquals(Collections.singletonList(true), ended);
    }

    @Test
    public void lostConnectionEndsTheGameAndPlayWorksAgain() throws Exception {
        assertTrue(game.api_start("Lost"));
        server.next();
        // Closing from the server side stands for a dropped connection.
        server.client.close();
        quantumUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ended.isEmpty();
            }
        });
        assertEquals(Collections.singletonList(false), ended);
        assertTrue(game.api_start("Again"));
        // Reading a big-endian char at offset 4 gives the first name character, as in the hello
        // layout checked earlier, so this shows a fresh hello went out under the new name.
        assertEquals('A', ByteBuffer.wrap(server.next()).getChar(4));
    }

    @Test
    public void unreachableServerEndsTheGame() throws Exception {
        // Nothing listens on port 1, so the connection attempt fails and the game has to end with
        // a false flag.
        final Game lonely = newGame("ws://localhost:1/");
        assertTrue(lonely.api_start("Nobody"));
        window.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This game isn't the one quantumUntil steps, so the condition advances it itself
                // on every poll.
                lonely.quantum(System.currentTimeMillis(), 16);
                return !ended.isEmpty();
            }
        }, 5000);
        assertEquals(Collections.singletonList(false), ended);
        assertFalse(lonely.isPlaying());
    }

    /**
     * One frame with empty lists except a single entry carrying this worm's id 3, matching the id
     * in the parameters sent with it.
     */
    private ByteBuffer deathFrame() {
        final ByteBuffer frame = message(0x01).putShort((short) 100).put(new byte[4]);
        frame.put((byte) 1).putShort((short) 3);
        frame.put(new byte[3]).put((byte) 0).put(new byte[6]).put((byte) 0);
        return frame;
    }

    private Game newGame(final String url) throws Exception {
        // The Game is constructed on the render thread, where the App's textures live.
        final Game created = window.call(new Callable<Game>() {
            @Override
            public Game call() {
                return new Game(window.app.getTextures(),
                        new Provider<String>() {
                            @Override
                            public void get(final Consumer<String> consumer) {
                                consumer.accept(url);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                started.incrementAndGet();
                            }
                        },
                        new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean showAds) {
                                ended.add(showAds);
                            }
                        },
                        new Consumer<BiConsumer<Float, Boolean>>() {
                            @Override
                            public void accept(final BiConsumer<Float, Boolean> callback) {
                                // The current volatile values are read at the moment the game
                                // asks, so a test's later assignment shows up in the next request.
                                callback.accept(dir, haste);
                            }
                        });
            }
        });
        // init runs after construction and before any test step, on the calling thread.
        created.init();
        return created;
    }

    private String urlFromGateway() {
        final String[] url = new String[1];
        // The result is read right after get returns, so it only shows a value if the provider
        // called the consumer before returning; otherwise the method returns null.
        App.WORMY_URL_PROVIDER.get(new Consumer<String>() {
            @Override
            public void accept(final String value) {
                url[0] = value;
            }
        });
        return url[0];
    }

    /** Runs frames of the game until the condition holds. */
    private void quantumUntil(final Callable<Boolean> condition) throws Exception {
        window.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each poll, roughly every 50 ms up to five seconds, advances the game one step at
                // wall-clock time before checking the condition on the render thread.
                game.quantum(System.currentTimeMillis(), 16);
                return condition.call();
            }
        }, 5000);
    }

    private void quantum(final long timeMs) throws Exception {
        window.call(new Callable<Void>() {
            @Override
            public Void call() {
                game.quantum(timeMs, 16);
                return null;
            }
        });
    }

    private static ByteBuffer message(final int command) {
        // The command byte comes first; the buffer stays in write mode and is flipped only in
        // send, so it must not be written to afterwards.
        return ByteBuffer.allocate(1024).put((byte) command);
    }

    /** A coordinate as the protocol carries it: -10000..10000 on 24 unsigned bits. */
    private static void int24(final ByteBuffer buffer, final float value) {
        // The value is scaled from -10000..10000 onto 0..2^24 around the midpoint 8388608; for
        // example 10f gives round(1.001 * 8388608) = 8396997, written as its three low bytes, high
        // byte first.
        final int raw = Math.round((value / 10000f + 1f) * 8388608f);
        buffer.put((byte) (raw >> 16)).put((byte) (raw >> 8)).put((byte) raw);
    }

    private static final class ScriptedServer extends WebSocketServer {
        /**
         * Binary messages in the order they arrived; text messages are dropped.
         */
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        final AtomicInteger pings = new AtomicInteger();
        final CountDownLatch bound = new CountDownLatch(1);
        volatile WebSocket client;

        ScriptedServer() {
            // Binds to a free port on localhost; getPort gives the real one after onStart.
            super(new InetSocketAddress("localhost", 0));
        }

        byte[] next() throws InterruptedException {
            // A three-second wait that fails the test with an assertion rather than returning
            // null.
            final byte[] message = received.poll(3, TimeUnit.SECONDS);
            if (message == null) {
                throw new AssertionError("nothing received");
            }
            return message;
        }

        void send(final ByteBuffer... messages) {
            for (final ByteBuffer message : messages) {
                // Flip turns the buffer from writing to reading so exactly the bytes written are
                // sent; flipping the same buffer a second time would cut it to nothing, so each
                // buffer can be sent only once.
                message.flip();
                client.send(message);
            }
        }

        @Override
        public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
            // Only the latest connection is kept, and every send goes to it.
            client = conn;
        }

        @Override
        public void onClose(final WebSocket conn, final int code, final String reason, final boolean remote) {
        }

        @Override
        public void onMessage(final WebSocket conn, final String message) {
        }

        @Override
        public void onMessage(final WebSocket conn, final ByteBuffer message) {
            // Copies the bytes out because the buffer may be reused after this callback returns.
            final byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            received.add(bytes);
        }

        @Override
        public void onWebsocketPing(final WebSocket conn, final Framedata frame) {
            pings.incrementAndGet();
            // The default handling still answers the ping, so the game sees a normal pong.
            super.onWebsocketPing(conn, frame);
        }

        @Override
        public void onError(final WebSocket conn, final Exception ex) {
        }

        @Override
        public void onStart() {
            // Opens the latch that startGame waits on.
            bound.countDown();
        }
    }
}
