/*
 * Runs the real App in a 1280x720 LWJGL3 window on its own thread and lets tests work with it from
 * the test thread. Work that touches the game or the UI is posted to the render thread through
 * call, and await polls a condition the same way until it holds or time runs out. Any error that
 * stops the application thread is stored and turned into an assertion failure on the next call or
 * await. Mouse position, pressed state and left Shift come from volatile fields that TestInput
 * reads, so tests steer by assigning them; the App's ad, flag and notification hooks only record
 * or answer.
 */
package worm.asif.app;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import worm.asif.app.jdk8.BooleanSupplier;

/**
 * The real App in a 1280x720 LWJGL3 window (under Xvfb), with hooks that record what they are
 * asked and a mouse and left Shift that the test sets.
 */
final class GameWindow {

    /**
     * Start date of every notification the App schedules, in order of the calls; synchronized so
     * the test thread can read what the hook adds.
     */
    final List<Date> reminders = Collections.synchronizedList(new ArrayList<Date>());
    /**
     * Wall-clock time of each ad the App shows, so tests can measure delays against their own
     * clock.
     */
    final List<Long> adsShownAtMs = Collections.synchronizedList(new ArrayList<Long>());
    final App app;
    /**
     * Defaults to the window centre, so the pointer starts where it exerts no pull in any one
     * direction.
     */
    volatile int mouseX = 640;
    volatile int mouseY = 360;
    volatile boolean pressed;
    volatile boolean shift;
    private final Thread thread;
    /**
     * Set by the application thread if the App throws, then rethrown on the test thread by call
     * and await.
     */
    private volatile Throwable failure;

    GameWindow(final String preferencesDir) throws Exception {
        app = new App(
                new Runnable() {
                    @Override
                    public void run() {
                        adsShownAtMs.add(System.currentTimeMillis());
                    }
                },
                new BooleanSupplier() {
                    @Override
                    public boolean get() {
                        // Always answers true.
                        return true;
                    }
                },
                new NotificationsHandler() {
                    @Override
                    public void showNotification(final String title, final String text, final Date startDate) {
                        reminders.add(startDate);
                    }
                });
        final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        config.setPreferencesConfig(preferencesDir, Files.FileType.Absolute);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The constructor runs the main loop and returns only after exit, so this
                    // thread stays inside it for the window's life; createInput is overridden so
                    // every input query goes through TestInput.
                    new Lwjgl3Application(app, config) {
                        @Override
                        public Lwjgl3Input createInput(final Lwjgl3Window window) {
                            return new TestInput(window);
                        }
                    };
                } catch (final Throwable t) {
                    failure = t;
                }
            }
        });
        thread.start();
        // Startup is finished once the App has a game and something is registered to receive
        // input; first launch can be slow, hence 30 seconds.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getGame() != null && Gdx.input.getInputProcessor() != null;
            }
        }, 30000);
    }

    <T> T call(final Callable<T> task) throws Exception {
        if (failure != null) {
            throw new AssertionError("the game stopped", failure);
        }
        final FutureTask<T> future = new FutureTask<>(task);
        // The task runs on the render thread during a later frame; an exception in it comes back
        // wrapped by get, and a frame that never arrives ends in a timeout after ten seconds.
        Gdx.app.postRunnable(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    void await(final Callable<Boolean> condition, final long timeoutMs) throws Exception {
        final long until = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (failure != null) {
                throw new AssertionError("the game stopped", failure);
            }
            // Gdx.app is null until the application exists, and calling before that would fail, so
            // such polls count as not ready.
            if (Gdx.app != null && app.getGame() != null && call(condition)) {
                return;
            }
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting for the game");
            }
            // A 50 ms pause between polls keeps the render thread from being flooded with posted
            // tasks.
            Thread.sleep(50);
        }
    }

    /** Starts a game under the name the way the Play button does, and waits until it plays. */
    void play(final String name) throws Exception {
        call(new Callable<Void>() {
            @Override
            public Void call() {
                app.startGameAction(name);
                return null;
            }
        });
        // Returns only once the game reports playing, or fails after ten seconds.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getGame().isPlaying();
            }
        }, 10000);
    }

    /** A tap on the stage that the UI currently listens to, in window pixels. */
    void tap(final int x, final int y) throws Exception {
        call(new Callable<Void>() {
            @Override
            public Void call() {
                final InputProcessor input = Gdx.input.getInputProcessor();
                // Down and up at the same spot on pointer 0, with nothing in between, as one
                // click.
                input.touchDown(x, y, 0, Input.Buttons.LEFT);
                input.touchUp(x, y, 0, Input.Buttons.LEFT);
                return null;
            }
        });
    }

    /** Texts of all labels on the stage that the UI currently listens to. */
    List<String> labels() throws Exception {
        return call(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return labelsNow();
            }
        });
    }

    /** As labels(), on the render thread. */
    static List<String> labelsNow() {
        final List<String> texts = new ArrayList<>();
        for (final Label label : actorsNow(Label.class)) {
            texts.add(label.getText().toString());
        }
        return texts;
    }

    /** The actors of a type on the stage that the UI currently listens to, on the render thread. */
    static <T extends Actor> List<T> actorsNow(final Class<T> type) {
        final List<T> found = new ArrayList<>();
        final InputProcessor input = Gdx.input.getInputProcessor();
        // Anything other than a Stage gives an empty list.
        if (input instanceof Stage) {
            collect(((Stage) input).getRoot(), type, found);
        }
        return found;
    }

    /** Renders a frame and reads back a w x h block of it, x and y in window pixels (y down). */
    Pixmap frame(final int x, final int y, final int w, final int h) throws Exception {
        return call(new Callable<Pixmap>() {
            @Override
            public Pixmap call() {
                // Renders a frame first so the back buffer holds current content when it is read.
                app.render();
                // GL rows count from the bottom, so a y-down top is flipped: y 0 with height 40 in
                // a 720-pixel buffer reads from row 680.
                return Pixmap.createFromFrameBuffer(x, Gdx.graphics.getBackBufferHeight() - y - h, w, h);
            }
        });
    }

    /**
     * Walks depth first, so each parent comes before its children and children keep their drawing
     * order.
     */
    private static <T extends Actor> void collect(final Actor actor, final Class<T> type, final List<T> found) {
        if (type.isInstance(actor)) {
            found.add(type.cast(actor));
        }
        if (actor instanceof Group) {
            for (final Actor child : ((Group) actor).getChildren()) {
                collect(child, type, found);
            }
        }
    }

    void close() throws InterruptedException {
        if (thread.isAlive()) {
            // Exit only asks the loop to stop; the join waits up to 20 seconds for the window
            // thread to finish.
            Gdx.app.exit();
            thread.join(20000);
        }
    }

    private final class TestInput extends DefaultLwjgl3Input {
        TestInput(final Lwjgl3Window window) {
            super(window);
        }

        @Override
        public int getX() {
            return mouseX;
        }

        @Override
        public int getX(final int pointer) {
            // Only pointer 0 follows the test's mouse; every other pointer reports 0.
            return pointer == 0 ? mouseX : 0;
        }

        @Override
        public int getY() {
            return mouseY;
        }

        @Override
        public int getY(final int pointer) {
            return pointer == 0 ? mouseY : 0;
        }

        @Override
        public boolean isTouched(final int pointer) {
            // Only pointer 0 can be touched, and only while the test holds pressed.
            return pointer == 0 && pressed;
        }

        @Override
        public boolean isKeyPressed(final int key) {
            // Only left Shift can be pressed; every other key reads as released.
            return key == Input.Keys.SHIFT_LEFT && shift;
        }
    }
}
