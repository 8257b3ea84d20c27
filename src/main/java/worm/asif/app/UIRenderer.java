/*
 * Draws the UI layers over the game: a background of drifting glow clouds behind the main menu,
 * the main menu stage, a dimming layer, a results stage and a spinning loading indicator, in that
 * order from back to front. setState chooses which stage gets input and which layers should fade
 * in or out. render takes the current time and frame delta, moves four alpha values toward 0 or 1
 * at a speed set by the delay given to setState, and draws each layer only while its alpha is
 * above zero. Menu and results buttons forward clicks to App. resize sets the pixel projection
 * used by the batch and shape renderer, and dispose releases the batch, shape renderer and both
 * stages.
 */
package worm.asif.app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import worm.asif.app.jdk8.IntSupplier;

public class UIRenderer {
    /**
     * Nine glow clouds for the menu background: phase is random in [0, 2π) and vel random in [0.1,
     * 0.5), picked once when the class loads, so every instance shares them. a and b are the x and
     * y frequency multipliers of each cloud's path, and the last three values are its RGB tint.
     */
    private static final CloudParams[] MENU_BG_OBST = new CloudParams[]{
            new CloudParams(MathUtils.random(MathUtils.PI2), MathUtils.random(0.1f, 0.5f), 1.0f, 2.0f, 1.0f, 0.4f, 0.66f),
            new CloudParams(MathUtils.random(MathUtils.PI2), MathUtils.random(0.1f, 0.5f), 1.5f, 1.5f, 1.0f, 0.53f, 0.53f),
            new CloudParams(MathUtils.random(MathUtils.PI2), MathUtils.random(0.1f, 0.5f), 2.0f, 1.0f, 1.0f, 0.66f, 0.4f),
            new CloudParams(MathUtils.random(MathUtils.PI2), MathUtils.random(0.1f, 0.5f), 3.0f, 2.0f, 0.66f, 1.0f, 0.4f),
            new CloudParams(MathUtils.random(MathUtils.PI2), MathUtils.random(0.1f, 0.5f), 2.5f, 2.5f, 0.53f, 1.0f, 0.53f),
            new CloudParams(MathUtils.random(MathUtils.PI2), MathUtils.random(0.1f, 0.5f), 2.0f, 3.0f, 0.4f, 1.0f, 0.66f),
            new CloudParams(MathUtils.random(MathUtils.PI2), MathUtils.random(0.1f, 0.5f), 5.0f, 4.0f, 0.4f, 0.66f, 1.0f),
            new CloudParams(MathUtils.random(MathUtils.PI2), MathUtils.random(0.1f, 0.5f), 4.5f, 4.5f, 0.53f, 0.53f, 1.0f),
            new CloudParams(MathUtils.random(MathUtils.PI2), MathUtils.random(0.1f, 0.5f), 4.0f, 5.0f, 0.66f, 0.4f, 1.0f)
    };
    private final App app;
    private final Textures textures;
    private final Sounds sounds;
    private SpriteBatch batch;
    private ShapeRenderer shapeRenderer;
    /**
     * backViewport works in screen pixels, while the menu and results stages use a fixed 2048x1536
     * world that FitViewport scales and letterboxes to any screen.
     */
    private Viewport backViewport, menuViewport, reslViewport;
    private Stage menuStage, reslStage;
    private Label labelAdvise;
    private TextField fieldNickname;
    private Container menuCont;

    private Label labelYour, labelScore, labelPlace, labelHit;
    private Button buttonContinue;
    private Container reslCont;

    /**
     * Starts in LOAD with a one-second fade: the menu, dimming layer and spinner start fully
     * visible and the results are hidden.
     */
    private State state = State.LOAD;
    private float stateChangeDelaySec = 1.0f;
    private float mainMenuAlpha = 1;
    private float reslMenuAlpha = 0;
    private float backPageAlpha = 1;
    private float loadingLabelAlpha = 1;
    /**
     * Incremented on each setState(LOAD), and its parity picks which spinner texture is drawn
     * large, so the two textures swap between loading phases.
     */
    private int loadingLabelSkin = 0;
    private float adviseAlpha = 0.5f;
    /**
     * Starts as one empty string so the modulo by adviseArray.length in render has a non-zero
     * divisor before setAdviseArray is called.
     */
    private String[] adviseArray = new String[]{""};
    private int advisePointer = -1;

    public UIRenderer(App app) {
        this.app = app;
        textures = app.getTextures();
        sounds = app.getSounds();

        // создание рендереров
        batch = new SpriteBatch();
        // Shared by the background clouds, the dimming layer and the spinner, all drawn in pixel
        // coordinates.
        shapeRenderer = new ShapeRenderer();

        // вьюпорты
        backViewport = new ScreenViewport(new OrthographicCamera());
        menuViewport = new FitViewport(2048, 1536, new OrthographicCamera());
        reslViewport = new FitViewport(2048, 1536, new OrthographicCamera());

        // создание интерфейсов
        menuStage = new Stage(menuViewport);
        // Each stage has its own viewport, so the menu camera can shift without moving the results
        // screen.
        reslStage = new Stage(reslViewport);

        // слушатель для нажатий вне контролов ввода
        menuStage.getRoot().addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Capture listener on the root, so it sees every touch before the target's own
                // listeners; any touch not on a text field drops keyboard focus and hides the
                // onscreen keyboard. Touches on a text field return false and are left to the
                // field so it can take focus.
                if (!(event.getTarget() instanceof TextField)) {
                    menuStage.unfocusAll();
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    return true;
                }
                return false;
            }
        });

        // надпись помощи в меню
        Container<Image> logoCont = new Container<>(new Image(textures.logoRegion));
        // The advice label wraps inside its 1792-unit row and is centred; render sets its text and
        // fades it.
        labelAdvise = new Label("", new Label.LabelStyle(textures.uiAdviseFont, Color.WHITE));
        labelAdvise.setWrap(true);
        labelAdvise.setAlignment(Align.center);

        // поле для ввода имени игрока
        fieldNickname = new TextField("", new TextField.TextFieldStyle(textures.uiNicknameFont,
                new Color(0.45f, 0.5f, 0.38f, 1.0f), new TextureRegionDrawable(textures.controlsCursor),
                new TextureRegionDrawable(textures.controlsSelection),
                new NinePatchDrawable(new NinePatch(textures.controlsNicknameBg, 15, 15, 15, 15))));
        // Nickname is capped at 32 characters, and the filter rejects any character that is not in
        // Textures.FONT_CHARS_SET.
        fieldNickname.setMaxLength(32);
        fieldNickname.setTextFieldFilter(new TextField.TextFieldFilter() {
            @Override
            public boolean acceptChar(TextField textField, char c) {
                return Textures.FONT_CHARS_SET.contains(c);
            }
        });
        fieldNickname.addListener(new InputListener() {
            @Override
            public boolean keyTyped(InputEvent event, char character) {
                // Enter or carriage return ends editing the same way as a tap outside the field,
                // and returning true consumes the key.
                if (character == '\n' || character == '\r') {
                    menuStage.unfocusAll();
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    return true;
                } else return false;
            }
        });

        fieldNickname.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                // While the field has focus the camera centre moves from y = hs/2 (768) to y = 0,
                // so the visible range becomes -768..768 and the lower half of the menu, where the
                // field is, moves into the upper half of the screen. Losing focus moves it back.
                float ws = menuViewport.getWorldWidth();
                float hs = menuViewport.getWorldHeight();
                menuViewport.getCamera().position.set(ws / 2, focused ? 0 : hs / 2, 0);
            }
        });

        // кнопка "играть"
        Button buttonPlay = new Button(new Button.ButtonStyle(new NinePatchDrawable(new NinePatch(textures.controlsPlayUp, 15, 15, 15, 15)),
                new NinePatchDrawable(new NinePatch(textures.controlsPlayDw, 15, 15, 15, 15)), null));
        buttonPlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Play sends the current field text, possibly empty, to App as the nickname.
                sounds.soundMenuPop.play();
                app.startGameAction(fieldNickname.getText());
            }
        });
        // The hover image is set on the style after construction, since the ButtonStyle
        // constructor used here takes only the up, down and checked drawables.
        buttonPlay.getStyle().over = new NinePatchDrawable(new NinePatch(textures.controlsPlayHv, 15, 15, 15, 15));
        Label buttonPlayLabel = new Label(app.getI18n("index.game.main.menu.play"), new Label.LabelStyle(textures.uiPlayFont, Color.WHITE));
        buttonPlay.add(buttonPlayLabel);

        // кнопка "вперёд"
        Button buttonNext = new Button(new Button.ButtonStyle(new TextureRegionDrawable(textures.controlsNextUp),
                new TextureRegionDrawable(textures.controlsNextDw), null));
        buttonNext.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                sounds.soundMenuPop.play();
                app.nextSkinAction();
            }
        });
        buttonNext.getStyle().over = new TextureRegionDrawable(textures.controlsNextHv);

        // кнопка "назад"
        Button buttonPrev = new Button(new Button.ButtonStyle(new TextureRegionDrawable(textures.controlsNextUp),
                new TextureRegionDrawable(textures.controlsNextDw), null));
        buttonPrev.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                sounds.soundMenuPop.play();
                app.prevSkinAction();
            }
        });
        buttonPrev.getStyle().over = new TextureRegionDrawable(textures.controlsNextHv);
        // The back button reuses the forward textures and mirrors them with scale x of -1;
        // transform must be on for scale to apply, and origin x 128 is half of its 256-unit cell,
        // so it flips in place.
        buttonPrev.setTransform(true);
        buttonPrev.setScaleX(-1f);
        buttonPrev.setOriginX(128);

        // картинка для демонстрации скина червя
        WormSkinDrawable skinViewDrawable = new WormSkinDrawable(textures, new IntSupplier() {
            // The preview reads the skin from the game through this supplier when asked, so after
            // the next or previous action it needs no direct update.
            @Override
            public int get() {
                return app.getGame().api_getSkin();
            }
        });
        // Minimum size matches the 1060x130 cell it is placed in below.
        skinViewDrawable.setMinWidth(1060f);
        skinViewDrawable.setMinHeight(130f);
        Image skinView = new Image(skinViewDrawable, Scaling.fit);

        // таблица для размеров главного меню
        Table menuTable = new Table();
        // 1792x1280 leaves a 128-unit margin on each side of the 2048x1536 world. Row widths fill
        // it exactly: 256 + 110 + 1060 + 110 + 256 = 1792 for the skin row and 1163 + 76 + 553 =
        // 1792 for the nickname and play row.
        menuTable.setSize(1792, 1280);

        menuTable.row().height(312).padBottom(77);
        logoCont.size(1792, 312);
        menuTable.add(logoCont).center();

        menuTable.row().width(1792).height(280).padBottom(87);
        menuTable.add(labelAdvise);

        menuTable.row().height(220).padBottom(86);
        Table skinsTable = new Table();
        skinsTable.add(buttonPrev).size(256, 220).padRight(110);
        skinsTable.add(skinView).size(1060, 130).padRight(110);
        skinsTable.add(buttonNext).size(256, 220);
        menuTable.add(skinsTable);

        menuTable.row().height(149).padBottom(70);
        Table controlsTable = new Table();
        controlsTable.add(fieldNickname).size(1163, 149).padRight(76);
        controlsTable.add(buttonPlay).size(553, 149);
        menuTable.add(controlsTable);

        // добавление таблицы главного меню
        menuCont = new Container<>(menuTable);
        // The container fills the stage and centres the fixed-size table, so the menu keeps its
        // layout and the FitViewport handles screen scaling.
        menuCont.setFillParent(true);
        menuCont.center();
        menuStage.addActor(menuCont);

        // заголовок результатов забега
        String congratsCaption = app.getI18n("index.game.result.title");
        Label labelCongratsCaption = new Label(congratsCaption, new Label.LabelStyle(textures.uiCongratsCaptionFont, Color.WHITE));
        labelCongratsCaption.setAlignment(Align.center);
        Container labelCongratsCaptionCont = new Container<>(labelCongratsCaption);
        // The caption background's bottom stretch border is 0, and its top padding is zeroed, so
        // the caption text has padding only on its sides.
        labelCongratsCaptionCont.setBackground(new NinePatchDrawable(new NinePatch(textures.controlsCongratsCap, 15, 15, 15, 0)));
        labelCongratsCaptionCont.getBackground().setTopHeight(0);

        // лейблы по результатам забега
        labelYour = new Label("", new Label.LabelStyle(textures.uiCongratsTextFont, Color.BLACK));
        // Score and place use their own fonts and colours; all four labels start empty until
        // setScoreText fills them.
        labelScore = new Label("", new Label.LabelStyle(textures.uiCongratsScorFont, new Color(0.17f, 0.57f, 0.74f, 1)));
        labelPlace = new Label("", new Label.LabelStyle(textures.uiCongratsPlacFont, new Color(0.96f, 0.58f, 0.11f, 1)));
        labelHit = new Label("", new Label.LabelStyle(textures.uiCongratsTextFont, Color.BLACK));

        // кнопка "продолжить"
        buttonContinue = new Button(new Button.ButtonStyle(new NinePatchDrawable(new NinePatch(textures.controlsPlayUp, 15, 15, 15, 15)),
                new NinePatchDrawable(new NinePatch(textures.controlsPlayDw, 15, 15, 15, 15)), null));
        // The continue button uses the same up, down and hover nine-patches as the play button.
        buttonContinue.getStyle().over = new NinePatchDrawable(new NinePatch(textures.controlsPlayHv, 15, 15, 15, 15));
        Label buttonContinueLabel = new Label(app.getI18n("index.game.result.continue"), new Label.LabelStyle(textures.uiCongratsContFont, Color.WHITE));
        buttonContinue.add(buttonContinueLabel);
        buttonContinue.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Unlike the menu buttons, continue plays no sound before calling App.
                app.congratsContinue();
            }
        });

        // таблица заднего плана отчёта по результатам забега
        Table reslTable = new Table();
        // All four background paddings are set to 0 so the table's cells can use its full
        // 1200-unit width while the nine-patch still draws the white panel.
        reslTable.setBackground(new NinePatchDrawable(new NinePatch(textures.controlsWhiteBg, 15, 15, 15, 15)));
        reslTable.getBackground().setTopHeight(0);
        reslTable.getBackground().setBottomHeight(0);
        reslTable.getBackground().setLeftWidth(0);
        reslTable.getBackground().setRightWidth(0);
        // Row heights plus bottom paddings add up to the 1020 height: 150 + 75 + 130 + 140 + 130 +
        // 130 + 75 + 150 + 40 = 1020.
        reslTable.setSize(1200, 1020);

        reslTable.row().width(1200).height(150).padBottom(75);
        labelCongratsCaptionCont.size(1200, 150);
        reslTable.add(labelCongratsCaptionCont).expand();

        reslTable.row().height(130);
        reslTable.add(labelYour);

        reslTable.row().height(140);
        reslTable.add(labelScore);

        reslTable.row().height(130);
        reslTable.add(labelPlace);

        reslTable.row().height(130).padBottom(75);
        reslTable.add(labelHit);

        // 1120 plus 40 on the left and on the right gives the table's 1200 width.
        reslTable.row().width(1120).height(150).padBottom(40).padLeft(40).padRight(40);
        reslTable.add(buttonContinue).expand();

        reslCont = new Container<>(reslTable);
        reslCont.setFillParent(true);
        reslCont.center();
        reslStage.addActor(reslCont);
    }

    /**
     * The array must be non-empty: an empty one fails here on index 0, and render uses its length
     * as a modulo divisor. Render soon sets the pointer and text from the clock anyway.
     */
    public void setAdviseArray(String[] adviseArray) {
        this.adviseArray = adviseArray;
        labelAdvise.setText(adviseArray[advisePointer = 0]);
    }

    public void resize(int width, int height) {
        // The FitViewports keep the 4:3 world and letterbox it, while the screen viewport matches
        // the window.
        backViewport.update(width, height);
        menuViewport.update(width, height);
        reslViewport.update(width, height);
        ((OrthographicCamera) backViewport.getCamera()).setToOrtho(false, width, height);
        // The camera is set to a y-up ortho of the window size, so the batch and shape renderer
        // draw in pixels from the bottom-left. Their projections are only set here, so resize must
        // run before they draw at the new size.
        batch.setProjectionMatrix(backViewport.getCamera().combined);
        shapeRenderer.setProjectionMatrix(backViewport.getCamera().combined);
    }

    public void dispose() {
        batch.dispose();
        shapeRenderer.dispose();
        menuStage.dispose();
        reslStage.dispose();
    }

    public void setScoreText(String your, String score, String place, String hit) {
        labelYour.setText(your);
        labelScore.setText(score);
        labelPlace.setText(place);
        labelHit.setText(hit);
    }

    public void setNickname(String nickname) {
        fieldNickname.setText(nickname);
    }

    public void setState(State state, float stateChangeDelaySec) {
        // Only MENU and RESL get an input stage; NONE and LOAD set no input processor, so the UI
        // ignores input then.
        switch (state) {
            case MENU:
                Gdx.input.setInputProcessor(menuStage);
                break;
            case RESL:
                Gdx.input.setInputProcessor(reslStage);
                break;
            default:
                Gdx.input.setInputProcessor(null);
        }
        this.state = state;
        this.stateChangeDelaySec = stateChangeDelaySec;
        if (state == State.LOAD) loadingLabelSkin++;
    }

    public void render(long currTimeMs, int deltaMs) {
        // обновление прозрачности интерфейсов
        float spd = Math.max(0.01f, deltaMs / (1000f * stateChangeDelaySec));
        // spd is the share of a full fade done this frame: with a 0.5 s delay and a 16 ms frame it
        // is 16 / 500 = 0.032, so a fade takes about 31 frames. The 0.01 minimum keeps fades
        // moving when deltaMs is 0, and each alpha is clamped to [0, 1].
        switch (state) {
            case MENU:
                // мы в главном меню - главное меню видно, экранов результатов нет, затемнение задника убирается, лоадера нет
                mainMenuAlpha = MathUtils.clamp(mainMenuAlpha + spd, 0.0f, 1.0f);
                // In MENU the results screen, dimming and loader fade out; RESL and LOAD fade the
                // dimming layer in so the menu behind them is darkened.
                reslMenuAlpha = MathUtils.clamp(reslMenuAlpha - spd, 0.0f, 1.0f);
                backPageAlpha = MathUtils.clamp(backPageAlpha - spd, 0.0f, 1.0f);
                loadingLabelAlpha = MathUtils.clamp(loadingLabelAlpha - spd, 0.0f, 1.0f);
                break;
            case RESL:
                // мы в экранах результатов - главное меню видно, экраны результатов тоже, задник темнее, лоадера нет
                mainMenuAlpha = MathUtils.clamp(mainMenuAlpha + spd, 0.0f, 1.0f);
                reslMenuAlpha = MathUtils.clamp(reslMenuAlpha + spd, 0.0f, 1.0f);
                backPageAlpha = MathUtils.clamp(backPageAlpha + spd, 0.0f, 1.0f);
                loadingLabelAlpha = MathUtils.clamp(loadingLabelAlpha - spd, 0.0f, 1.0f);
                break;
            case LOAD:
                // загрузка - главное меню видно, экранов результатов нет, задник на максимальной темноте, видно лоадер
                mainMenuAlpha = MathUtils.clamp(mainMenuAlpha + spd, 0.0f, 1.0f);
                reslMenuAlpha = MathUtils.clamp(reslMenuAlpha - spd, 0.0f, 1.0f);
                backPageAlpha = MathUtils.clamp(backPageAlpha + spd, 0.0f, 1.0f);
                loadingLabelAlpha = MathUtils.clamp(loadingLabelAlpha + spd, 0.0f, 1.0f);
                break;
            default:
                // мы в игре - меню не видны, задника нет, лоадера нет
                mainMenuAlpha = MathUtils.clamp(mainMenuAlpha - spd, 0.0f, 1.0f);
                reslMenuAlpha = MathUtils.clamp(reslMenuAlpha - spd, 0.0f, 1.0f);
                backPageAlpha = MathUtils.clamp(backPageAlpha - spd, 0.0f, 1.0f);
                loadingLabelAlpha = MathUtils.clamp(loadingLabelAlpha - spd, 0.0f, 1.0f);
        }
        if (mainMenuAlpha > 0) {
            // сообщения переключаются каждые 5 сек
            advisePointer = (int) (currTimeMs / 5000L) % adviseArray.length;

            // advisePointer is the index of the current 5-second slot, cast from the long quotient
            // before the modulo. Within each slot the old text fades out over 0-500 ms (t = 250
            // gives alpha 0.5), the new text is set and fades in over 500-1000 ms (t = 750 gives
            // 0.5), and stays fully visible for the rest.
            float t = currTimeMs % 5000L;
            if (t < 500f) {
                adviseAlpha = 1f - t / 500f;
            } else if (t < 1000f) {
                adviseAlpha = (t - 500f) / 500f;
                labelAdvise.setText(adviseArray[advisePointer]);
            } else {
                adviseAlpha = 1f;
            }
            // The cloud background is drawn with the screen viewport before switching to the menu
            // viewport for the stage, so the menu is drawn over it.
            Gdx.gl.glEnable(GL20.GL_BLEND);
            backViewport.apply();
            labelAdvise.setColor(1, 1, 1, mainMenuAlpha * adviseAlpha);
            menuCont.setColor(1, 1, 1, mainMenuAlpha);
            renderUIBackground(currTimeMs, deltaMs);
            menuViewport.apply();
            menuStage.act(deltaMs / 1000f);
            menuStage.draw();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }

        // затемнение заднего плана рисуется всегда, его видимость задаёт backPageAlpha
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Drawn after the menu so it darkens the menu, and before the results and spinner so those
        // stay undimmed.
        backViewport.apply();
        renderBackPage(currTimeMs, deltaMs);
        Gdx.gl.glDisable(GL20.GL_BLEND);

        if (reslMenuAlpha > 0) {
            Gdx.gl.glEnable(GL20.GL_BLEND);
            reslViewport.apply();
            // The results are drawn only while reslMenuAlpha is above zero, but the container's
            // opacity is set from backPageAlpha.
            reslCont.setColor(1, 1, 1, backPageAlpha);
            reslStage.act(deltaMs / 1000f);
            reslStage.draw();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
        if (loadingLabelAlpha > 0) {
            Gdx.gl.glEnable(GL20.GL_BLEND);
            // The spinner is drawn last, on top of every other layer, in pixel coordinates.
            backViewport.apply();
            renderLoadingLabel(currTimeMs, deltaMs);
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
    }

    private void renderUIBackground(long currTimeMs, int deltaMs) {
        float viewWidth = Gdx.graphics.getWidth();
        float viewHeight = Gdx.graphics.getHeight();

        // рисуем основу фона
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        // A full-window black fill, faded with the menu, covers the game behind the clouds.
        shapeRenderer.setColor(0, 0, 0, mainMenuAlpha);
        shapeRenderer.rect(0, 0, viewWidth, viewHeight);
        shapeRenderer.end();

        // рисуем несколько облаков препятствий на фоне главного меню, плавно движущихся и мерцающих
        batch.begin();
        // Each cloud is 0.8 of the larger window side (1536 px on a 1920x1080 window). Its centre
        // moves up to ±0.4 of the width and ±0.2 of the height around the middle; the path angle
        // grows by a × 0.08 rad per second, so a = 1 gives one cycle in about 78.5 s. Alpha swings
        // between 0 and 0.4 with a period of 2π / vel seconds, between about 12.6 and 62.8 s.
        float obstSize = Math.max(viewWidth, viewHeight) * 0.8f;
        for (CloudParams obst : MENU_BG_OBST) {
            float x = (float) Math.cos(obst.a * (currTimeMs * 0.00008) + obst.phase);
            float y = (float) Math.sin(obst.b * (currTimeMs * 0.00008));
            float alpha = 0.2f + 0.2f * (float) Math.cos(obst.phase + obst.vel * (currTimeMs * 0.001));
            batch.setColor(obst.red, obst.green, obst.blue, mainMenuAlpha * alpha);
            batch.draw(textures.obstacleGlow, 0.5f * viewWidth + 0.4f * x * viewWidth - obstSize * 0.5f,
                    0.5f * viewHeight + 0.2f * y * viewHeight - obstSize * 0.5f, obstSize, obstSize);
        }
        batch.end();
    }

    private void renderBackPage(long currTimeMs, int deltaMs) {
        float viewWidth = Gdx.graphics.getWidth();
        float viewHeight = Gdx.graphics.getHeight();

        // рисуем большой четырёхугольник затемнённого цвета, при backPageAlpha == 0 он не виден
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        // At most 67% black; backPageAlpha scales it, and at 0 nothing shows.
        shapeRenderer.setColor(0, 0, 0, 0.67f * backPageAlpha);
        shapeRenderer.rect(0, 0, viewWidth, viewHeight);
        shapeRenderer.end();
    }

    private void renderLoadingLabel(long currTimeMs, int deltaMs) {
        float viewWidth = Gdx.graphics.getWidth();
        float viewHeight = Gdx.graphics.getHeight();
        float cx = viewWidth / 2;
        float cy = viewHeight / 2;

        // картинка загрузки крутится по-разному
        float angA = -(float) ((currTimeMs / 1000.0 * 360.0 * 0.2) % 360.0);
        // The large spinner turns 72° per second with a negative angle and the small one 115.2°
        // per second with a positive angle, starting 90° ahead. Each rotates about its own centre
        // (64 and 40 px origins), and the small one is mirrored by scale x of -1.
        float angB = (float) ((currTimeMs / 1000.0 * 360.0 * 0.32 + 90.0) % 360.0);
        boolean st = loadingLabelSkin % 2 == 0;
        TextureRegion texA = st ? textures.spinnerA : textures.spinnerB;
        TextureRegion texB = st ? textures.spinnerB : textures.spinnerA;

        batch.begin();
        batch.setColor(1, 1, 1, loadingLabelAlpha);
        batch.draw(texA, cx - 64, cy - 64, 64, 64, 128, 128, 1, 1, angA);
        batch.draw(texB, cx - 40, cy - 40, 40, 40, 80, 80, -1, 1, angB);
        batch.end();
    }

    /**
     * NONE is the in-game state with no overlay, MENU the main menu, RESL the results screen and
     * LOAD the loading screen.
     */
    public enum State {
        NONE, MENU, RESL, LOAD
    }

    /**
     * Fixed motion and tint settings for one background cloud, read by renderUIBackground.
     */
    private static class CloudParams {
        private final float phase, vel, a, b, red, green, blue;

        public CloudParams(float phase, float vel, float a, float b, float red, float green, float blue) {
            this.phase = phase;
            this.vel = vel;
            this.a = a;
            this.b = b;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }
}
