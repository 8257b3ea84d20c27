package worm.asif.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    @Test
    public void onCreateInstallsTheGame() {
        final AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        assertTrue(launcher.getApplicationListener() instanceof App);
    }
}
