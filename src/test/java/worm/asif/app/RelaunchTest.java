package worm.asif.app;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

import worm.asif.stub.GameServer;

public class RelaunchTest {

    @Test
    public void nicknameAndSkinOfASuccessfulStartComeBackOnTheNextLaunch() throws Exception {
        final GameServer server = new GameServer(18390);
        server.start();
        System.setProperty("wormy.gateway", "http://localhost:18390/server");
        final String prefs = Files.createTempDirectory("prefs").toString();
        try {
            final GameWindow first = new GameWindow(prefs);
            final Game game = first.app.getGame();
            first.call(new Callable<Void>() {
                @Override
                public Void call() {
                    first.app.nextSkinAction();
                    first.app.nextSkinAction();
                    first.app.nextSkinAction();
                    first.app.startGameAction("Keeper");
                    return null;
                }
            });
            first.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return game.isPlaying();
                }
            }, 10000);
            first.close();

            final GameWindow second = new GameWindow(prefs);
            assertEquals(3, second.app.getGame().api_getSkin());
            assertEquals("Keeper", second.call(new Callable<String>() {
                @Override
                public String call() {
                    for (final Actor actor : ((Stage) Gdx.input.getInputProcessor()).getActors()) {
                        final TextField field = find(actor);
                        if (field != null) {
                            return field.getText();
                        }
                    }
                    return null;
                }
            }));
            second.close();
        } finally {
            server.stop();
        }
    }

    private static TextField find(final Actor actor) {
        if (actor instanceof TextField) {
            return (TextField) actor;
        }
        if (actor instanceof Group) {
            for (final Actor child : ((Group) actor).getChildren()) {
                final TextField field = find(child);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
