/*
 * Checks that the nickname and skin used for a game started in one GameWindow come back in a
 * second GameWindow built on the same preferences directory. The wormy.gateway property points at
 * a local GameServer, whose gateway listens on 18390 and hands out a WebSocket address on 18391,
 * so the first window can really start a game before it closes.
 */
package worm.asif.app;

import static org.junit.Assert.assertEquals;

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
        // Both windows share this fresh directory, so only what the first one stored can reach the
        // second.
        final String prefs = Files.createTempDirectory("prefs").toString();
        try {
            final GameWindow first = new GameWindow(prefs);
            first.call(new Callable<Void>() {
                @Override
                public Void call() {
                    first.app.nextSkinAction();
                    first.app.nextSkinAction();
                    first.app.nextSkinAction();
                    return null;
                }
            });
            first.play("Keeper");
            first.close();

            final GameWindow second = new GameWindow(prefs);
            assertEquals(3, second.app.getGame().api_getSkin());
            assertEquals("Keeper", second.call(new Callable<String>() {
                @Override
                public String call() {
                    return GameWindow.actorsNow(TextField.class).get(0).getText();
                }
            }));
            second.close();
        } finally {
            server.stop();
        }
    }
}
