/*
 * A client's first binary message that is at least four bytes long and starts with 0x81 creates a
 * Session attached to its socket. The Session sends the world parameters at once and then runs on
 * the shared single-thread ticker every TICK_MS; later one-byte messages only set the steer byte,
 * which the next tick reads. Each tick moves the player and bots, refills portions and sends a
 * frame, plus a mini-map and score board every tenth tick. Portions created or eaten between
 * frames wait in created and eaten until a frame writes and clears them, and only the first frame
 * announces the bots and full bodies. Closing a socket cancels its session, and stop shuts the
 * ticker down, so a new GameServer is needed after stop.
 */
package worm.asif.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import worm.asif.app.Worm;

/**
 * Stand-in for the game's server, which is not part of this project: an HTTP gateway on PORT that
 * answers {"wormy":"ws://localhost:PORT+1/"} and a WebSocket server on PORT+1 that speaks the
 * binary protocol of Game and RemoteMessageProcessor. Each connection plays in a world of its
 * own: the player's worm follows the direction byte (faster with haste), eats portions near its
 * head and grows, gets an ability from a power-up, a few named bots wander, and leaving the world
 * circle kills the player.
 */
public class GameServer {

    static final float WORLD_RADIUS = 60f;
    public static final int PORTIONS = 400;
    static final int POWER_UP_SKIN = 80;
    static final int TICK_MS = 100;
    public static final String[] BOT_NAMES = {"Nibbler", "Slinky", "Noodle", "Wiggles", "Zigzag"};
    /** Cells cut off each side of the 80 mini-map rows, as RemoteMessageProcessor reads them. */
    static final int[] MINI_MAP_OFFSET = {34, 29, 26, 24, 22, 20, 18, 17, 15, 14, 13, 12, 11, 10, 9, 8, 8, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 20, 22, 24, 26, 29, 34};

    private final HttpServer gateway;
    private final WebSocketServer sockets;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

    public GameServer(final int port) throws IOException {
        final String wormyUrl = "ws://localhost:" + (port + 1) + "/";
        gateway = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        gateway.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final byte[] body = ("{\"wormy\":\"" + wormyUrl + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        sockets = new WebSocketServer(new InetSocketAddress("localhost", port + 1)) {
            @Override
            public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
            }

            @Override
            public void onClose(final WebSocket conn, final int code, final String reason, final boolean remote) {
                final Session session = conn.getAttachment();
                if (session != null) {
                    session.stop();
                }
            }

            @Override
            public void onMessage(final WebSocket conn, final String message) {
            }

            @Override
            public void onMessage(final WebSocket conn, final ByteBuffer message) {
                Session session = conn.getAttachment();
                if (session == null && message.remaining() >= 4 && message.get(0) == (byte) 0x81) {
                    session = new Session(conn, message);
                    conn.setAttachment(session);
                } else if (session != null && message.remaining() == 1) {
                    session.steer(message.get(0));
                }
            }

            @Override
            public void onError(final WebSocket conn, final Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
            }
        };
        sockets.setReuseAddr(true);
    }

    public void start() throws InterruptedException {
        gateway.start();
        sockets.start();
    }

    public void stop() throws InterruptedException {
        ticker.shutdownNow();
        gateway.stop(0);
        sockets.stop(1000);
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new GameServer(port).start();
        System.out.println("Gateway: http://localhost:" + port + "/server  WebSocket: ws://localhost:" + (port + 1) + "/");
    }

    private static final class Mover {
        final short id;
        final String name;
        final int skin;
        float x, y, dir, weight;
        boolean haste;
        final Map<Byte, Integer> abilitiesMsLeft = new HashMap<>();

        Mover(final short id, final String name, final int skin, final float x, final float y, final float weight) {
            this.id = id;
            this.name = name;
            this.skin = skin;
            this.x = x;
            this.y = y;
            this.weight = weight;
        }

        void advance(final float speed) {
            x += Math.cos(dir) * speed * TICK_MS / 1000f;
            y += Math.sin(dir) * speed * TICK_MS / 1000f;
        }
    }

    /** One player's world, ticked every 100 ms. */
    private final class Session implements Runnable {
        private static final int ABILITY_MS = 10000;

        private final WebSocket conn;
        private final Random random = new Random();
        private final Mover player;
        private final List<Mover> bots = new ArrayList<>();
        private final Map<Integer, Integer> portions = new HashMap<>();
        private final List<Integer> created = new ArrayList<>();
        private final List<int[]> eaten = new ArrayList<>();
        private volatile int steerByte = -1;
        private boolean started;
        private boolean alive = true;
        private float sentWeight;
        private int tick;
        private final ScheduledFuture<?> task;

        Session(final WebSocket conn, final ByteBuffer hello) {
            this.conn = conn;
            hello.get();
            hello.getShort();
            final int skin = hello.get();
            final StringBuilder name = new StringBuilder();
            while (hello.remaining() >= 2) {
                name.append(hello.getChar());
            }
            final float[] start = randomPoint(WORLD_RADIUS * 0.5f);
            player = new Mover((short) 1, name.toString(), skin, start[0], start[1], 0.25f);
            player.dir = random.nextFloat() * 6.2831855f;
            sentWeight = player.weight;
            for (int i = 0; i < BOT_NAMES.length; i++) {
                final float[] p = randomPoint(WORLD_RADIUS * 0.8f);
                final Mover bot = new Mover((short) (10 + i), BOT_NAMES[i], i * 3, p[0], p[1], 0.3f + 0.4f * i);
                bot.dir = random.nextFloat() * 6.2831855f;
                bots.add(bot);
            }
            while (portions.size() < PORTIONS) {
                addPortion(random.nextInt(40) == 0);
            }
            final Packet params = new Packet(0x00);
            params.out.putShort(player.id).putFloat(WORLD_RADIUS);
            conn.send(params.bytes());
            task = ticker.scheduleAtFixedRate(this, 0, TICK_MS, TimeUnit.MILLISECONDS);
        }

        void steer(final byte value) {
            steerByte = value & 0xFF;
        }

        void stop() {
            task.cancel(false);
        }

        private float[] randomPoint(final float maxRadius) {
            final double angle = random.nextDouble() * Math.PI * 2;
            final double radius = Math.sqrt(random.nextDouble()) * maxRadius;
            return new float[]{(float) (Math.cos(angle) * radius), (float) (Math.sin(angle) * radius)};
        }

        /** A portion's id is its position: x in the low and y in the high 16 bits. */
        private void addPortion(final boolean powerUp) {
            final float[] p = randomPoint(WORLD_RADIUS * 0.97f);
            final float bordered = WORLD_RADIUS * 1.02f;
            final int qx = Math.round((p[0] / bordered + 1f) * 32768f) & 0xFFFF;
            final int qy = Math.round((p[1] / bordered + 1f) * 32768f) & 0xFFFF;
            final int id = qx | (qy << 16);
            if (!portions.containsKey(id)) {
                portions.put(id, powerUp ? POWER_UP_SKIN + random.nextInt(3) : random.nextInt(8));
                created.add(id);
            }
        }

        @Override
        public void run() {
            try {
                if (conn.isOpen()) {
                    tick();
                }
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
        }

        private void tick() {
            final int steer = steerByte;
            if (steer >= 0) {
                player.haste = (steer & 0x80) != 0;
                final float target = (steer & 0x7F) / 128f * 6.2831855f;
                float turn = (float) Math.atan2(Math.sin(target - player.dir), Math.cos(target - player.dir));
                turn = Math.max(-0.4f, Math.min(0.4f, turn));
                player.dir += turn;
            }
            boolean died = false;
            if (alive) {
                player.advance(player.haste ? 10f : 5f);
                eatNear(player);
                final Iterator<Map.Entry<Byte, Integer>> abilities = player.abilitiesMsLeft.entrySet().iterator();
                while (abilities.hasNext()) {
                    final Map.Entry<Byte, Integer> ability = abilities.next();
                    ability.setValue(ability.getValue() - TICK_MS);
                    if (ability.getValue() <= 0) {
                        abilities.remove();
                    }
                }
                if (Math.hypot(player.x, player.y) > WORLD_RADIUS) {
                    alive = false;
                    died = true;
                }
            }
            for (final Mover bot : bots) {
                bot.dir += (random.nextFloat() - 0.5f) * 0.3f;
                if (Math.hypot(bot.x, bot.y) > WORLD_RADIUS * 0.85f) {
                    bot.dir = (float) Math.atan2(-bot.y, -bot.x);
                }
                bot.advance(4f);
            }
            while (portions.size() < PORTIONS) {
                addPortion(random.nextInt(40) == 0);
            }
            conn.send(frame(died));
            if (tick % 10 == 0) {
                conn.send(miniMap());
                conn.send(scoreBoard());
            }
            started = true;
            tick++;
        }

        private void eatNear(final Mover worm) {
            final float reach = Worm.radiusFor(worm.weight) + 0.5f;
            final float bordered = WORLD_RADIUS * 1.02f;
            final Iterator<Map.Entry<Integer, Integer>> it = portions.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<Integer, Integer> portion = it.next();
                final int id = portion.getKey();
                final float px = ((id & 0xFFFF) / 32768f - 1f) * bordered;
                final float py = (((id >> 16) & 0xFFFF) / 32768f - 1f) * bordered;
                if (Math.hypot(px - worm.x, py - worm.y) < reach) {
                    final int skin = portion.getValue();
                    if (skin >= POWER_UP_SKIN) {
                        worm.abilitiesMsLeft.put((byte) (skin - POWER_UP_SKIN), ABILITY_MS);
                    } else {
                        worm.weight += 0.01f * (1 + skin % 4);
                    }
                    // One that the client has not been sent yet just goes.
                    if (!created.remove((Integer) id)) {
                        eaten.add(new int[]{id, worm.id});
                    }
                    it.remove();
                }
            }
        }

        private byte[] frame(final boolean died) {
            final Packet packet = new Packet(0x01);
            packet.out.putShort((short) TICK_MS);
            // portions created
            packet.size4(created.size());
            for (final int id : created) {
                packet.out.putInt(id);
                packet.int24(portions.get(id) >= POWER_UP_SKIN ? 0.6f : 0.15f + 0.07f * (portions.get(id) % 4));
                packet.out.put(portions.get(id).byteValue());
            }
            created.clear();
            // portions deleted
            packet.size4(0);
            // portions eaten
            packet.size4(eaten.size());
            for (final int[] e : eaten) {
                packet.out.putInt(e[0]);
                packet.out.putShort((short) e[1]);
            }
            eaten.clear();
            // worms created
            packet.size4(started ? 0 : bots.size());
            if (!started) {
                for (final Mover bot : bots) {
                    packet.out.putShort(bot.id);
                    packet.out.put((byte) bot.skin);
                    packet.out.put((byte) bot.name.length());
                    packet.chars(bot.name);
                }
            }
            // worms deleted: the player's own id when it left the world
            packet.size4(died ? 1 : 0);
            if (died) {
                packet.out.putShort(player.id);
            }
            // worms shown: everybody at the start, with a straight body behind the head
            final List<Mover> shown = new ArrayList<>();
            if (!started) {
                shown.add(player);
                shown.addAll(bots);
            }
            packet.size4(shown.size());
            for (final Mover worm : shown) {
                packet.out.putShort(worm.id);
                packet.out.putFloat(worm.weight);
                final int count = Worm.pointsCountFor(worm.weight);
                final float spacing = Worm.radiusFor(worm.weight);
                packet.size4(count);
                for (int i = 0; i < count; i++) {
                    packet.int24(worm.x - (float) Math.cos(worm.dir) * spacing * i);
                    packet.int24(worm.y - (float) Math.sin(worm.dir) * spacing * i);
                }
            }
            // worms hidden
            packet.size4(0);
            // worms moved
            packet.size4(started ? bots.size() : 0);
            if (started) {
                for (final Mover bot : bots) {
                    packet.out.putShort(bot.id);
                    packet.out.put((byte) 0);
                    packet.int24(bot.x);
                    packet.int24(bot.y);
                    packet.size4(0);
                }
            }
            // the player's own head and abilities
            final boolean weightChanged = player.weight != sentWeight;
            packet.out.put((byte) ((player.haste ? 0x01 : 0) | (weightChanged ? 0x02 : 0)));
            if (weightChanged) {
                packet.out.putFloat(player.weight);
                sentWeight = player.weight;
            }
            packet.int24(player.x);
            packet.int24(player.y);
            packet.size4(player.abilitiesMsLeft.size());
            for (final Map.Entry<Byte, Integer> ability : player.abilitiesMsLeft.entrySet()) {
                packet.out.put(ability.getKey());
                packet.out.put((byte) (ability.getValue() * 100 / ABILITY_MS));
            }
            return packet.bytes();
        }

        /** One bit per cell, row by row inside the round map: set where a worm's head is near. */
        private byte[] miniMap() {
            final Packet packet = new Packet(0x02);
            final List<Mover> all = new ArrayList<>(bots);
            if (alive) {
                all.add(player);
            }
            final byte[] bits = new byte[628];
            int bit = 0;
            for (int y = 0; y < 80; y++) {
                for (int x = MINI_MAP_OFFSET[y]; x < 80 - MINI_MAP_OFFSET[y]; x++, bit++) {
                    final float wx = ((x + 0.5f) / 40f - 1f) * WORLD_RADIUS;
                    final float wy = ((y + 0.5f) / 40f - 1f) * WORLD_RADIUS;
                    for (final Mover worm : all) {
                        if (Math.hypot(worm.x - wx, worm.y - wy) < WORLD_RADIUS / 20f) {
                            bits[bit / 8] |= (byte) (1 << (bit % 8));
                        }
                    }
                }
            }
            packet.out.put(bits);
            return packet.bytes();
        }

        private byte[] scoreBoard() {
            final List<Mover> all = new ArrayList<>(bots);
            all.add(player);
            all.sort(new Comparator<Mover>() {
                @Override
                public int compare(final Mover a, final Mover b) {
                    return Float.compare(b.weight, a.weight);
                }
            });
            final Packet packet = new Packet(0x03);
            packet.out.putShort((short) all.size());
            packet.out.putShort((short) (all.indexOf(player) + 1));
            final int count = Math.min(10, all.size());
            packet.out.put((byte) count);
            for (int i = 0; i < count; i++) {
                packet.out.putShort(all.get(i).id);
                packet.out.putFloat(all.get(i).weight * 100f);
            }
            return packet.bytes();
        }
    }

    /** A message being written: big-endian, with the protocol's 24-bit coordinates and sizes. */
    private static final class Packet {
        final ByteBuffer out = ByteBuffer.allocate(1 << 16);

        Packet(final int command) {
            out.put((byte) command);
        }

        /** -10000..10000 onto an unsigned 24-bit value. */
        void int24(final float value) {
            final int raw = Math.max(0, Math.min(0xFFFFFF, Math.round((value / 10000f + 1f) * 8388608f)));
            out.put((byte) (raw >> 16)).put((byte) (raw >> 8)).put((byte) raw);
        }

        /** 7 bits a byte, most significant first, the high bit set on all but the last. */
        void size4(final int size) {
            for (int shift = 21; shift > 0; shift -= 7) {
                if (size >= 1 << shift) {
                    out.put((byte) (0x80 | ((size >> shift) & 0x7F)));
                }
            }
            out.put((byte) (size & 0x7F));
        }

        void chars(final String value) {
            for (int i = 0; i < value.length(); i++) {
                out.putChar(value.charAt(i));
            }
        }

        byte[] bytes() {
            return Arrays.copyOf(out.array(), out.position());
        }
    }
}
