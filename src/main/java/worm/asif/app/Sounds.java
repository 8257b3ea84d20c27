/*
 * Loads the menu pop sound when built; dispose frees it once it is no longer needed.
 */
package worm.asif.app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

public class Sounds {

    public final Sound soundMenuPop = Gdx.audio.newSound(Gdx.files.internal("sounds/menu_pop.wav"));

    public void dispose() {
        soundMenuPop.dispose();
    }
}
