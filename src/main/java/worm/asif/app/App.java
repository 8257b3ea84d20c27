/*
 * Core libGDX application that ties game logic, both renderers, touch input and the platform hooks
 * together. create loads the message bundle and schedules comeback reminders. It then builds Game
 * with callbacks for initialization, start, end and steering queries, creates the renderers,
 * restores the saved control mode, and calls game.init last. Each frame advances the game, draws
 * the world and then the UI, and only then polls touches. The touches become a direction, distance
 * and haste flag, and onParamsRequested hands direction and haste back to the game. Nickname, skin
 * and control mode persist in the WORMY_STORE preferences.
 */
package worm.asif.app;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Timer;

import de.tomgrill.gdxfacebook.core.GDXFacebook;
import de.tomgrill.gdxfacebook.core.GDXFacebookConfig;
import de.tomgrill.gdxfacebook.core.GDXFacebookSystem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;

import lombok.SneakyThrows;

import org.json.JSONObject;

import worm.asif.app.jdk8.BiConsumer;
import worm.asif.app.jdk8.BooleanSupplier;
import worm.asif.app.jdk8.Consumer;
import worm.asif.app.jdk8.Provider;

public class App extends ApplicationAdapter {

    /**
     * Blocks while it fetches a JSON document from the gateway URL, which the wormy.gateway system
     * property can override, then passes the document's wormy string to the consumer. On an I/O
     * error the consumer gets the literal no-server-url instead. Parse errors and a missing wormy
     * key are not caught here and reach the caller.
     */
    public static final Provider<String> WORMY_URL_PROVIDER = new Provider<String>() {
        @Override
        @SneakyThrows
        public void get(final Consumer<String> consumer) {
            try {
                final URL gatewayUrl = new URL(System.getProperty("wormy.gateway", "https://gateway.game-server.example/server"));
                final StringBuilder builder = new StringBuilder();
                // try-with-resources closes the reader and the connection stream even when reading
                // throws.
                try (InputStreamReader inputStreamReader = new InputStreamReader(gatewayUrl.openStream())) {
                    while (true) {
                        final int read = inputStreamReader.read();
                        // read returns one char, decoded with the platform default charset, or -1
                        // at end of stream.
                        if (read == -1) {
                            break;
                        }
                        builder.append((char) read);
                    }
                }
                final String url = new JSONObject(builder.toString()).getString("wormy");
                consumer.accept(url);
            } catch (final IOException e) {
                consumer.accept("no-server-url");
                e.printStackTrace();
            }
        }
    };

    private final Runnable showAdsAction;
    private final BooleanSupplier checkNetwork;
    private NotificationsHandler notificationsHandler;
    private I18NBundle bundle;
    private Textures textures;
    private Sounds sounds;
    private Game game;
    /**
     * Per-pointer state for pointer indexes 0 to 3 only; processInput never looks at higher
     * indexes.
     */
    private Touch[] touches = new Touch[]{new Touch(), new Touch(), new Touch(), new Touch()};
    private int touchesCount = 0;
    /**
     * Pointer index that holds the steering role (movPointer) or the haste role (accPointer), or
     * -1 when the role is free. onTouchStart claims a role and onTouchEnd releases it.
     */
    private int movPointer = -1;
    private int accPointer = -1;
    /**
     * Angle in radians from atan2, with screen y growing downward, so positive angles point below
     * the horizontal.
     */
    private float targetDir = 0;
    private boolean targetHaste = false;
    /**
     * Scaled finger offset in pixels, exposed through getTargetDist; set only in onTouchMove.
     */
    private float targetDistance = 0;
    private UIRenderer uiRenderer;
    private GameRenderer gameRenderer;
    private boolean targetVisible = false;
    private ControlMode controlMode;

    private GDXFacebook facebook;

    public App(
            final Runnable showAdsAction,
            final BooleanSupplier checkNetwork,
            final NotificationsHandler notificationsHandler
    ) {
        this.showAdsAction = showAdsAction;
        this.checkNetwork = checkNetwork;
        this.notificationsHandler = notificationsHandler;
    }

    /**
     * Schedules 26 reminders, each at 19:40: the next 19:40, then offsets of +1, +2, +1, +2 and +1
     * days, then 20 weekly ones. From 19:00 on, even before 19:40, the first one moves to
     * tomorrow. Example at 20:15 on day D: D+1, D+2, D+4, D+5, D+7, D+8, then D+15 to D+148 in
     * steps of 7.
     */
    private void registerNotifications() {
        final String title = bundle.get("notification.comeback.title");
        final String text = bundle.get("notification.comeback.text");
        final Calendar cal = Calendar.getInstance();

        if (cal.get(Calendar.HOUR_OF_DAY) >= 19) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        cal.set(Calendar.HOUR_OF_DAY, 19);
        cal.set(Calendar.MINUTE, 40);
        cal.set(Calendar.SECOND, 0);

        notificationsHandler.showNotification(title, text, cal.getTime());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        notificationsHandler.showNotification(title, text, cal.getTime());
        cal.add(Calendar.DAY_OF_MONTH, 2);
        notificationsHandler.showNotification(title, text, cal.getTime());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        notificationsHandler.showNotification(title, text, cal.getTime());
        cal.add(Calendar.DAY_OF_MONTH, 2);
        notificationsHandler.showNotification(title, text, cal.getTime());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        notificationsHandler.showNotification(title, text, cal.getTime());
        for (int i = 0; i < 20; i++) {
            cal.add(Calendar.DAY_OF_MONTH, 7);
            notificationsHandler.showNotification(title, text, cal.getTime());
        }
    }

    public String getI18n(final String key) {
        return bundle.get(key);
    }

    public Textures getTextures() {
        return textures;
    }

    public Sounds getSounds() {
        return sounds;
    }

    public Game getGame() {
        return game;
    }

    @Override
    public void resize(int width, int height) {
        // libGDX calls resize only after create has built all three receivers; they are updated in
        // this order.
        game.resize(width, height);
        uiRenderer.resize(width, height);
        gameRenderer.resize(width, height);
    }

    @Override
    public void create() {
        // Must load first, because registerNotifications and the advice texts below read from it.
        bundle = I18NBundle.createBundle(Gdx.files.internal("i18n/MessagesBundle"));
        // A scheduling failure is printed and swallowed, so the game still starts without
        // reminders.
        try {
            registerNotifications();
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        }
        textures = new Textures();
        sounds = new Sounds();
        // The callbacks route back into this class. onGameInitialized and the others use
        // uiRenderer, which is created only after this constructor.
        game = new Game(
                textures,
                WORMY_URL_PROVIDER,
                new Runnable() {
                    @Override
                    public void run() {
                        onGameInitialized();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        onGameStarted();
                    }
                },
                new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean val) {
                        onGameEnded(val);
                    }
                },
                new Consumer<BiConsumer<Float, Boolean>>() {
                    @Override
                    public void accept(final BiConsumer<Float, Boolean> val) {
                        onParamsRequested(val);
                    }
                }
        );
        uiRenderer = new UIRenderer(this);
        gameRenderer = new GameRenderer(this);
        final Preferences prefs = Gdx.app.getPreferences("WORMY_STORE");
        // A missing key yields FINGER's ordinal, and getByOrdinalSafe maps any out-of-range stored
        // value to FINGER as well.
        final int controlModeOrdinal = prefs.getInteger("control_mode", ControlMode.FINGER.ordinal());
        controlMode = ControlMode.getByOrdinalSafe(controlModeOrdinal);
        gameRenderer.setControlMode(controlMode);
        uiRenderer.setAdviseArray(new String[]{
                "- " + bundle.get("index.game.advice.i0") +" -",
                "- " + bundle.get("index.game.advice.i1") +" -",
                "- " + bundle.get("index.game.advice.i2") +" -",
                "- " + bundle.get("index.game.advice.i3") +" -"
        });

        GDXFacebookConfig config = new GDXFacebookConfig();
        config.APP_ID = "YOUR_FACEBOOK_APP_ID";

        facebook = GDXFacebookSystem.install(config);

        // bg
        Gdx.gl.glClearColor(0, 0, 0, 1);
        // Kept last, so every field the callbacks touch already exists before the game can report
        // initialization.
        game.init();
    }

    @Override
    public void render() {
        renderMainScreen();
    }

    private void renderSplashScreen() {

    }

    private void renderMainScreen() {
        // Per frame: update the game, draw the world, draw the UI, then read input, so touches
        // affect the next frame. The nested finally blocks run both renderers even if an earlier
        // step throws. The outer catch logs any error so one bad frame does not end the render
        // loop.
        try {
            final long currTimeMs = System.currentTimeMillis();
            // Truncated to whole milliseconds: a 0.0167 s frame becomes 16.
            final int deltaMs = (int) (Gdx.graphics.getDeltaTime() * 1000);
            try {
                game.quantum(currTimeMs, deltaMs);
            } finally {
                try {
                    gameRenderer.render(currTimeMs, deltaMs);
                } finally {
                    uiRenderer.render(currTimeMs, deltaMs);
                }
            }
            processInput();
        } catch (final Throwable t) {
            System.out.println("Render error: " + Utils.traceStack(t));
        }
    }

    @Override
    public void dispose() {
        uiRenderer.dispose();
        gameRenderer.dispose();
        textures.dispose();
        sounds.dispose();
    }

    public void congratsContinue() {
        uiRenderer.setState(UIRenderer.State.MENU, 0.5f);
    }

    /**
     * Restores the nickname and skin, defaulting to an empty string and 0. A preference or skin
     * error is printed, but the menu is still shown.
     */
    private void onGameInitialized() {
        try {
            final Preferences prefs = Gdx.app.getPreferences("WORMY_STORE");
            uiRenderer.setNickname(prefs.getString("nickname", ""));
            final int skin = prefs.getInteger("skin", 0);
            prefs.flush();
            game.api_setSkin(skin);
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        uiRenderer.setState(UIRenderer.State.MENU, 1f);
    }

    private void onGameStarted() {
        uiRenderer.setState(UIRenderer.State.NONE, 1f);
    }

    private void onGameEnded(final boolean showAds) {
        // true means a round ended with a result. Ranks 1 to 10 get a place text from the bundle
        // (rank 3 reads index.game.result.place.i3); any other rank gets the try-again text. The
        // ad hook runs 2 seconds later on the libGDX Timer. false goes straight back to the menu.
        if (showAds) {
            final int score = (int) game.getWormThis().getScore();
            final int rank = game.getWormThisRank();
            if (rank >= 1 && rank <= 10) {
                uiRenderer.setScoreText(
                        getI18n("index.game.result.your"),
                        Integer.toString(score),
                        getI18n("index.game.result.place.i" + rank),
                        getI18n("index.game.result.placeInBoard")
                );
            } else {
                uiRenderer.setScoreText(
                        getI18n("index.game.result.your"),
                        Integer.toString(score),
                        "",
                        getI18n("index.game.result.tryHit")
                );
            }
            uiRenderer.setState(UIRenderer.State.RESL, 3f);
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    showAdsAction.run();
                }
            }, 2f);
        } else {
            uiRenderer.setState(UIRenderer.State.MENU, 3f);
        }
    }

    public float getTargetDist() {
        return targetDistance;
    }

    public float getTargetDir() {
        return targetDir;
    }

    public int getTouchesCount() {
        return touchesCount;
    }

    /**
     * While not playing nothing is polled, so the touch state and pointer roles keep their last
     * values. Each pointer's flags last a single frame: started is true only on the first frame it
     * is down, and ended only on the first frame after release. positionChanged is true only when
     * a held pointer moved.
     */
    private void processInput() {
        if (!game.isPlaying()) {
            return;
        }
        // Recounted from zero every frame; getTouchesCount reports the number of pointers down in
        // the last poll.
        touchesCount = 0;
        for (int i = 0; i < touches.length; i++) {
            touches[i].positionChanged = false;
            final boolean wasTouched = touches[i].touched;
            touches[i].touched = Gdx.input.isTouched(i);
            if (touches[i].touched) {
                touches[i].ended = false;
                touches[i].started = !wasTouched;
                touchesCount++;
                final float xPr = touches[i].x;
                final float yPr = touches[i].y;
                touches[i].x = Gdx.input.getX(i);
                touches[i].y = Gdx.input.getY(i);
                if (wasTouched) {
                    // xPr and yPr were saved before the overwrite, so this compares against the
                    // previous frame.
                    touches[i].positionChanged = xPr != touches[i].x || yPr != touches[i].y;
                } else {
                    // The press origin is captured once, on the first frame; gamepad steering
                    // measures the drag from here.
                    touches[i].xSt = touches[i].x;
                    touches[i].ySt = touches[i].y;
                }
            } else {
                // Release keeps the last x and y, so onTouchEnd tests where the finger was lifted.
                touches[i].ended = wasTouched;
                touches[i].started = false;
            }
            // Handlers run as start, end, move, so a new touch also produces a move in the same
            // frame.
            if (touches[i].started) {
                onTouchStart(touches[i], i);
            }
            if (touches[i].ended) {
                onTouchEnd(touches[i], i);
            }
            if (touches[i].started || touches[i].positionChanged) {
                onTouchMove(touches[i], i);
            }
        }

    }

    /**
     * In FINGER mode the first free pointer steers, the next one sets haste, and any further
     * pointer is ignored. The gamepad modes use the lower half of the screen. GAMEPAD_DIR steers
     * from the left half (52 px inset) and hastes from the right half (70 px inset); GAMEPAD_INV
     * swaps the sides along with their insets. Example on 1280x720 with GAMEPAD_DIR: the steering
     * zone is x 52..588, y 412..668.
     */
    private void onTouchStart(final Touch touch, final int pointer) {

        if (controlMode == ControlMode.FINGER) {
            if (movPointer == -1) {
                movPointer = pointer;
                return;
            } else if (accPointer == -1) {
                targetHaste = true;
                accPointer = pointer;
                return;
            }
        }
        if (controlMode == ControlMode.GAMEPAD_DIR || controlMode == ControlMode.GAMEPAD_INV) {
            final int width = Gdx.graphics.getWidth();
            final int height = Gdx.graphics.getHeight();
            if (controlMode == ControlMode.GAMEPAD_DIR) {
                if (movPointer == -1 && touch.isOn(52, width / 2 - 52, height / 2 + 52, height - 52)) {
                    movPointer = pointer;
                    return;
                } else if (accPointer == -1 && touch.isOn(width / 2 + 70, width - 70, height / 2 + 70, height - 70)) {
                    targetHaste = true;
                    accPointer = pointer;
                    return;
                }
            }
            if (controlMode == ControlMode.GAMEPAD_INV) {
                if (accPointer == -1 && touch.isOn(70, width / 2 - 70, height / 2 + 70, height - 70)) {
                    targetHaste = true;
                    accPointer = pointer;
                    return;
                } else if (movPointer == -1 && touch.isOn(width / 2 + 52, width - 52, height / 2 + 52, height - 52)) {
                    movPointer = pointer;
                    return;
                }
            }
        }

    }

    /**
     * Checks both the press start and the release point against a 240 px wide strip across the
     * bottom 100 px at the centre. A match cycles and saves the control mode, then frees both
     * roles and haste, since zones claimed under the old mode no longer apply. Otherwise the
     * lifted pointer gives up whichever role it held.
     */
    private void onTouchEnd(final Touch touch, final int pointer) {
        final int width = Gdx.graphics.getWidth();
        final int height = Gdx.graphics.getHeight();
        if (touch.isClickedOn(width / 2 - 120, width / 2 + 120, height - 100, height)) {
            controlMode = controlMode.next();
            final Preferences prefs = Gdx.app.getPreferences("WORMY_STORE");
            prefs.putInteger("control_mode", controlMode.ordinal());
            prefs.flush();
            gameRenderer.setControlMode(controlMode);
            targetHaste = false;
            accPointer = -1;
            movPointer = -1;
            return;
        }
        if (accPointer == pointer) {
            targetHaste = false;
            accPointer = -1;
        }
        if (movPointer == pointer) {
            movPointer = -1;
        }
    }

    /**
     * Moves are ignored for touches that started in the 126x60 area at the top centre. FINGER mode
     * steers toward the finger from the screen centre, with the distance scaled by 0.45. The
     * gamepad modes use the drag from the press origin, scaled by 0.9. Example: a (30, 40) px drag
     * in a gamepad mode gives distance 45 and direction about 0.93 rad.
     */
    private void onTouchMove(final Touch touch, final int pointer) {
        final int width = Gdx.graphics.getWidth();
        if (touch.isStartedOn(width / 2 - 63, width / 2 + 63, 0, 60)) {
            return;
        }
        if (controlMode == ControlMode.FINGER && movPointer == pointer) {
            final float dx = touches[movPointer].x - Gdx.graphics.getWidth() * .5f;
            final float dy = touches[movPointer].y - Gdx.graphics.getHeight() * .5f;
            targetDistance = (float) Math.hypot(dx, dy) * 0.45f;
            targetDir = MathUtils.atan2(dy, dx);
        } else if ((controlMode == ControlMode.GAMEPAD_DIR || controlMode == ControlMode.GAMEPAD_INV) && movPointer == pointer) {
            final float dx = touches[movPointer].x - touches[movPointer].xSt;
            final float dy = touches[movPointer].y - touches[movPointer].ySt;
            targetDistance = (float) Math.hypot(dx, dy) * 0.9f;
            targetDir = MathUtils.atan2(dy, dx);
        }
    }

    /**
     * Answers the game's steering query with a direction and a haste flag. On desktop, the mouse
     * offset from the screen centre sets the direction, overwriting targetDir, and left Shift
     * means haste. Elsewhere the touch-derived targetDir and targetHaste are passed as they stand;
     * distance is not part of the answer.
     */
    private void onParamsRequested(final BiConsumer<Float, Boolean> callback) {
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            final float dx = Gdx.input.getX() - Gdx.graphics.getWidth() * .5f;
            final float dy = Gdx.input.getY() - Gdx.graphics.getHeight() * .5f;
            targetDir = MathUtils.atan2(dy, dx);
            callback.accept(
                    targetDir,
                    Gdx.input.isKeyPressed(
                            Input.Keys.SHIFT_LEFT
                    )
            );
        } else {
            callback.accept(targetDir, targetHaste);
        }
    }

    /**
     * Does nothing while the network check fails. Only when api_start succeeds are the nickname
     * and current skin saved and the loading state shown; a save error is printed and does not
     * undo the start.
     */
    public void startGameAction(final String nickname) {
        if (!checkNetwork.get()) {
            return;
        }
        final boolean success = game.api_start(nickname);
        if (success) {
            try {
                final Preferences prefs = Gdx.app.getPreferences("WORMY_STORE");
                prefs.putString("nickname", nickname);
                prefs.putInteger("skin", game.api_getSkin());
                prefs.flush();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            uiRenderer.setState(UIRenderer.State.LOAD, 0.5f);
        }
    }

    public void nextSkinAction() {
        game.api_nextSkin();
    }

    public void prevSkinAction() {
        game.api_prevSkin();
    }

    /**
     * Holds state for one pointer across frames. x and y are screen pixels from Gdx.input, with y
     * growing downward; xSt and ySt hold the point where the current or last press began.
     */
    private static class Touch {

        private float xSt;
        private float ySt;
        private float x;
        private float y;
        private boolean touched;
        private boolean ended;
        private boolean started;
        private boolean positionChanged;

        private boolean isStartedOn(final float xFr, final float xTo, final float yFr, final float yTo) {
            return Utils.isInside(xSt, ySt, xFr, xTo, yFr, yTo);
        }

        private boolean isClickedOn(final float xFr, final float xTo, final float yFr, final float yTo) {
            return Utils.isBothInside(x, y, xSt, ySt, xFr, xTo, yFr, yTo);
        }

        private boolean isOn(final float xFr, final float xTo, final float yFr, final float yTo) {
            return Utils.isInside(x, y, xFr, xTo, yFr, yTo);
        }

        @Override
        public String toString() {
            return "Touch{" +
                    "xSt=" + xSt +
                    ", ySt=" + ySt +
                    ", x=" + x +
                    ", y=" + y +
                    ", touched=" + touched +
                    ", ended=" + ended +
                    '}';
        }
    }
}
