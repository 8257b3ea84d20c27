/*
 * Draws each frame of the worm game with libGDX. First comes a world pass centred on the player's
 * worm head and scaled by the game's canvas scale, then a screen-pixel UI pass. render draws, in
 * order, a background slice, an additive hue tint, the world border, portion glows then portion
 * bodies, the player's worm, and the other visible worms, then hands off to renderGameUI. Both
 * passes share one camera, viewport, SpriteBatch and ShapeRenderer, so each pass sets zoom and
 * projection before drawing. The gamepad pad centres are cached in fields that resize and
 * setControlMode recompute and renderGameUI reads.
 */
package worm.asif.app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.Map;

public class GameRenderer {
	private final App app;
	private final Textures textures;
	private final Game game;
	private SpriteBatch batch;
	private ShapeRenderer shapeRenderer;
	private OrthographicCamera gameCamera;
	private Viewport gameViewport;
	
	/**
	 * Reads Textures and Game from the app once and creates the batch, shape renderer, camera and
	 * a ScreenViewport bound to that camera; dispose releases the batch and shape renderer.
	 */
	public GameRenderer(App app) {
		this.app = app;
		this.textures = app.getTextures();
		this.game = app.getGame();
		batch = new SpriteBatch();
		shapeRenderer = new ShapeRenderer();
		gameCamera = new OrthographicCamera();
		gameViewport = new ScreenViewport(gameCamera);
	}
	
	public void resize(int width, int height) {
		// The viewport is updated first, then the pad centres are recomputed for the new pixel
		// size.
		gameViewport.update(width, height);
		updateControls(width, height);
	}
	
	private void updateControls(int width, int height) {
		// The margin is a quarter of the shorter screen side. For a 1280x720 screen it is 180, so
		// GAMEPAD_DIR puts the move pad at (180, 540) and the accelerate pad at (1100, 540);
		// GAMEPAD_INV swaps the x values.
		int min = Math.min(width, height), marg = min / 4;
		// In any other mode the previous centres are left unchanged; renderGameUI draws the pads
		// only in the two gamepad modes.
		if (controlMode == ControlMode.GAMEPAD_DIR) {
			movX = marg; movY = height - marg;
			accX = width - marg; accY = height - marg;
		}
		else if (controlMode == ControlMode.GAMEPAD_INV) {
			movX = width - marg; movY = height - marg;
			accX = marg; accY = height - marg;
		}
	}
	
	public void dispose() {
		batch.dispose();
		shapeRenderer.dispose();
	}
	
	/**
	 * Screen-pixel centres of the move pad and the accelerate pad, in the y-down UI coordinates
	 * set up by renderGameUI.
	 */
	private float movX, movY, accX, accY;
	private ControlMode controlMode;
	
	public void setControlMode(ControlMode controlMode) {
		this.controlMode = controlMode;
		// Uses the current backbuffer size, so switching mode repositions the pads immediately
		// without waiting for a resize.
		updateControls(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	/**
	 * One instance reused every frame; render overwrites it with setHSB before it is read.
	 */
	private Color bgColorTint = new Color(0, 0, 0);
	
	/**
	 * Eased opacity of the touch target marker. Each UI frame it moves 10% of the remaining gap
	 * toward 1 while any touch is down, and toward 0 otherwise: 0, 0.1, 0.19, 0.271, and so on.
	 */
	private float targetAlphaDrawen = 0;
	
	public void render(final long currTimeMs, final int deltaMs) {
		gameCamera.zoom = 1;
		gameViewport.apply();
		Worm wormThis;
		wormThis = game.getWormThis();
		// drawPoints3d holds x, y, angle triples, with the angle in radians; indices 0 and 1 are
		// the head position.
		float headX = wormThis.drawPoints3d[0], headY = wormThis.drawPoints3d[1], xFr, yFr, xTo, yTo, uFr, vFr, uTo, vTo;
		float worldRadius = game.getWorldRadius();
		float canvScale = game.getCanvScale();
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		final float backgrSizeFract = 144.51613f;
		
		// canvScale acts as pixels per world unit. For example, canvScale 20 gives zoom 0.05, so
		// one world unit spans 20 screen pixels around the head.
		gameCamera.zoom = 1.0f/canvScale;
		gameCamera.position.set( headX, headY, 0 );
		gameViewport.apply();
		batch.setProjectionMatrix(gameCamera.combined);
		shapeRenderer.setProjectionMatrix(gameCamera.combined);
		
		bgColorTint.setHSB(game.getBgHue(), 0.5f, 1f);

		batch.begin();
		batch.setColor(1f, 1f, 1f, 0.3f);
		// The background and tint cover a square extending twice the view radius from the head on
		// every side.
		final float viewOffset = game.getViewRadius() * 2;
		xFr = headX - viewOffset; yFr = headY - viewOffset; xTo = headX + viewOffset; yTo = headY + viewOffset;
		// Maps world x and y in [-R, R] to texture coordinates: u runs from 0 to 2*backgrSizeFract
		// and v from 0 to 512. Values above 1 repeat the texture over the world.
		uFr = backgrSizeFract * (xFr/worldRadius + 1); vFr = 256 * (yFr/worldRadius + 1);
		uTo = backgrSizeFract * (xTo/worldRadius + 1); vTo = 256 * (yTo/worldRadius + 1);
		uFr = MathUtils.floor(uFr); vFr = MathUtils.floor(vFr); uTo = (int) uTo + 1; vTo = (int)vTo + 1;
		xFr = worldRadius * (uFr/backgrSizeFract - 1); yFr = worldRadius * (vFr/256 - 1);
		xTo = worldRadius * (uTo/backgrSizeFract - 1); yTo = worldRadius * (vTo/256 - 1);
		batch.draw(textures.background, xFr, yFr, xTo - xFr, yTo - yFr, uFr, vFr, uTo, vTo);
		
		batch.end();
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// Additive blending, so the low-alpha tint brightens the background toward the game's
		// current hue instead of covering it.
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(bgColorTint.getRed(), bgColorTint.getGreen(), bgColorTint.getBlue(), 0.1f);
		shapeRenderer.rect(headX - viewOffset, headY - viewOffset, 2*viewOffset, 2*viewOffset);
		shapeRenderer.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
		/* ****************************
		 * Draw World Border
		 * ****************************
		 */
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		Gdx.gl.glLineWidth(8);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.setColor(1, 0, 0, 0.3f);
		// The world is a disk centred on the origin with radius worldRadius; the border is drawn
		// as a semi-transparent red outline with 160 segments.
		shapeRenderer.circle(0, 0, worldRadius, 160);
		shapeRenderer.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
		/* ****************************
		 * Draw Portions Glow
		 * ****************************
		 */
		batch.begin();
		// Glows are drawn in a separate pass before all portion bodies, so no glow is drawn over
		// any portion. Skins of 80 and above are treated as power-ups.
		for (Portion portion : game.getPortionsDict().values()) {
			drawPortionGlow(currTimeMs, deltaMs, portion, portion.getSkin() >= 80);
		}
		batch.end();
		
		/* ****************************
		 * Draw Portions
		 * ****************************
		 */
		batch.begin();
		for (Portion portion : game.getPortionsDict().values()) {
			drawPortionOnly(currTimeMs, deltaMs, portion, portion.getSkin() >= 80);
		}
		batch.end();
		
		/* ****************************
		 * Draw Worms: this first then others
		 * ****************************
		 */
		drawWorm(currTimeMs, deltaMs, wormThis);
		for (Worm worm1 : game.getWormsDict().values()) {
			if (worm1.isVisible()) {
				drawWorm(currTimeMs, deltaMs, worm1);
			}
		}
		
		renderGameUI(currTimeMs);
	}
	
	/**
	 * Draws one worm from tail to head in world units. The display point count is cnt*4-3, so
	 * cnt=3 gives 9 points and needs 27 floats. The order is: tail glow, then for each point i
	 * from the tail down to 1, the glow of point i-1 followed by the body segment of point i, and
	 * finally the head segment. Each segment therefore covers the glow of the point ahead of it.
	 * The face and, for the player's worm only, the eyes are drawn last.
	 */
	private void drawWorm(final long currTimeMs, final int deltaMs, Worm worm) {
		float globalAlpha = worm.getOpacityDrawen();
		int displayId;
		float x, y, xFr, yFr, angle, glowRad;
		float rad = worm.getRadius(), rad2 = rad*2;
		// glow pulse: phase step per segment and time-based phase
		double wormTimeAnimK = Math.PI / 10;
		// Time phase with an 800 ms period. Combined with a per-point step of pi/10, the glow
		// pulse travels along the body and repeats every 20 points.
		double wormTimeAnimTime = currTimeMs / 400.0 * Math.PI;
		
		float coefConstGlow;
		// Dead worms get double the constant glow share.
		if (worm.isAlive()) coefConstGlow = 0.125f;
		else coefConstGlow = 0.25f;
		float glow = worm.getGlowDrawen();
		float wormThisHeadX = game.getWormThis().drawPoints3d[0], wormThisHeadY = game.getWormThis().drawPoints3d[1];
		Textures.WormSkin skin = textures.wormSkins[Utils.fixNumberCyclic(worm.getSkin(), 0, textures.wormSkins.length)];
		int cnt = worm.getPointsCount(), cnt3d = cnt*4 - 3, dirIndx;
		// Segments are culled by distance from the player's head, using 1.5 times the view radius.
		float viewOffset = 1.5f * game.getViewRadius();

		float[] glowCol;
		TextureRegion glowTex;
		/* ****************************
		 * Draw worm glow
		 * ****************************
		 */
		dirIndx = cnt3d * 3 - 3; x = worm.drawPoints3d[dirIndx]; y = worm.drawPoints3d[dirIndx + 1]; angle = worm.drawPoints3d[dirIndx + 2] * MathUtils.radiansToDegrees;
		// Example with rad=1, an alive worm and glow=1: the glow radius swings between 1.375 and
		// 1.675 as the cosine goes from -1 to 1. With glow=0 it stays at 1.4.
		glowRad = rad * (1.4f + coefConstGlow * glow + 0.150f * glow * (float)Math.cos( (cnt3d - 1) * wormTimeAnimK - wormTimeAnimTime ));
		glowCol = skin.getGlowColor(cnt3d - 1);
		glowTex = skin.getGlow(cnt3d - 1);
		batch.begin();
		batch.setColor(glowCol[0], glowCol[1], glowCol[2], globalAlpha);
		// The origin is placed at the quad centre, so rotation by the point's angle in degrees
		// keeps the glow centred on the point.
		batch.draw(glowTex, x - glowRad, y - glowRad, glowRad, glowRad, 2*glowRad, 2*glowRad, 1, 1, angle);
		for (displayId = cnt3d - 1; displayId >= 1; displayId--) {
			dirIndx = displayId * 3 - 3; x = worm.drawPoints3d[dirIndx]; y = worm.drawPoints3d[dirIndx + 1];
			// The test uses the glow point i-1; the segment of point i is drawn only when that
			// point passes. The tail glow drawn before the loop is not culled.
			if (Math.hypot(x - wormThisHeadX, y - wormThisHeadY) < viewOffset) {
				angle = worm.drawPoints3d[dirIndx + 2] * MathUtils.radiansToDegrees;
				glowRad = rad * (1.4f + coefConstGlow * glow + 0.150f * glow * (float)Math.cos( (displayId - 1) * wormTimeAnimK - wormTimeAnimTime ));
				glowCol = skin.getGlowColor(displayId - 1);
				glowTex = skin.getGlow(displayId - 1);
				batch.setColor(glowCol[0], glowCol[1], glowCol[2], globalAlpha);
				batch.draw(glowTex, x - glowRad, y - glowRad, glowRad, glowRad, 2*glowRad, 2*glowRad, 1, 1, angle);
				dirIndx = displayId * 3; x = worm.drawPoints3d[dirIndx]; y = worm.drawPoints3d[dirIndx + 1]; angle = worm.drawPoints3d[dirIndx + 2] * MathUtils.radiansToDegrees;
				float[] segmCol = skin.getSegmColor(displayId);
				TextureRegion segmTex = skin.getSegm(displayId);
				batch.setColor(segmCol[0], segmCol[1], segmCol[2], globalAlpha);
				batch.draw(segmTex, x - rad, y - rad, rad, rad, rad2, rad2, 1, 1, angle);
			}
		}
		/* ****************************
		 * Draw worm head
		 * ****************************
		 */
		float x1 = worm.drawPoints3d[0], y1 = worm.drawPoints3d[1], faceAngle;
		angle = worm.drawPoints3d[2] * MathUtils.radiansToDegrees;
		float[] segmCol = skin.getSegmColor(0);
		TextureRegion segmTex = skin.getSegm(0);
		batch.setColor(segmCol[0], segmCol[1], segmCol[2], globalAlpha);
		batch.draw(segmTex, x1 - rad, y1 - rad, rad, rad, rad2, rad2, 1, 1, angle);
		batch.end();
		
		
		/* ****************************
		 * Draw worm head Face Base
		 * ****************************
		 */
		final boolean WORM_THIS = worm == game.getWormThis();
		
		batch.begin();
		batch.setColor(1, 1, 1, globalAlpha);
		// Face units scale with the radius: SFACE is rad/32, so the face texture is rad wide and
		// 1.25*rad tall.
		final float SFACE = (rad / 32);
		// The quad is placed at (x1+2S, y1-20S) with origin (-2S, 20S), so the pivot lands exactly
		// on the head centre and the face rotates around it.
		batch.draw(
			WORM_THIS ? textures.faceWORegionMirror : textures.faceWTRegionMirror,
			x1 - (0-2*SFACE), y1 - (20*SFACE), SFACE*-2, SFACE*20, 32*SFACE, 40*SFACE, 1, 1, angle
		);
		
		/* ****************************
		 * Draw worm head Face Eyes
		 * ****************************
		 */
		if (WORM_THIS) {
			faceAngle = angle * MathUtils.degreesToRadians;
			final float FACE_EYE_SIZE = 8 * SFACE;
			// Eye centres in head-local units: 14.5 forward and 9.5 to each side.
			float xEye1 = 14.5f * SFACE, yEye1 = -9.5f * SFACE, xEye2 = xEye1, yEye2 = 9.5f * SFACE, dx, dy;
			
			// Both eyes shift 3 units toward the last sent steering direction, measured relative
			// to the facing. When steering equals the facing, the delta is 0 and the eyes sit at
			// (17.5, ±9.5).
			float angleDelta = game.getLastSentDir() - faceAngle;
			xEye1 += 3 * SFACE * MathUtils.cos(angleDelta); yEye1 += 3 * SFACE * MathUtils.sin(angleDelta);
			xEye2 += 3 * SFACE * MathUtils.cos(angleDelta); yEye2 += 3 * SFACE * MathUtils.sin(angleDelta);
			float COS = MathUtils.cos(faceAngle), SIN = MathUtils.sin(faceAngle);
			// Rotates the local offset by the face angle with the standard 2D rotation, then adds
			// it to the head position.
			dx = xEye1; dy = yEye1; xFr = (COS*dx - SIN*dy); yFr = (SIN*dx + COS*dy);
			batch.draw(textures.faceEYRegionMirror, x1 + xFr - FACE_EYE_SIZE*0.5f, y1 + yFr - FACE_EYE_SIZE*0.5f, FACE_EYE_SIZE*0.5f, FACE_EYE_SIZE*0.5f, FACE_EYE_SIZE, FACE_EYE_SIZE, 1, 1, angle);
			dx = xEye2; dy = yEye2; xFr = (COS*dx - SIN*dy); yFr = (SIN*dx + COS*dy);
			batch.draw(textures.faceEYRegionMirror, x1 + xFr - FACE_EYE_SIZE*0.5f, y1 + yFr - FACE_EYE_SIZE*0.5f, FACE_EYE_SIZE*0.5f, FACE_EYE_SIZE*0.5f, FACE_EYE_SIZE, FACE_EYE_SIZE, 1, 1, angle);
		}
		
		batch.end();
	}
	
	private void drawPortionGlow(long currTimeMs, int deltaMs, Portion portion, boolean isPowerUp) {
		float opacityDrawen = portion.getOpacityDrawen();
		// Power-ups use a fixed radius of 0.6, while normal portions are capped at 0.5. Portions
		// at 0.05 or smaller get no glow.
		float rad = isPowerUp ? 0.6f : Math.min(0.5f, portion.getRadiusDrawen()), radGlw;
		if (rad > 0.05f) {
			// The glow radius is capped at 4 world units and shrunk to 65% for power-ups.
			radGlw = (isPowerUp ? 0.65f : 1) * Math.min(4, portion.getGlowRadiusDrawen());
			float x = portion.pointDrawenX, y = portion.pointDrawenY;
			// glow, blended additively
			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
			batch.setColor(1, 1, 1, (isPowerUp ? 0.9f : 0.3f) * opacityDrawen);
			batch.draw(isPowerUp ? textures.powerUpGlow : textures.portionGlow, x - radGlw, y - radGlw, 2*radGlw, 2*radGlw);
		}
	}
	
	private void drawPortionOnly(long currTimeMs, int deltaMs, Portion portion, boolean isPowerUp) {
		float opacityDrawen = portion.getOpacityDrawen();
		float portionRad = isPowerUp ? 0.6f : Math.min(0.5f, portion.getRadiusDrawen());
		TextureRegion img = textures.getPortionTextureBySkin(portion.getSkin());
		float x = portion.pointDrawenX, y = portion.pointDrawenY;
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		batch.setColor(1f, 1f, 1f, opacityDrawen);
		// Flipped vertically with scaleY -1 around the centre origin, so the portion stays centred
		// on its point.
		batch.draw(img, x - portionRad, y - portionRad, portionRad, portionRad, 2*portionRad, 2*portionRad, 1, -1, 0);
	}
	
	private void renderGameUI(final long currTimeMs) {
		final float viewWidth = Gdx.graphics.getWidth(), viewHeight = Gdx.graphics.getHeight(), cx = viewWidth*0.5f, cy = viewHeight*0.5f;
		float mmX = 100, mmY = 100, mmRad = 80;
		Worm wormThis = game.getWormThis(), worm;
		float headX = wormThis.drawPoints3d[0], headY = wormThis.drawPoints3d[1];
		float worldRadius = game.getWorldRadius(), canvScale = game.getCanvScale();
		gameCamera.zoom = 1;
		// A y-down projection with the origin at the top-left, so everything below is in screen
		// pixels. For example, the minimap centre (100, 100) is 100 px from the left and top
		// edges.
		gameCamera.setToOrtho( true, viewWidth, viewHeight );
		gameViewport.apply();
		batch.setProjectionMatrix(gameCamera.combined);
		shapeRenderer.setProjectionMatrix(gameCamera.combined);
		
		float x, y;
		
		batch.begin();
		batch.setColor(1, 1, 1, 1);
		for (Worm worm1 : game.getWormsDict().values()) {
			if (worm1.isVisible()) {
				// Converts a world position to the screen by reversing the world pass: offset from
				// the player's head, times canvScale, plus the screen centre.
				x = cx + (worm1.drawPoints3d[0] - wormThis.drawPoints3d[0]) * canvScale;
				y = cy + (worm1.drawPoints3d[1] - wormThis.drawPoints3d[1]) * canvScale;
				Textures.WormSkin skin = textures.wormSkins[Utils.fixNumberCyclic(worm1.getSkin(), 0, textures.wormSkins.length)];
				float[] baseColor = skin.getBaseColor();
				textures.gameWormNameFont.setColor(baseColor[0], baseColor[1], baseColor[2], 0.6f * worm1.getOpacityDrawen());
				// The text box spans the full screen width starting half a screen to the left, so
				// centre alignment centres the name on x. It is offset by two worm radii in
				// pixels.
				drawText(worm1.getName(), textures.gameWormNameFont, x - viewWidth/2, y + (2 * worm1.getRadius() * canvScale), viewWidth, Align.center);
			}
		}
		batch.end();
		
		/* ****************************
		 * Draw Mini Map
		 * ****************************
		 */
		
		batch.begin();
		batch.setColor(1, 1, 1, 0.8f);
		// Builds the minimap disk from four copies of one quadrant texture mirrored with ±1
		// scales. Each copy is mmRad square with a centred origin, so flipping does not move it.
		batch.draw(textures.gameControlsMiniMapSector, mmX - mmRad, mmY - mmRad, 0.5f*mmRad, 0.5f*mmRad, mmRad, mmRad, 1, -1, 0);
		batch.draw(textures.gameControlsMiniMapSector, mmX, mmY - mmRad, 0.5f*mmRad, 0.5f*mmRad, mmRad, mmRad, -1, -1, 0);
		batch.draw(textures.gameControlsMiniMapSector, mmX - mmRad, mmY, 0.5f*mmRad, 0.5f*mmRad, mmRad, mmRad, 1, 1, 0);
		batch.draw(textures.gameControlsMiniMapSector, mmX, mmY, 0.5f*mmRad, 0.5f*mmRad, mmRad, mmRad, -1, 1, 0);
		batch.setColor(1, 1, 1, 1);
		float IMG_Y = 80/2;
		switch (controlMode) {
		case FINGER:
			batch.draw(textures.gameControlsModeFinger, viewWidth / 2 - 42, viewHeight - IMG_Y, 42, IMG_Y/2, 84, IMG_Y, 1, -1, 0);
			break;
		case GAMEPAD_DIR:
			batch.draw(textures.gameControlsModeGamePadDir, viewWidth / 2 - 42, viewHeight - IMG_Y, 42, IMG_Y/2, 84, IMG_Y, 1, -1, 0);
			break;
		case GAMEPAD_INV:
			// GAMEPAD_INV reuses the gamepad icon mirrored horizontally.
			batch.draw(textures.gameControlsModeGamePadDir, viewWidth / 2 - 42, viewHeight - IMG_Y, 42, IMG_Y/2, 84, IMG_Y, -1, -1, 0);
			break;
		}
		if (controlMode == ControlMode.GAMEPAD_DIR || controlMode == ControlMode.GAMEPAD_INV) {
			float movRad = 28, accRad = 52;
			batch.setColor(1, 1, 1, 0.8f);
			// The move pad is four mirrored quadrants, 28 px each, around (movX, movY).
			batch.draw(textures.gameControlsMoveSector, movX + (-movRad + 0*movRad), movY + (-movRad + 0*movRad), 0.5f*movRad, 0.5f*movRad, movRad, movRad, 1, -1, 0);
			batch.draw(textures.gameControlsMoveSector, movX + (-movRad + 1*movRad), movY + (-movRad + 0*movRad), 0.5f*movRad, 0.5f*movRad, movRad, movRad, -1, -1, 0);
			batch.draw(textures.gameControlsMoveSector, movX + (-movRad + 0*movRad), movY + (-movRad + 1*movRad), 0.5f*movRad, 0.5f*movRad, movRad, movRad, 1, 1, 0);
			batch.draw(textures.gameControlsMoveSector, movX + (-movRad + 1*movRad), movY + (-movRad + 1*movRad), 0.5f*movRad, 0.5f*movRad, movRad, movRad, -1, 1, 0);
			batch.setColor(1, 1, 1, 0.5f);
			// Arrows sit 54 px from the pad centre. The left and right arrows use the same texture
			// rotated -90 degrees, and the scale signs set which way each arrow points.
			batch.draw(textures.gameControlsMoveArrow, movX - 0.5f * 42, movY - 54 - 0.5f * 36, 0.5f * 42, 0.5f * 36, 42, 36, 1, -1, 0);
			batch.draw(textures.gameControlsMoveArrow, movX - 0.5f * 42, movY + 54 - 0.5f * 36, 0.5f * 42, 0.5f * 36, 42, 36, 1, 1, 0);
			batch.draw(textures.gameControlsMoveArrow, movX - 54 - 0.5f * 42, movY - 0.5f * 36, 0.5f * 42, 0.5f * 36, 42, 36, 1, -1, -90);
			batch.draw(textures.gameControlsMoveArrow, movX + 54 - 0.5f * 42, movY - 0.5f * 36, 0.5f * 42, 0.5f * 36, 42, 36, 1, 1, -90);
	
			batch.setColor(1, 1, 1, 0.5f);
			batch.draw(textures.gameControlsAccSector, accX + (-accRad + 0 * accRad), accY + (-accRad + 0 * accRad), 0.5f * accRad, 0.5f * accRad, accRad, accRad, 1, -1, 0);
			batch.draw(textures.gameControlsAccSector, accX + (-accRad + 1 * accRad), accY + (-accRad + 0 * accRad), 0.5f * accRad, 0.5f * accRad, accRad, accRad, -1, -1, 0);
			batch.draw(textures.gameControlsAccSector, accX + (-accRad + 0 * accRad), accY + (-accRad + 1 * accRad), 0.5f * accRad, 0.5f * accRad, accRad, accRad, 1, 1, 0);
			batch.draw(textures.gameControlsAccSector, accX + (-accRad + 1 * accRad), accY + (-accRad + 1 * accRad), 0.5f * accRad, 0.5f * accRad, accRad, accRad, -1, 1, 0);
			batch.setColor(1, 1, 1, 0.8f);
			batch.draw(textures.gameControlsAccArrow, accX - 0.5f * 42, accY - 0.5f * 52, 0.5f * 42, 0.5f * 52, 42, 52, 1, -1, 0);
		}
		targetAlphaDrawen += (0.1f * (((app.getTouchesCount() > 0) ? 1 : 0) - targetAlphaDrawen));
		if (targetAlphaDrawen > 0) {
			float targetDist = app.getTargetDist(), targetDir = app.getTargetDir(), tarRad = 14;
			// The marker sits targetDist pixels from the screen centre along targetDir, in
			// radians.
			x = (viewWidth / 2) + MathUtils.cos(targetDir) * targetDist;
			y = (viewHeight / 2) + MathUtils.sin(targetDir) * targetDist;
			batch.setColor(1, 1, 1, targetAlphaDrawen);
			batch.draw(textures.gameControlsTarget, x - tarRad, y - tarRad, tarRad, tarRad, 2 * tarRad, 2 * tarRad, 1, -1, 0);
		}
		
		/* ****************************
		 * Draw abilities buttons
		 * ****************************
		 */
		final float ABI_RAD = 40, ABI_X0 = 220, ABI_Y0 = 60;
		float abiX = ABI_X0, abiY = ABI_Y0;
		final double ABI_LOAD_ANIMATION_SEC_DURATION = 1.6;
		// The fraction of a 1.6 s cycle drives opacity = 0.5 + 0.5*cos(2*pi*t), which ranges from
		// 0 to 1.
		double time = currTimeMs / 1000.0 / ABI_LOAD_ANIMATION_SEC_DURATION;
		time %= 1;
		final float ABI_OPACITY_COEF_K = MathUtils.PI2;
		final float ABI_OPACITY_COEF_MIN = 0.5f;
		float percDone, percLeft, ap, opacity =
			ABI_OPACITY_COEF_MIN +
			(1 - ABI_OPACITY_COEF_MIN) * MathUtils.cos(ABI_OPACITY_COEF_K * (float) time);
		Map<Byte, Ability> abilities = wormThis.getAbilities();
		for (Ability ability : abilities.values()) {
			if (ability.isEnabled()) {
				percLeft = ability.getPercentLeft();
				percDone = 1 - percLeft;
				// A fully loaded ability (percLeft 0) draws at alpha 1. One with percLeft 1 pulses
				// between 0 and 1. For example, percLeft 0.4 at opacity 0 gives 0.6.
				ap = percDone + percLeft * opacity;
				batch.setColor(1, 1, 1, ap);
				batch.draw(ability.getTextureRegion(), abiX - ABI_RAD, abiY - ABI_RAD, ABI_RAD, ABI_RAD, 2 * ABI_RAD, 2 * ABI_RAD, 1, -1, 0);
				// The step of 80 px equals the button diameter, so buttons sit edge to edge from
				// x=220. Only enabled abilities take a slot.
				abiX += ABI_RAD * 4 / 2;
			}
		}
		batch.end();
		
		/* ****************************
		 * / Draw abilities buttons
		 * ****************************
		 */
		
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		batch.begin();
		batch.setColor(1, 1, 1, 0.5f);
		batch.draw(textures.miniMapTextureRegion, mmX - mmRad, mmY - mmRad, mmRad, mmRad, 2 * mmRad, 2 * mmRad, 1, -1, 0);
		batch.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(0, 0, 0, 0.5f);
		// The head position divided by worldRadius maps the world disk onto the minimap, so a head
		// on the border lands on the minimap edge. A black dot of radius 4.8 px under an orange
		// dot of 4 px gives an outline.
		shapeRenderer.circle( mmX + (headX/worldRadius * mmRad), mmY + (headY/worldRadius * mmRad), 0.06f * mmRad);
		shapeRenderer.setColor(0.96f, 0.58f, 0.11f, 0.9f);
		shapeRenderer.circle( mmX + (headX/worldRadius * mmRad), mmY + (headY/worldRadius * mmRad), 0.05f * mmRad);
		shapeRenderer.end();
		Gdx.gl.glDisable( GL20.GL_BLEND );
		
		
		/* ****************************
		 * Draw leaderboard
		 * ****************************
		 */
		batch.begin();
		batch.setColor(1, 1, 1, 1);
		
		final BitmapFont FONT = textures.gameLeaderboardFont;
		final float SERIF_SIZE = 18.0f;
		// The leaderboard block starts 335 px from the right edge. Its columns are the rank,
		// right-aligned in 35 px; the name at +40 in 190 px; and the score at +240 in 90 px,
		// right-aligned. The block ends 5 px from the right edge.
		x = viewWidth - 335; y = 5f;
		FONT.setColor(1, 1, 1, 1);
		drawText(app.getI18n( "index.game.leader.top10" ), FONT, x + 40, y, 160, Align.left);
		FONT.setColor(1, 1, 1, 0.6f);
		drawText("("+game.getWormThisRankOf()+" online)", FONT, x + 210, y, 120, Align.right);
		y += SERIF_SIZE;
		// Shows at most 10 rows and stops at the first entry marked as not existing.
		for (int i = 0; i < 10; i++) {
			ScoreEntry scoreEntry = game.getScoreModel()[i];
			if (!scoreEntry.exists) break;
			try {
				// A row whose worm id is not found leaves a blank line, because y still advances.
				worm = (scoreEntry.wormId == wormThis.getId()) ? wormThis : game.getWormsDict().get(scoreEntry.wormId);
				if (worm != null) {
					String name = worm.getName();
					if (worm == wormThis) {
						// The player's row is drawn in white with an extra 12 px gap above (except
						// on the first row) and below.
						if (i > 0) y += (2*SERIF_SIZE/3);
						FONT.setColor(1, 1, 1, 1);
					}
					else {
						Textures.WormSkin skin = textures.wormSkins[Utils.fixNumberCyclic(worm.getSkin(), 0, textures.wormSkins.length)];
						float[] color = skin.getBaseColor();
						FONT.setColor(color[0], color[1], color[2], 0.8f);
					}
					drawText(i+1, FONT, x, y, 35, Align.right);
					drawText(name, FONT, x + 40, y, 190, Align.left);
					drawText((int) scoreEntry.score, FONT, x + 240, y, 90, Align.right);
					if (worm == wormThis) y += (2*SERIF_SIZE/3);
					
				}
			} catch (Throwable t) {
				// A failure in one row is printed and that row's line is skipped; the remaining
				// rows still draw.
				t.printStackTrace();
			}
			y += SERIF_SIZE;
		}
		
		// A player ranked below the top 10 gets an extra row after a 12 px gap.
		if (game.getWormThisRank() > 10) {
			FONT.setColor(1, 1, 1, 1);
			y += (2*SERIF_SIZE/3);
			drawText(game.getWormThisRank(), FONT, x, y, 35, Align.right);
			drawText(wormThis.getName(), FONT, x + 40, y, 190, Align.left);
			drawText((int) wormThis.getScore(), FONT, x + 240, y, 90, Align.right);
		}
		
		/* ****************************
		 * / Draw leaderboard
		 * ****************************
		 */
		
		batch.setColor(1, 1, 1, 1);
		
		
		
		
		final BitmapFont SCORE_FONT = textures.gameScoreChangeFont;
		
		SCORE_FONT.setColor(1, 1, 1, 0.5f);
		float width = viewWidth/2;
		for (ScoreChange scoreChange : game.scoreChangeManager.getEntries()) {
			float animParam = scoreChange.getParam();
			int changeVal = scoreChange.getChangeVal();
			// Alpha follows 0.5*sin(pi*param), rising from 0 to 0.5 at mid-animation and back to
			// 0. Meanwhile y moves from mid-screen at param 0 to the top edge at param 1.
			setScoreChangeColor(SCORE_FONT, changeVal, 0.5f * MathUtils.sin(MathUtils.PI * animParam));
			// The scale grows with the change: 150 gives 0.75, and 300 or more gives 1. The scale
			// stays set on the shared font after the loop.
			SCORE_FONT.getData().setScale(Math.min(1, 0.5f + changeVal / 600f));
			x = viewWidth * (0.25f + 0.5f*scoreChange.getRand());
			drawText(scoreChange.getChangeStr(), SCORE_FONT, x - 0.5f * width, 0.5f * viewHeight * (1-animParam), width, Align.center);
		}
		batch.end();
	}
	
	/**
	 * A piecewise linear colour ramp keyed by the change. Values below 1, including negatives, are
	 * white. The ramp runs to gold at 30, to orange-red at 300 and to magenta at 700, and stays
	 * magenta beyond that. Each band ends on the next band's start colour, so the ramp has no
	 * jumps. Example: 165 gives p=0.5 and the colour (0.945, 0.58, 0.125).
	 */
	private static void setScoreChangeColor(BitmapFont font, float mass, float alpha) {
		if (mass < 1) font.setColor(1, 1, 1, alpha);
		else if (mass < 30) {
			float p = (mass - 1) / 29f;
			float _p = 1 - p;
			final float
				_r0 = 1, _g0 = 1, _b0 = 1,
				r0 = 0.96f, g0 = 0.82f, b0 = 0f,
				r = _p * _r0 + p * r0, g = _p * _g0 + p * g0, b = _p * _b0 + p * b0
			;
			font.setColor(r, g, b, alpha);
		}
		else if (mass < 300) {
			float p = (mass - 30) / 270f;
			float _p = 1 - p;
			final float
				r0 = 0.96f, g0 = 0.82f, b0 = 0f,
				r1 = 0.93f, g1 = 0.34f, b1 = 0.25f,
				r = _p * r0 + p * r1, g = _p * g0 + p * g1, b = _p * b0 + p * b1
			;
			font.setColor(r, g, b, alpha);
		}
		else if (mass < 700) {
			float p = (mass - 300) / 400f;
			float _p = 1 - p;
			final float
				r1 = 0.93f, g1 = 0.34f, b1 = 0.25f,
				r2 = 0.98f, g2 = 0f, b2 = 0.98f,
				r = _p * r1 + p * r2, g = _p * g1 + p * g2, b = _p * b1 + p * b2
			;
			font.setColor(r, g, b, alpha);
		}
		else {
			final float r2 = 0.98f, g2 = 0f, b2 = 0.98f;
			
			font.setColor(r2, g2 , b2, alpha);
		}
	}
	
	private GlyphLayout drawText(Object o, BitmapFont font, float x, float y, float width, int align) {
		// A null value draws as an empty string; numbers are drawn through toString.
		return drawText(o != null ? o.toString() : "", font, x, y, width, align);
	}
	
	private GlyphLayout drawText(String s, BitmapFont font, float x, float y, float width, int align) {
		// Draws without wrapping. Text wider than the box is cut and ends with "..".
		return font.draw(batch, s, x, y, 0, s.length(), width, align, false, "..");
	}
}
