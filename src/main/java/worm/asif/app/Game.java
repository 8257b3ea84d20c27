/*
 * Runs one client session of a multiplayer worm game: api_start opens a WebSocket and sends a join
 * message once it connects, binary messages are handed to RemoteMessageProcessor, and quantum(),
 * called on every tick, runs that processor, moves the scene, eases the camera and counts FPS. The
 * state goes from IDLE to ESTABLISHMENT on start, to PLAYING on the first frame, and back to IDLE
 * on death or connection loss. Socket callbacks and the scheduled executor run off the tick thread
 * and reach it through the volatile socketClient and gameState and the atomic connectionLost flag.
 */
package worm.asif.app;

import com.badlogic.gdx.math.MathUtils;
import com.cb.websocket.WebSocketClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import worm.asif.app.jdk8.BiConsumer;
import worm.asif.app.jdk8.Consumer;
import worm.asif.app.jdk8.Provider;

public class Game {
    public enum State {
        STATE_IDLE, STATE_ESTABLISHMENT, STATE_PLAYING;
    }

    /**
     * One thread runs both the 100 ms control poll and the delayed disconnect after death, so
     * those two tasks never overlap.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    public final ScoreChange.Manager scoreChangeManager = new ScoreChange.Manager();
    private final RemoteMessageProcessor remoteMessageProcessor = new RemoteMessageProcessor(this);
    /**
     * Set by socket callbacks and by failed sends or pings; quantum() reads and clears it in one
     * step, so each loss ends the game once.
     */
    private final AtomicBoolean connectionLost = new AtomicBoolean();

    private final Worm wormThis = new Worm();
    private final HashMap<Integer, Portion> portionsDict = new HashMap<>();
    private final HashMap<Short, Worm> wormsDict = new HashMap<>();
    /**
     * Ten entries created once in the constructor; getScoreModel hands out this same array, so
     * callers fill the entries in place.
     */
    private final ScoreEntry[] scoreModel = new ScoreEntry[10];

    private volatile State gameState = State.STATE_IDLE;

    private volatile WebSocketClient socketClient;
    private long remoteDeltaMs;
    /**
     * Local clock plus the server delta at the moment setRemoteDelta ran; api_start resets it to 0
     * for a new session.
     */
    private long remoteTimeMs;
    private long lastPingTimeMs = 0;

    private float lastSentDir = 0;
    private boolean lastSentHaste = false;
    /**
     * The poll sends only when this encoded byte changes, so lastSentDir and lastSentHaste always
     * match what was last sent.
     */
    private byte lastSentParamsByte = 0;

    private long lastTickTimeMs = System.currentTimeMillis();
    private float fps = 30f;
    private float[] fpsArray = new float[10];

    private int wormThisRank = 500;
    private int wormThisRankOf = 500;

    private float worldRadius;
    private float worldRadiusBordered;

    private float bgHue = MathUtils.random() * 360f;
    private float canvScale = 100f;
    private float viewRadius = 40f;

    private float mainCanvW = 500;
    private float mainCanvH = 500;
    private float mainCanvSizeMax = 500;
    private float mainCanvCX = mainCanvW / 2f;
    private float mainCanvCY = mainCanvH / 2f;

    private final BiConsumer<Float, Boolean> onParamsRequestedConsumer = new BiConsumer<Float, Boolean>() {
            @Override
            public void accept(Float dir, Boolean haste) {
                int hasteBit = haste ? 0x80 : 0;
                // The direction becomes 128 steps of a full turn: a normalised value of PI gives
                // PI/2PI*128 = 64 (0x40), and with haste set the byte is 0xC0; the 0x7F mask turns
                // a value of 128 into 0, so it can't spill into the haste bit.
                int dirBits = 0x7F & ((int) (Utils.normDir(dir) / MathUtils.PI2 * 0x80));
                byte paramsByte = (byte) ((hasteBit | dirBits) & 0xFF);
                if (lastSentParamsByte != paramsByte) {
                    send(new byte[] { paramsByte });
                    lastSentDir = dir;
                    lastSentHaste = haste;
                    lastSentParamsByte = paramsByte;
                }
            }
        };

    public final Textures textures;
    public final int wormSkinsCount;

    private final Provider<String> webSocketURLProvider;
    private final Runnable onInitialized;
    private final Runnable onGameStarted;
    private final Consumer<Boolean> onGameEnded;
    private final Consumer<BiConsumer<Float, Boolean>> onParamsRequested;

    public Game(Textures aTextures,
        Provider<String> aWebSocketURLProvider,
        Runnable onInitialized,
        Runnable onGameStarted,
        Consumer<Boolean> onGameEnded,
        Consumer<BiConsumer<Float, Boolean>> onParamsRequested) {
        // Every slot gets an entry before use, so readers of the score model never see null.
        for (int i = 0; i < scoreModel.length; i++) {
            scoreModel[i] = new ScoreEntry();
        }

        textures = aTextures;
        wormSkinsCount = textures.wormSkins.length;
        webSocketURLProvider = aWebSocketURLProvider;

        // World radius before the server sets one; the bordered radius becomes 510.
        setWorldRadius(500f);

        this.onInitialized = onInitialized;
        this.onGameStarted = onGameStarted;
        this.onGameEnded = onGameEnded;
        this.onParamsRequested = onParamsRequested;
    }

    public void init() {
        // Every 100 ms, after a first wait of 100 ms, the host is asked for direction and haste
        // and answers through the encoding consumer, so sends from here run on the executor
        // thread.
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    onParamsRequested.accept(onParamsRequestedConsumer);
                }
            }, 100, 100, TimeUnit.MILLISECONDS);

        onInitialized.run();
    }

    public Textures getTextures() {
        return textures;
    }

    public void resize(int width, int height){
        mainCanvW = width;
        mainCanvH = height;
        // The larger side sets the zoom target in quantum(), so rotating the screen keeps the same
        // scale.
        mainCanvSizeMax = Math.max(width, height);
        mainCanvCX = mainCanvW * 0.5f;
        mainCanvCY = mainCanvH * 0.5f;
    }

    public void quantum(long currTimeMs, int timeDeltaMs){

        // On a loss, this tick only resets and reports the end with false; no movement, ping or
        // FPS update happens in it.
        if (connectionLost.compareAndSet(true, false)) {
            socketClient = null;
            remoteMessageProcessor.clear();
            gameState = State.STATE_IDLE;
            onGameEnded.accept(false);
        } else {

            // A failure while processing is printed and swallowed so the tick loop keeps running.
            try {
                remoteMessageProcessor.process();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // The scene moves only while a client exists, so it freezes after a loss or after the
            // delayed disconnect that follows death.
            if (socketClient != null) {
                moveDynamics(currTimeMs, timeDeltaMs);

                viewRadius = 4f+12.5f*wormThis.getRadius();
                // The scale closes timeDelta/1000 of its gap per tick: with radius 1, viewRadius
                // is 16.5, and on a 1000-pixel side the target is 500/16.5 ≈ 30.3, so at 16 ms a
                // scale of 100 drops to about 98.9, kept within 5..200.
                canvScale = MathUtils.clamp(
                        canvScale+(timeDeltaMs/1000f)*(0.5f*mainCanvSizeMax/viewRadius-canvScale),
                        5f,
                        200f);

                // The hue moves 10 degrees a second and wraps only once it passes 360.
                bgHue += 0.01f * timeDeltaMs;
                if (bgHue>360f) bgHue %= 360f;
            }

            // lastPingTimeMs starts at 0, so the first tick pings; ping does nothing without a
            // connected client.
            if (currTimeMs>lastPingTimeMs+5000) {
                ping();
                lastPingTimeMs = currTimeMs;
            }

            // The floor of 1 ms avoids dividing by zero when two ticks fall in the same
            // millisecond; the history starts zeroed, so fps reads low over the first ticks.
            float currFps = 1000f/Math.max(1, currTimeMs-lastTickTimeMs);
            float fpsSum = 0f;
            for (int i=0; i<9; i++){
                fpsSum += fpsArray[i];
                fpsArray[i] = fpsArray[i+1];
            }
            fpsArray[9] = currFps;
            fps = (fpsSum+currFps)/10f;
            lastTickTimeMs = currTimeMs;

        }
    }

    public float getBgHue() {
        return bgHue;
    }

    public float getCanvScale() {
        return canvScale;
    }

    public float getViewRadius() {
        return viewRadius;
    }

    private void moveDynamics(long currTimeMs, int timeDeltaMs){
        wormThis.move(currTimeMs, timeDeltaMs);

        // Removing through the iterator avoids ConcurrentModificationException; a dead worm stays
        // until its drawn opacity falls below 0.005, so it fades out first.
        Iterator<Map.Entry<Short, Worm>> itWorms = wormsDict.entrySet().iterator();
        while (itWorms.hasNext()){
            Map.Entry<Short, Worm> e = itWorms.next();
            Worm worm = e.getValue();
            if (worm!=null && worm.isVisible()){
                worm.move(currTimeMs, timeDeltaMs);
            }

            if (!worm.isAlive() && worm.getOpacityDrawen()<0.005){
                itWorms.remove();
            }
        }

        // Eaten portions are likewise kept until they have faded.
        Iterator<Map.Entry<Integer, Portion>> itPortions = portionsDict.entrySet().iterator();
        while (itPortions.hasNext()){
            Map.Entry<Integer, Portion> e = itPortions.next();
            Portion portion = e.getValue();
            portion.move(currTimeMs, timeDeltaMs);

            if (portion.isEaten() && portion.getOpacityDrawen()<0.005){
                itPortions.remove();
            }
        }

        scoreChangeManager.tick(currTimeMs, timeDeltaMs);
    }

    public Worm getWormThis() {
        return wormThis;
    }

    public HashMap<Integer, Portion> getPortionsDict() {
        return portionsDict;
    }

    public HashMap<Short, Worm> getWormsDict() {
        return wormsDict;
    }

    public ScoreEntry[] getScoreModel() {
        return scoreModel;
    }

    public void setWorldRadius(float rad) {
        worldRadius = rad;
        // The border is 2% wider: 500 gives 510.
        worldRadiusBordered = rad*1.02f;
    }

    public float getWorldRadius() {
        return worldRadius;
    }

    public float getWorldRadiusBordered() {
        return worldRadiusBordered;
    }

    public void setRemoteDelta(int delta) {
        this.remoteDeltaMs = delta;
        this.remoteTimeMs = System.currentTimeMillis()+delta;
    }

    public long getRemoteTimeMs() {
        return remoteTimeMs;
    }

    /**
     * Only the first frame after a start flips to PLAYING and fires onGameStarted; later frames
     * change nothing.
     */
    public void frameReceived(){
        if (gameState == State.STATE_ESTABLISHMENT){
            gameState = State.STATE_PLAYING;
            onGameStarted.run();
        }
    }

    /**
     * Runs once per game; the socket stays open 5 seconds and is then closed only if no newer
     * client has replaced it, so a quick restart is not cut off. True tells onGameEnded this was a
     * death, unlike the false sent on connection loss.
     */
    public void wormThisDied(){
        if (gameState != State.STATE_IDLE) {
            gameState = State.STATE_IDLE;

            final WebSocketClient prevClient = socketClient;
            scheduledExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (prevClient!=null && socketClient==prevClient) {
                            prevClient.disconnect();
                            socketClient = null;
                        }
                    }
                }, 5000, TimeUnit.MILLISECONDS);

            onGameEnded.accept(true);
        }
    }

    public float getLastSentDir() {
        return lastSentDir;
    }

    /**
     * The new client becomes current before it connects, so every listener callback checks
     * socketClient==thisClient and drops events from a replaced client.
     */
    private void initSocket(final Runnable onOpen) {
        final WebSocketClient thisClient = new WebSocketClient();
        this.socketClient = thisClient;
        thisClient.setListener(new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    if (socketClient==thisClient) {
                        System.out.println("Socket opened");
                        onOpen.run();
                    }
                }

                // Text messages are ignored; only binary ones carry game data.
                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onMessage(byte[] data) {
                    if (socketClient==thisClient) {
                        remoteMessageProcessor.remoteMessageReceived(ByteBuffer.wrap(data));
                    }
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    if (socketClient==thisClient) {
                        System.out.println("Socket closed: "+code+":"+reason);
                        // Only flags the loss; quantum() ends the game on its next tick, on the
                        // tick thread.
                        connectionLost.set(true);
                    }
                }

                @Override
                public void onError(Exception error) {
                    if (socketClient==thisClient) {
                        System.out.println("Socket error");
                        error.printStackTrace(System.err);
                        connectionLost.set(true);
                    }
                }
            });

        // connectBlocking blocks, so the URL lookup and the connect run on a daemon thread that
        // can't keep the process alive.
        Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    webSocketURLProvider.get(new Consumer<String>() {
                            @Override
                            public void accept(String spec) {
                                URI uri;
                                try {
                                    uri = new URI(spec);
                                } catch (URISyntaxException e) {
                                    return;
                                }

                                thisClient.connectBlocking(uri);
                            }
                        });
                }
            });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The field is copied once, so a concurrent reset to null can't fall between the check and the
     * send; if not connected, the bytes are dropped, and a failure flags a loss and drops the
     * client.
     */
    private void send(byte[] array) {
        try {
            final WebSocketClient client = socketClient;
            if (client!=null && client.isConnected()) {
                client.sendBinary(array);
            }
        } catch (Throwable t) {
            System.out.println("Socket send error: "+Utils.traceStack(t));
            connectionLost.set(true);
            socketClient = null;
        }
    }

    /**
     * Same pattern as send, for a keep-alive ping.
     */
    private void ping() {
        try {
            final WebSocketClient client = socketClient;
            if (client!=null && client.isConnected()) {
                client.sendPing();
            }
        } catch (Throwable t) {
            System.out.println("Socket ping error: "+Utils.traceStack(t));
            connectionLost.set(true);
            socketClient = null;
        }
    }

    public int getWormThisRankOf() {
        return wormThisRankOf;
    }

    public void setWormThisRankOf(int wormThisRankOf) {
        this.wormThisRankOf = wormThisRankOf;
    }

    public int getWormThisRank() {
        return wormThisRank;
    }

    public void setWormThisRank(int wormThisRank) {
        this.wormThisRank = wormThisRank;
    }

    /* API */


    public int api_getSkin() {
        return wormThis.getSkin();
    }

    public void api_setSkin(int value) {
        wormThis.setSkin(value);
    }

    public void api_prevSkin() {
        int s = wormThis.getSkin()-1;
        // Wraps around: with 5 skins, going back from 0 gives 4.
        if (s<0) s = wormSkinsCount-1;
        wormThis.setSkin(s);
    }

    public void api_nextSkin() {
        int s = wormThis.getSkin()+1;
        // Wraps forward: with 5 skins, 4 goes to 0.
        if (s>=wormSkinsCount) s = 0;
        wormThis.setSkin(s);
    }

    /**
     * Starts only from IDLE and returns true once socket setup has been launched; false means a
     * game is already running or setup threw.
     */
    public boolean api_start(String aName) {
        final String name = (aName==null) ? "" : aName;

        if (gameState == State.STATE_IDLE){
            // Clears a stale loss flag first, so a loss from the previous session cannot end the
            // new one. A loss pending while a game runs stays for quantum() to end that game.
            connectionLost.set(false);
            gameState = State.STATE_ESTABLISHMENT;
            remoteTimeMs = 0;
            wormsDict.clear();
            portionsDict.clear();
            wormThis.setWeight(0.25f);
            wormThis.setName(name);
            wormThis.setAlive(true);
            wormThis.setVisible(true);

            try {
                final WebSocketClient oldClient = socketClient;
                // The old client is closed; since initSocket makes a new one current, the old
                // client's late events are ignored anyway.
                if (oldClient!=null) oldClient.disconnect();

                initSocket(new Runnable() {
                        @Override
                        public void run() {
                            // The join message is 0x81, the short 2300, the skin byte, then at
                            // most 32 name chars of 2 bytes each, big-endian: the name "Ann" gives
                            // 4+6 = 10 bytes.
                            int l = Math.min(32, name.length());
                            ByteBuffer buf = ByteBuffer.allocate(4 + 2*l);
                            buf.put((byte)0x81);
                            buf.putShort((short)2300);
                            buf.put((byte)wormThis.getSkin());
                            for (int i=0; i<l; i++) {
                                char c = name.charAt(i);
                                buf.putChar(c);
                            }
                            byte[] array = buf.array();

                            send(array);
                        }
                    });

                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean isPlaying() {
        return gameState == State.STATE_PLAYING;
    }
}
