/*
 * Decodes binary server messages and applies them to the shared Game state: worms, food portions,
 * the minimap and the scoreboard. Buffers are enqueued by remoteMessageReceived, and process
 * drains them and dispatches each one on its leading command byte. Every handler reads its fields
 * strictly in sequence from the same ByteBuffer. Because of that, each record must be consumed in
 * full, even when the worm or portion it names is unknown, or every later field in the message is
 * misread. Coordinates arrive as 24-bit fixed-point values decoded by int24ToFloat32, and section
 * counts as variable-length integers decoded by readSize4.
 */
package worm.asif.app;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import worm.asif.app.jdk8.FloatSupplier;

@SuppressWarnings("WeakerAccess")
public class RemoteMessageProcessor {

    /**
     * Row table for the 80x80 minimap: row y is drawn from column MINI_MAP_OFFSET[y] up to, but
     * not including, 80 minus that value, indexed by bin_updateMiniMap for y from 0 to 79.
     */
    private static final int[] MINI_MAP_OFFSET = {34, 29, 26, 24, 22, 20, 18, 17, 15, 14, 13, 12, 11, 10, 9, 8, 8, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 20, 22, 24, 26, 29, 34};

    private final Game game;
    /**
     * A thread-safe queue, so buffers can be added from a different thread than the one calling
     * process.
     */
    private final BlockingQueue<ByteBuffer> remoteMessageQueue = new LinkedBlockingQueue<>();

    public RemoteMessageProcessor(Game game) {
        this.game = game;
    }

    public void remoteMessageReceived(ByteBuffer msg) {
        this.remoteMessageQueue.add(msg);
    }

    public void clear() {
        this.remoteMessageQueue.clear();
    }

    public void process() {
        // At most ten messages are handled per call; any backlog waits for the next call.
        for (int i = 0; i < 10; i++) {
            ByteBuffer view = remoteMessageQueue.poll();
            if (view == null) {
                break;
            }
            // The first byte selects the handler; an unmatched id drops the rest of that buffer
            // without reading it.
            byte commandId = view.get();
            switch (commandId) {
                case 0x00:
                    bin_setGameParams(view);
                    break;
                case 0x01:
                    bin_frame(view);
                    break;
                case 0x02:
                    bin_updateMiniMap(view);
                    break;
                case 0x03:
                    bin_updateScoreBoard(view);
                    break;
            }
        }
    }

    private void bin_setGameParams(ByteBuffer view) {
        // Field order is fixed: a short id for this client's worm, then the world radius as a
        // float.
        game.getWormThis().setId(view.getShort());
        game.setWorldRadius(view.getFloat());
    }

    private void bin_frame(ByteBuffer view) {
        Worm wormThis = game.getWormThis();
        // Read as a signed short, so values above 32767 arrive negative.
        int deltaMs = view.getShort();
        game.setRemoteDelta(deltaMs);
        // Eight count-prefixed sections follow in a fixed order: portions created, deleted and
        // eaten, then worms created, deleted, shown, hidden and moved; the loops must run in this
        // order to match the byte layout.
        int count = readSize4(view);
        for (int i = 0; i < count; i++) {
            bin_createPortion(view);
        }
        count = readSize4(view);
        for (int i = 0; i < count; i++) {
            bin_deletePortion(view);
        }
        count = readSize4(view);
        for (int i = 0; i < count; i++) {
            bin_eatPortion(view);
        }
        count = readSize4(view);
        for (int i = 0; i < count; i++) {
            bin_createWorm(view);
        }
        count = readSize4(view);
        for (int i = 0; i < count; i++) {
            bin_deleteWorm(view);
        }
        count = readSize4(view);
        for (int i = 0; i < count; i++) {
            bin_showWorm(view);
        }
        count = readSize4(view);
        for (int i = 0; i < count; i++) {
            bin_hideWorm(view);
        }
        count = readSize4(view);
        for (int i = 0; i < count; i++) {
            bin_moveWorm(view);
        }
        {
            // Bit 0 of the info byte flags haste; bit 1 means a new weight float follows before
            // the position.
            byte info = view.get();
            final boolean haste = (info & 0x01) != 0;
            final boolean changeWeight = (info & 0x02) != 0;
            if (changeWeight) {
                // The score is sampled before and after setting the weight, and only a gain is
                // reported; e.g. a score going from 10.2 to 11.5 passes 1.3 on to the score-change
                // manager.
                float scoreChange = wormThis.getScore();
                wormThis.setWeight(view.getFloat());
                scoreChange = wormThis.getScore() - scoreChange;
                if (scoreChange > 0) {
                    game.scoreChangeManager.weightChanged(scoreChange);
                }
            }
            // Both coordinate triples are read inside the argument list, so x's three bytes are
            // consumed before y's.
            wormThis.step(
                    game.getRemoteTimeMs(),
                    int24ToFloat32(view.get(), view.get(), view.get()),
                    int24ToFloat32(view.get(), view.get(), view.get()),
                    haste
            );
        }
        {
            int boostersCount = readSize4(view);
            // Every known ability is switched off first, so any booster absent from this frame
            // ends up disabled.
            for (Ability ability : wormThis.getAbilities().values()) {
                ability.setEnabled(false);
            }
            for (int i = 0; i < boostersCount; i++) {
                byte abilityType = view.get();
                byte abilityPercLeft = view.get();
                Ability ability = wormThis.getAbilities().get(abilityType);
                if (ability == null) {
                    TextureRegion texture = game.getTextures().getAbilityTextureByType(abilityType);
                    wormThis.getAbilities().put(abilityType, ability = new Ability(abilityType, texture));
                }
                ability.setEnabled(true);
                // The percentage is a signed byte scaled and clamped to 0..1, e.g. 50 becomes 0.5
                // and any negative byte becomes 0.
                ability.setPercentLeft(Math.min(1f, Math.max(0f, abilityPercLeft / 100f)));
            }
        }
        // Runs only after the whole frame has been applied.
        game.frameReceived();
    }

    /**
     * Looks up a worm by id, registering a new one in the worm dictionary on first sight.
     */
    private Worm getOrCreateWorm(short id) {
        Worm worm = game.getWormsDict().get(id);
        if (worm == null) {
            worm = new Worm(id);
            game.getWormsDict().put(id, worm);
        }
        return worm;
    }

    private void bin_createWorm(ByteBuffer view) {
        short id = view.getShort();
        Worm worm = getOrCreateWorm(id);
        worm.setSkin(view.get());
        // The length is a signed byte, and each name character takes two bytes as a UTF-16 char.
        int nameLength = view.get();
        StringBuilder nameBuilder = new StringBuilder(nameLength);
        for (int i = 0; i < nameLength; i++) {
            nameBuilder.append(view.getChar());
        }
        worm.setName(nameBuilder.toString());
    }

    private void bin_deleteWorm(ByteBuffer view) {
        short id = view.getShort();
        // This client's worm is matched by id and raises the death callback; other worms are only
        // flagged dead and stay in the dictionary.
        if (id == game.getWormThis().getId()) {
            game.getWormThis().setAlive(false);
            game.wormThisDied();
        } else {
            Worm worm = game.getWormsDict().get(id);
            if (worm != null) {
                worm.setAlive(false);
            }
        }
    }

    private void bin_moveWorm(ByteBuffer view) {
        short id = view.getShort();
        // May be null for an unknown worm, yet every field below is still read to keep the buffer
        // aligned.
        final Worm worm = game.getWormsDict().get(id);
        byte info = view.get();
        boolean haste = (info & 0x01) != 0;
        boolean changeWeight = (info & 0x02) != 0;
        if (changeWeight) {
            float weight = view.getFloat();
            if (worm != null) {
                worm.setWeight(weight);
            }
        }
        {
            final float x = int24ToFloat32(view.get(), view.get(), view.get());
            final float y = int24ToFloat32(view.get(), view.get(), view.get());
            if (worm != null) {
                worm.step(game.getRemoteTimeMs(), x, y, haste);
            }
        }
        {
            int boostersCount = readSize4(view);
            if (worm != null) {
                for (Ability ability : worm.getAbilities().values()) {
                    ability.setEnabled(false);
                }
            }
            for (int i = 0; i < boostersCount; i++) {
                byte abilityType = view.get();
                byte abilityPercLeft = view.get();
                if (worm != null) {
                    Ability ability = worm.getAbilities().get(abilityType);
                    if (ability == null) {
                        TextureRegion texture = game.getTextures().getAbilityTextureByType(abilityType);
                        worm.getAbilities().put(abilityType, ability = new Ability(abilityType, texture));
                    }
                    ability.setEnabled(true);
                    ability.setPercentLeft(Math.min(1f, Math.max(0f, abilityPercLeft / 100f)));
                }
            }
        }
    }

    private void bin_showWorm(ByteBuffer view) {
        short id = view.getShort();
        boolean isWormThis = id == game.getWormThis().getId();
        // This client's worm is matched by id, not through the worm dictionary.
        Worm shownWorm = isWormThis ? game.getWormThis() : game.getWormsDict().get(id);
        if (shownWorm == null) {
            // unknown worm: its points are still read so the rest of the frame stays aligned
            shownWorm = new Worm(id);
        }
        float weight = view.getFloat();
        shownWorm.setWeight(weight);
        final int count = readSize4(view);
        // Each call to the supplier consumes three bytes and decodes one coordinate, so the buffer
        // advances by however many values setPoints pulls.
        shownWorm.setPoints(game.getRemoteTimeMs(), new FloatSupplier() {
            @Override
            public float get() {
                int b0 = view.get();
                int b1 = view.get();
                int b2 = view.get();
                return int24ToFloat32(b0, b1, b2);
            }
        }, count);
        shownWorm.setVisible(true);
    }

    private void bin_hideWorm(ByteBuffer view) {
        short id = view.getShort();
        final Worm worm = game.getWormsDict().get(id);
        // Dead worms are left as they are, so only living worms get hidden here.
        if (worm != null && worm.isAlive()) {
            worm.setVisible(false);
        }
    }

    private void bin_createPortion(ByteBuffer view) {
        int portionId = view.getInt();
        float radius = int24ToFloat32(view.get(), view.get(), view.get());
        int skin = view.get();
        final Portion portion = new Portion(portionId);
        portion.setOpacity(1f);
        portion.setRadius(radius);
        // the portion id encodes its position
        portion.setPoint(int32ToX(portionId), int32ToY(portionId), true);
        portion.setSkin(skin);
        // A portion arriving with an id that is already present replaces the earlier entry.
        game.getPortionsDict().put(portionId, portion);
    }

    private void bin_deletePortion(ByteBuffer view) {
        int portionId = view.getInt();
        final Portion portion = game.getPortionsDict().get(portionId);
        if (portion != null) {
            portion.setOpacity(0f);
            // A deleted portion fades out while growing by half; it stays in the dictionary and is
            // only marked eaten.
            portion.setRadius(portion.getRadius() * 1.5f);
            portion.setEaten(true);
        }
    }

    private void bin_eatPortion(ByteBuffer view) {
        int portionId = view.getInt();
        short wormId = view.getShort();
        final Portion portion = game.getPortionsDict().get(portionId);
        if (portion != null) {
            portion.setOpacity(0f);
            // An eaten portion shrinks to a tenth of its radius instead of growing.
            portion.setRadius(portion.getRadius() * 0.1f);
            portion.setEaten(true);
            final Worm worm = wormId == game.getWormThis().getId() ? game.getWormThis() : game.getWormsDict().get(wormId);
            if (worm != null && worm.isVisible()) {
                // When the eater is visible, the portion is moved to the first drawn point of that
                // worm.
                portion.setPoint(worm.drawPoints3d[0], worm.drawPoints3d[1], false);
            }
        }
    }

    private void bin_updateMiniMap(ByteBuffer view) {
        Textures textures = game.getTextures();
        textures.miniMapPixmap.setColor(0f, 0f, 0f, 0f);
        textures.miniMapPixmap.fill();
        textures.miniMapPixmap.setColor(1f, 1f, 1f, 1f);
        // one bit per pixel, rows of the round 80x80 map trimmed by MINI_MAP_OFFSET on both sides
        int x = MINI_MAP_OFFSET[0];
        int maxX = 80 - x;
        // A fixed 628 bytes are read, giving eight pixels per byte.
        for (int y = 0, i = 0; i < 628; i++) {
            byte bite = view.get();
            for (int b = 0; b < 8; b++) {
                // Bits are taken least significant first, so bit 0 of each byte is the leftmost
                // pixel of that group.
                boolean isWhite = ((bite >> b) & 0x01) != 0;
                if (isWhite) {
                    textures.miniMapPixmap.drawPixel(x, y);
                }
                x++;
                // When a row reaches its right limit, y advances and x jumps to that row's start
                // offset; after row 79 the reset no longer happens.
                if (x >= maxX && ++y < 80) {
                    x = MINI_MAP_OFFSET[y];
                    maxX = 80 - x;
                }
            }
        }
        // The texture is re-uploaded from the pixmap only after all bits have been drawn.
        textures.miniMapTexture.draw(textures.miniMapPixmap, 0, 0);
    }

    private void bin_updateScoreBoard(ByteBuffer view) {
        int wormThisRankOf = view.getShort();
        int wormThisRank = view.getShort();
        // The entry count is a signed byte.
        int count = view.get();
        game.setWormThisRankOf(wormThisRankOf);
        game.setWormThisRank(wormThisRank);
        int i;
        final ScoreEntry[] scoreModel = game.getScoreModel();
        for (i = 0; i < count; i++) {
            short wormId = view.getShort();
            double score = view.getFloat();
            // Entries beyond the scoreboard's capacity are still read but then dropped.
            if (i < scoreModel.length) {
                scoreModel[i].exists = true;
                scoreModel[i].wormId = wormId;
                scoreModel[i].score = (float) Math.floor(score);
            }
        }
        // Slots past the received count are marked absent; a negative count is treated as zero, so
        // every slot gets cleared.
        for (i = Math.max(0, count); i < scoreModel.length; i++) {
            scoreModel[i].exists = false;
        }
    }

    // unsigned big-endian 24-bit value mapped onto -10000..10000
    private float int24ToFloat32(int b0, int b1, int b2) {
        // e.g. bytes 0x80,0x00,0x00 give 8388608/8388608 - 1 = 0, and bytes 0,0,0 give -10000.
        return ((((b2 & 0xff) | ((b1 << 8) & 0xff00) | ((b0 << 16) & 0xff0000)) & 0xffffff) / 8388608f - 1f) * 10000f;
    }

    private float int32ToX(int int32) {
        // Takes the low 16 bits of the portion id; e.g. 0x8000 gives 0, the world centre, and 0
        // gives the negative bordered radius.
        return ((int32 & 0xffff) / 32768f - 1f) * game.getWorldRadiusBordered();
    }

    private float int32ToY(int int32) {
        return (((int32 >> 16) & 0xffff) / 32768f - 1f) * game.getWorldRadiusBordered();
    }

    // variable-length size, 7 bits per byte with the high bit as continuation flag; -1 if longer than 4 bytes
    private int readSize4(ByteBuffer view) {
        int b0 = view.get();
        if ((b0 & 0x80) == 0) {
            // Single-byte case, giving values 0..127.
            return b0;
        }
        int b1 = view.get();
        if ((b1 & 0x80) == 0) {
            // Two-byte case, with the first byte most significant; e.g. 0x81,0x05 gives (1 << 7) |
            // 5 = 133.
            return ((b0 << 7) & 0x3f80) | b1;
        }
        int b2 = view.get();
        if ((b2 & 0x80) == 0) {
            return ((b0 << 14) & 0x1fc000) | ((b1 << 7) & 0x3f80) | b2;
        }
        int b3 = view.get();
        if ((b3 & 0x80) == 0) {
            return ((b0 << 21) & 0xfe00000) | ((b1 << 14) & 0x1fc000) | ((b2 << 7) & 0x3f80) | b3;
        }
        // If all four bytes carry the continuation bit, the result is -1, and a counting loop fed
        // -1 runs zero times.
        return -1;
    }


}
