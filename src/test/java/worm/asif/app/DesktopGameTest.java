package worm.asif.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import worm.asif.stub.GameServer;

/**
 * The real App in a window, playing against the game server stand-in.
 */
public class DesktopGameTest {

    private static final int PORT = 18380;
    private static GameServer server;
    private static GameWindow window;
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        server = new GameServer(PORT);
        server.start();
        System.setProperty("wormy.gateway", "http://localhost:" + PORT + "/server");
        window = new GameWindow(Files.createTempDirectory("prefs").toString());
        game = window.app.getGame();
    }

    @AfterClass
    public static void stop() throws Exception {
        window.close();
        server.stop();
    }

    @After
    public void backToMenu() throws Exception {
        window.pressed = false;
        window.shift = false;
        if (game.isPlaying()) {
            server.stop();
            server = new GameServer(PORT);
            server.start();
        }
        window.call(new Callable<Void>() {
            @Override
            public Void call() {
                window.app.congratsContinue();
                return null;
            }
        });
        awaitMenu();
    }

    @Test
    public void startShowsTheMenuWithLogoRotatingAdviceAndReminders() throws Exception {
        assertEquals(26, window.reminders.size());
        final Calendar cal = Calendar.getInstance();
        for (final Date date : window.reminders) {
            cal.setTime(date);
            assertEquals(19, cal.get(Calendar.HOUR_OF_DAY));
            assertEquals(40, cal.get(Calendar.MINUTE));
        }
        awaitMenu();
        // The shade over the menu fades out within three seconds.
        Thread.sleep(3500);
        final int[] logo = pixel(640, 130);
        assertTrue(logo[1] > logo[0] + 60 && logo[1] > logo[2] + 60);

        final String advice = advice();
        window.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !advice.equals(adviceNow());
            }
        }, 6000);
    }

    @Test
    public void skinButtonsWrapAroundAndThePreviewFollows() throws Exception {
        awaitMenu();
        final int skins = game.wormSkinsCount;
        game.api_setSkin(0);
        final int[] before = pixel(860, 465);
        window.tap(280, 465);
        assertEquals(skins - 1, game.api_getSkin());
        Thread.sleep(200);
        assertNotEquals(rgb(before), rgb(pixel(860, 465)));
        window.tap(1000, 465);
        assertEquals(0, game.api_getSkin());
    }

    @Test
    public void nicknameFieldTakesFontCharsUpTo32AndEnterCloses() throws Exception {
        awaitMenu();
        window.tap(490, 592);
        final TextField field = window.call(new Callable<TextField>() {
            @Override
            public TextField call() {
                final Stage stage = (Stage) Gdx.input.getInputProcessor();
                final TextField field = (TextField) stage.getKeyboardFocus();
                field.setText("");
                for (final char c : "Жук Бо☺\u0001".toCharArray()) {
                    stage.keyTyped(c);
                }
                return field;
            }
        });
        assertEquals("Жук Бо", field.getText());
        window.call(new Callable<Void>() {
            @Override
            public Void call() {
                final Stage stage = (Stage) Gdx.input.getInputProcessor();
                for (int i = 0; i < 40; i++) {
                    stage.keyTyped('w');
                }
                stage.keyTyped('\r');
                return null;
            }
        });
        assertEquals(32, field.getText().length());
        assertNull(((Stage) Gdx.input.getInputProcessor()).getKeyboardFocus());
    }

    @Test
    public void playStartsTheGameWithWorldBoardAndSavedNickname() throws Exception {
        play("Tester");
        window.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game.getPortionsDict().size() >= GameServer.PORTIONS / 2
                        && game.getWormsDict().size() == GameServer.BOT_NAMES.length
                        && game.getScoreModel()[0].exists;
            }
        }, 5000);
        assertEquals(GameServer.BOT_NAMES.length + 1, game.getWormThisRankOf());
        assertEquals("Tester", Gdx.app.getPreferences("WORMY_STORE").getString("nickname"));
        Thread.sleep(1500);
        assertTrue(brightPixels(945, 0, 335, 40) > 50);
    }

    @Test
    public void mouseSteersTheWormAndLeftShiftHastes() throws Exception {
        play("");
        float[] moved = run(toCentre(), false);
        final float normal = (float) Math.hypot(moved[0], moved[1]);
        moved = run(toCentre(), true);
        final float haste = (float) Math.hypot(moved[0], moved[1]);
        assertTrue("haste " + haste + " normal " + normal, haste > normal * 1.5f);
        final float dir = toCentre() + 1.2f;
        run(dir, false);
        moved = run(dir, false);
        assertTrue(Math.cos(Math.atan2(moved[1], moved[0]) - dir) > 0.9);
    }

    @Test
    public void tapOnTheModeIconCyclesTheControlModeAndSavesIt() throws Exception {
        play("Tapper");
        final int[] expected = {ControlMode.GAMEPAD_DIR.ordinal(), ControlMode.GAMEPAD_INV.ordinal(), ControlMode.FINGER.ordinal()};
        for (final int mode : expected) {
            window.mouseX = 640;
            window.mouseY = 690;
            window.pressed = true;
            Thread.sleep(150);
            window.pressed = false;
            Thread.sleep(150);
            assertEquals(mode, Gdx.app.getPreferences("WORMY_STORE").getInteger("control_mode"));
        }
    }

    @Test
    public void deathShowsTheResultThenTheAdAndContinueReturnsToTheMenu() throws Exception {
        play("Diver");
        window.shift = true;
        final long deadline = System.currentTimeMillis() + 15000;
        while (game.isPlaying() && System.currentTimeMillis() < deadline) {
            aim(toCentre() + (float) Math.PI);
            Thread.sleep(100);
        }
        final long diedAtMs = System.currentTimeMillis();
        assertFalse(game.isPlaying());
        window.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameWindow.labelsNow().contains(window.app.getI18n("index.game.result.your"));
            }
        }, 2000);
        final List<String> labels = window.labels();
        assertTrue(labels.contains(Integer.toString((int) game.getWormThis().getScore())));
        // The place is the one of the last board before the death, which a later board may change.
        boolean placed = labels.contains(window.app.getI18n("index.game.result.tryHit"));
        for (int rank = 1; rank <= 10; rank++) {
            placed |= labels.contains(window.app.getI18n("index.game.result.place.i" + rank));
        }
        assertTrue(placed);
        assertTrue(window.adsShownAtMs.isEmpty());
        window.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !window.adsShownAtMs.isEmpty();
            }
        }, 4000);
        assertTrue(window.adsShownAtMs.get(0) - diedAtMs >= 1500);

        window.tap(640, 545);
        awaitMenu();
        play("Diver");
    }

    @Test
    public void lostServerReturnsToTheMenuAndPlayWorksAgain() throws Exception {
        play("Lost");
        server.stop();
        awaitMenu();
        server = new GameServer(PORT);
        server.start();
        play("Found");
    }

    private void play(final String name) throws Exception {
        awaitMenu();
        window.play(name);
    }

    private void awaitMenu() throws Exception {
        window.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !game.isPlaying() && Gdx.input.getInputProcessor() instanceof Stage
                        && adviceNow() != null;
            }
        }, 10000);
    }

    /** Steers toward dir (radians, y down) for a second; returns how far the head moved. */
    private float[] run(final float dir, final boolean haste) throws Exception {
        window.shift = haste;
        aim(dir);
        Thread.sleep(300);
        final float[] from = head();
        Thread.sleep(1000);
        final float[] to = head();
        return new float[]{to[0] - from[0], to[1] - from[1]};
    }

    private void aim(final float dir) {
        window.mouseX = 640 + (int) (300 * Math.cos(dir));
        window.mouseY = 360 + (int) (300 * Math.sin(dir));
    }

    private float toCentre() throws Exception {
        final float[] head = head();
        return (float) Math.atan2(-head[1], -head[0]);
    }

    private float[] head() throws Exception {
        return window.call(new Callable<float[]>() {
            @Override
            public float[] call() {
                return new float[]{game.getWormThis().drawPoints3d[0], game.getWormThis().drawPoints3d[1]};
            }
        });
    }

    private String advice() throws Exception {
        return window.call(new Callable<String>() {
            @Override
            public String call() {
                return adviceNow();
            }
        });
    }

    private static String adviceNow() {
        for (final String label : GameWindow.labelsNow()) {
            if (label.startsWith("- ")) {
                return label;
            }
        }
        return null;
    }

    /** The colour at a window pixel (y down). */
    private int[] pixel(final int x, final int y) throws Exception {
        final Pixmap pixmap = window.frame(x, y, 1, 1);
        final int rgba = pixmap.getPixel(0, 0);
        pixmap.dispose();
        return new int[]{rgba >>> 24, (rgba >> 16) & 0xFF, (rgba >> 8) & 0xFF};
    }

    private int brightPixels(final int x, final int y, final int w, final int h) throws Exception {
        final Pixmap pixmap = window.frame(x, y, w, h);
        int bright = 0;
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (((pixmap.getPixel(i, j) >>> 8) & 0xFF) > 200) {
                    bright++;
                }
            }
        }
        pixmap.dispose();
        return bright;
    }

    private static String rgb(final int[] c) {
        return c[0] + "," + c[1] + "," + c[2];
    }
}
