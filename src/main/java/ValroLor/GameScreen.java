/*
 * Runs the game as one canvas. Its paint dispatches on the stage id to a per-frame handler for
 * playing, loading, results, level select, exit or level info, while static helpers drive the
 * intro, the main menu and the dialogs. Each handler draws a frame and returns an encoded command;
 * paint stores it in nextCommand and update forwards it to GameTopLevel, so a stage change takes
 * effect on the tick after the frame that asked for it. Nearly all game state is static and shared
 * across screens: parallel per-slot entity arrays, block and tile map data, the scroll position,
 * HUD counters and a snapshot of the save buffer. A play frame runs updateAll (entity handlers
 * plus animation scripts from sheetData), then movePlayer with its findCollision probe, then
 * updateCamera with incremental TileMap refills, and finally draws the background, tiles, entities
 * and HUD counters.
 */
package ValroLor;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    /**
     * Number of level records kept in the save. loadSlot sums levels 1 to slotCount, and the menus
     * pull currentLevel back to it, opening a text dialog when it is exceeded.
     */
    public static int slotCount;
    /**
     * Lowest level the menus allow. init also loads this level's slot before it reads the last
     * selected level.
     */
    public static int minLevel;
    /**
     * Levels per world. (currentLevel - 1) / levelsPerWorld picks the world's background, tile
     * sheet, colors and name, and the last level of each world is played as a bonus level.
     */
    public static int levelsPerWorld;
    public static String playerName;
    /**
     * Color array handed to TextDialog and ListMenuScreen.
     */
    public static final int[] menuColors = {11889490, 4877138, 16768685};
    /**
     * Score of the level in progress. It is zeroed when loading finishes, raised by pickups,
     * crates and enemies, and saved on the results screen when it beats the slot's best.
     */
    public static int score;
    /**
     * Selected level, 1-based. The menus keep it between minLevel and 20, and init restores it
     * from save byte 282.
     */
    public static int currentLevel;
    private boolean ready;
    /**
     * Encoded command left by the last paint; encodeState(1001) means stay on the current stage.
     */
    private int nextCommand;
    /**
     * Key of the latest press, kept for exactly one painted frame.
     */
    private int pressedKey;
    /**
     * Key currently held; any release clears it.
     */
    private int heldKey;
    private int tickCount;
    /**
     * Snapshot of the 300-byte save buffer taken by loadSaveData. Level records sit at 280 - 3 *
     * level.
     */
    static byte[] saveBuffer;
    /**
     * Best score of the slot last passed to loadSlot.
     */
    static int bestScore;
    /**
     * Flag byte of that slot. Bits 1, 2 and 4 are the gems collected, and 0x40 is set on every
     * record by a fresh save and by saveSlot.
     */
    static int savedFlags;
    /**
     * Sum of best scores over all levels; totalBonusItems below counts the gem bits over all
     * levels. loadSlot rebuilds both.
     */
    static int totalScore;
    static int totalBonusItems;
    /**
     * Level stored in save byte 282, the one selected last.
     */
    static int savedLevel;
    /**
     * Step counter of the current stage. Loading and the intro use it as a step index, results as
     * a page number, and playing and level select as a frame counter. init resets it to 0.
     */
    static int frameStage;
    /**
     * Command that updateExit returns; handlers set it before switching to stage 2003.
     */
    static int pendingAction;
    /**
     * Device screen size. viewWidth and viewHeight below are the game area, which init caps at 132
     * by 96 and centers at viewX, viewY.
     */
    static int screenWidth;
    static int screenHeight;
    static int viewWidth;
    static int viewHeight;
    static int tilesPerRow;
    static int tilesPerColumn;
    static int viewX;
    static int viewY;
    /**
     * View origins for play and for menus. Loading switches to the play origin, and results
     * switches back to the start origin.
     */
    static int playViewX;
    static int playViewY;
    static int startX;
    static int startY;
    /**
     * Map point the camera centers on, 16 px above the player's y.
     */
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Map-space rectangle, 20 px wider than the view on each side and 30 px taller above and
     * below. updateAll neither updates nor lists entities outside it, and kicked enemies and
     * flying coins are freed at its edges.
     */
    static int cullLeft;
    static int cullTop;
    static int cullRight;
    static int cullBottom;
    /**
     * Image shown by the intro and level select; each intro step replaces it.
     */
    static Image titleImage;
    static Image tileSheetImage;
    static int tileWidth;
    static int tileHeight;
    static int blockSize;
    /**
     * Holds 64 bytes indexed by tile id. Values 0 to tileHeight - 1 give the surface offset inside
     * the tile, 127 kills, other positive values send the surface probe one tile down and negative
     * values send it one tile up.
     */
    static byte[] tileTypes;
    /**
     * Tile ids of every block, 32 per block as 8 columns by 4 rows; block id b starts at b << 5.
     */
    static byte[] tileIndexData;
    static int blockCount;
    /**
     * Header values of the block resource. tileRowStride is the step between rows of a block,
     * which drawTileColumn uses, and blockRows is the number of rows after which the probe and the
     * refills move to the next block.
     */
    static int tileRowStride;
    static int blockRows;
    static int blockTiles;
    /**
     * Block id of each map cell, mapStride cells per row. Each cell covers 64 by 32 pixels, so
     * mapWidthPx is mapStride << 6 and mapHeightPx is mapBlockRows << 5.
     */
    static byte[] mapBlockIds;
    static int mapStride;
    static int mapBlockRows;
    static int mapWidthPx;
    static int mapHeightPx;
    static int mapBlockCount;
    /**
     * Camera clamp in map pixels, set to the whole map on load.
     */
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    /**
     * Play state. 0 is playing, 4 dying, 8 the info panel and 16 the pause menu. 1 (a dead player
     * carried above the view), 2 (a trap with negative var) and 32 (quit from pause) end the
     * level.
     */
    static int playState;
    /**
     * Ring of tilesAcross by tilesDown cells, one tile larger than the view each way. Map tile (c,
     * r) lands in cell (c % tilesAcross, r % tilesDown) and holds the tile id plus one.
     */
    static TileMap tileRenderer;
    static int tilesAcross;
    static int tilesDown;
    static int tileRenderW;
    static int tileRenderH;
    /**
     * Scroll offsets, the negated camera position during play.
     */
    static int scrollX;
    static int scrollY;
    static Image spriteSheetA;
    static Image extraImage;
    static Image spriteSheetB;
    static Image spriteSheetC;
    static Image bgImage;
    /**
     * Parallel per-slot entity arrays, 90 slots each; an entityType of -1 marks a free slot.
     * entityFlags bits used here: 1 inactive, 2 no animation script, 4 mirrored and moving left, 8
     * touched by the last probe, 0x10 and 0x20 hit marks, and 0x40 and 0x80 taken from the spawn
     * type's top bits.
     */
    static byte[] entityType;
    static byte[] entityFlags;
    static int[] entityX;
    static int[] entityY;
    /**
     * Offset in sheetData of the entity's next animation frame.
     */
    static int[] entityScript;
    static byte[] entityAnim;
    /**
     * Current sprite record id, taken from the frame's first byte.
     */
    static byte[] entitySprite;
    /**
     * Per-type values from the level file. entityState is the speed for movers, the coin or item
     * count for crates, the range for turn anchors and the fuse state for type 19; entityVar often
     * holds another slot's index.
     */
    static byte[] entityState;
    static byte[] entityVar;
    /**
     * Slots in use. Loading adds 3 free slots after the level's entities, which together with
     * slots freed by clearEntity are the room spawnEntity(-1, ...) searches.
     */
    static int entityCount;
    static int extraCounter;
    static int playerIndex;
    /**
     * Player position at the start of updateAll; movePlayer steps back to prevPlayerX when
     * blocked.
     */
    static int prevPlayerX;
    static int prevPlayerY;
    /**
     * Fourth byte of the player's current frame. Bit 1 lets movePlayer switch to animation 25 when
     * the ground drops away.
     */
    static int playerAnimFlags;
    /**
     * Mover slot the player stood on at the last probe, or -1; updateMover shifts the player along
     * with it.
     */
    static int platformIndex;
    /**
     * Spin state. A positive value counts the frames left, 0 means the spin ran out with fire
     * still held, and -1 means ready. Fire starts a spin only from a negative value, so each press
     * gives one spin.
     */
    static int spinTimer;
    /**
     * Crates the current animation-35 move may still break. It is set to 1 when that move starts
     * from animation 1 and spent by findCollision.
     */
    static int slideBreaks;
    static int cratesBroken;
    static int crateTotal;
    static int coinsCollected;
    static int coinTotal;
    /**
     * Gem bits for the level in progress: 1, 2 and 4 come from pickup types 2, 3 and 4.
     */
    static int gemFlags;
    /**
     * Lives in the level. startLives carries them in, and hurtPlayer spends one instead of killing
     * the player while any remain and the hit allows it.
     */
    static int lifeCount;
    /**
     * Each HUD counter has a timer of frames left to show (40 on every change), a number and a
     * slide-in position; drawBumps animates them.
     */
    static int coinBumpTimer;
    static int coinBump;
    static int coinIconX;
    static int coinIconY;
    static int crateBumpTimer;
    static int crateIconX;
    static int crateIconY;
    static int lifeBumpTimer;
    static int lifeIconX;
    static int lifeIconY;
    /**
     * Sprite and animation data from resource 13. It holds 7-byte sprite records from offset 0, a
     * table of 16-bit little-endian script offsets at 777, and scripts made of 4-byte frames.
     */
    static byte[] sheetData;
    static PackReader levelReader;
    /**
     * Held direction bits: 1 up, 2 right, 4 down, 8 left and 16 fire; the diagonal digit keys set
     * two at once.
     */
    static int inputFlags;
    /**
     * Menu origin in view pixels. Loading also uses it as a record counter, canStomp for distances
     * and updateCrate for a random pick.
     */
    static int menuX;
    static int menuY;
    /**
     * Multi-use timer for the level select blink and refresh, the intro frame countdown, the
     * results animation and the pause menu cursor (0 or 1).
     */
    static int blinkTimer;
    /**
     * Slots seen by the last updateAll, at most 30. Type-52 climb zones are stored negated, so
     * findCollision tests them but drawEntities skips them.
     */
    static byte[] visibleIds;
    static int visibleCount;
    /**
     * Frames before the next type-19 blast may fire. Each blast adds 3 and updateAll subtracts 1.
     */
    static int hitCooldown;
    /**
     * Set when animation 32 launches a jump. It stops that jump from turning into animation 33
     * until an air or landing animation clears it.
     */
    static int highJumpLock;
    /**
     * Player y while inside a climb zone in animation 27 or 28, otherwise 0. findCollision sets
     * it, and updatePlayer reads it to hold or leave the climb.
     */
    static int climbY;
    /**
     * Tile id and block index where the last probe found a surface; tile 47 under animation 34
     * triggers breakBlocks.
     */
    static int lastTileId;
    static int lastBlockIndex;
    static int menuMode;
    /**
     * Lives carried into the next level. Loading moves them into lifeCount and clears this field.
     */
    public static int startLives;
    /**
     * Set to 1 on the last level of each world. Input is then forced rightward, and the whole tile
     * ring is refilled every frame instead of by moveCamera.
     */
    static int bonusLevel;
    static int viewMode;
    static int playViewMode;
    static int startViewMode;
    static byte[] spareBuffer;
    /**
     * Colors above and below the background strip, chosen by world parity on load.
     */
    private static int skyR;
    private static int skyG;
    private static int skyB;
    private static int groundR;
    private static int groundG;
    private static int groundB;
    /**
     * Set when leaving the game screens, so the next intro jumps straight to step 8.
     */
    public static boolean skipIntro;
    private static int savedBonusCount;
    private static int savedExtra;
    private static int savedTotalScore;
    private static byte[] spareBytes;
    /**
     * Text from resource 8 (18 entries) and main menu text from resource 1 (6 entries), both
     * loaded once by showMainMenu.
     */
    private static String[] labels;
    private static String[] menuLabels;

    public static String getLabel(int index) {
        return labels[index];
    }

    protected int getPressedKey() {
        return pressedKey;
    }

    protected void clearPressedKey() {
        pressedKey = 0;
    }

    protected int getHeldKey() {
        return heldKey;
    }

    protected void clearHeldKey() {
        heldKey = 0;
    }

    /**
     * Clears the pressed and held keys and every direction bit, so no input carries across a stage
     * or pause change.
     */
    protected void resetInput() {
        clearPressedKey();
        clearHeldKey();
        setInputFlags(0);
    }

    /**
     * Turns a game action, or a raw digit for keys the device gives no action, into bits of
     * inputFlags. KEY_NUM9, for example, adds 6, which is right plus down.
     */
    public void setKeyBit(int key) {
        switch (key) {
            case UP:
                inputFlags |= 1;
                break;
            case LEFT:
                inputFlags |= 8;
                break;
            case RIGHT:
                inputFlags |= 2;
                break;
            case DOWN:
                inputFlags |= 4;
                break;
            case FIRE:
            case ACTION_LEFT:
                inputFlags |= 16;
                break;
            case KEY_NUM1:
                inputFlags |= 9;
                break;
            case KEY_NUM3:
                inputFlags |= 3;
                break;
            case KEY_NUM7:
                inputFlags |= 12;
                break;
            case KEY_NUM9:
                inputFlags |= 6;
                break;
        }
    }

    /**
     * Clears the bits setKeyBit set for the same key; the masks keep only the low byte. Releasing
     * a diagonal clears both of its directions, even if a single direction key still holds one of
     * them.
     */
    public void clearKeyBit(int key) {
        switch (key) {
            case UP:
                inputFlags &= 0xfe;
                break;
            case LEFT:
                inputFlags &= 0xf7;
                break;
            case RIGHT:
                inputFlags &= 0xfd;
                break;
            case DOWN:
                inputFlags &= 0xfb;
                break;
            case FIRE:
            case ACTION_LEFT:
                inputFlags &= 0xef;
                break;
            case KEY_NUM1:
                inputFlags &= 0xf6;
                break;
            case KEY_NUM3:
                inputFlags &= 0xfc;
                break;
            case KEY_NUM7:
                inputFlags &= 0xf3;
                break;
            case KEY_NUM9:
                inputFlags &= 0xf9;
                break;
        }
    }

    protected int getInputFlags() {
        return inputFlags;
    }

    protected void setInputFlags(int flags) {
        inputFlags = flags;
    }

    /**
     * Maps a signed byte to 0..255, so -1 becomes 255 and 127 stays 127.
     */
    public static int unsignedByte(byte value) {
        int result = value;
        if (result < 0) {
            result += 256;
        }
        return result;
    }

    public static int readUnsignedByte(PackReader reader) {
        return unsignedByte(reader.readByte());
    }

    public static int readByte(PackReader reader) {
        return reader.readByte();
    }

    // little-endian 16-bit value
    public static int readUnsignedShort(PackReader reader) {
        // Java evaluates the left call first, so the first byte read is the low one. Bytes 0x34
        // then 0x12 give 0x34 + 0x12 * 256 = 4660.
        return readUnsignedByte(reader) + readUnsignedByte(reader) * 256;
    }

    /**
     * Applies the two's complement reading of the 16-bit value: 65535 becomes -1 and 32768 becomes
     * -32768.
     */
    public static int readShort(PackReader reader) {
        int value = readUnsignedShort(reader);
        if (value > 32767) {
            value = -65536 + value;
        }
        return value;
    }

    public boolean rectContains(int px, int py, int x1, int y1, int x2, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    /**
     * The test is inclusive on every edge, so boxes that only share an edge count as overlapping.
     */
    public boolean rectOverlaps(int ax1, int ay1, int ax2, int ay2,
                                int bx1, int by1, int bx2, int by2) {
        return ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1;
    }

    /**
     * Draws the background strip with half-speed parallax. It tiles the strip once more to the
     * right when it ends inside the view, and fills the view above it with the sky color and below
     * it with the ground color.
     */
    public void paintBackground(Graphics g) {
        int sw = bgImage.getWidth();
        int sh = bgImage.getHeight();
        // Horizontal phase at half the camera's speed. A camera 300 px in (scrollX -300) on a 128
        // px strip gives 150 % 128 = 22, so the strip starts 22 px to the left.
        int startX = (-scrollX >> 1) % sw;
        // The strip top sits at the view middle plus half of scrollY. During play scrollY is 0 or
        // less, so the strip rises half as fast as the camera descends.
        int startY = (scrollY >> 1) + (viewHeight >> 1) + viewY - 0;
        if (startY > viewY) {
            g.setColor(skyR, skyG, skyB);
            g.fillRect(viewX, viewY, viewWidth, startY - viewY);
        }
        GfxUtil.drawImageRegion(g, bgImage, -startX, startY, 20, 0, 0, sw, sh, 0);
        if (-startX + sw < viewX + viewWidth) {
            GfxUtil.drawImageRegion(g, bgImage, -startX + sw, startY, 20, 0, 0, sw, sh, 0);
        }
        if (startY + sh < viewY + viewHeight) {
            g.setColor(groundR, groundG, groundB);
            g.fillRect(viewX, startY + sh, viewWidth, viewY + viewHeight - (startY + sh));
        }
    }

    // unpacks 6-bit values stored least significant bits first
    public static int unpack6(PackReader pr, byte[] dst, int dstCount) {
        // Keeps unused bits in buffer, low bits first, and pulls another byte whenever fewer than
        // six remain. Bytes 0xC1, 0x0F give 0xC1 & 0x3F = 1 and leave 3 in two bits; then 0x0F <<
        // 2 | 3 = 0x3F gives 63.
        int buffer = 0;
        int bitCount = 0;
        for (int i = 0; i < dstCount; i++) {
            if (bitCount < 6) {
                buffer |= readUnsignedByte(pr) << bitCount;
                bitCount += 8;
            }
            dst[i] = (byte) (buffer & 0x3F);
            buffer >>= 6;
            bitCount -= 6;
        }
        // The result is always 0; the shown callers use only dst.
        return 0;
    }

    /**
     * Counts the bytes unpack6 consumes for tileCount values, rounded up. 5 values are 30 bits,
     * which is 3 bytes with 6 bits left over, so 4 bytes. Loading uses this to skip the maps of
     * earlier levels.
     */
    public int bytesForTiles(int tileCount) {
        int totalBits = tileCount * 6;
        int extra = totalBits % 8;
        int bytes = totalBits / 8;
        if (extra != 0) {
            bytes++;
        }
        return bytes;
    }

    /**
     * Loads sprite sheets 10, 11 and 12 and sheetData, whose resource begins with an int byte
     * count.
     */
    public static void loadImages() {
        spriteSheetA = PackReader.loadImage(10);
        spriteSheetB = PackReader.loadImage(11);
        spriteSheetC = PackReader.loadImage(12);
        PackReader pr = PackReader.open(13);
        sheetData = pr.readBytes(pr.readInt());
    }

    /**
     * Allocates fresh 90-slot entity arrays with every slot free; level select and each load call
     * it before spawning.
     */
    public static void initArrays() {
        entityType = new byte[90];
        entityFlags = new byte[90];
        entityX = new int[90];
        entityY = new int[90];
        entityScript = new int[90];
        entityAnim = new byte[90];
        entitySprite = new byte[90];
        entityState = new byte[90];
        entityVar = new byte[90];
        for (int idx = 0; idx < 90; idx++) {
            clearEntity(idx);
        }
    }

    /**
     * Drops level, image and entity data and the save snapshot when leaving through updateExit.
     * Any later use of them needs loadImages, initArrays and a level load first.
     */
    public void releaseImages() {
        tileSheetImage = null;
        titleImage = null;
        tileIndexData = null;
        mapBlockIds = null;
        tileRenderer = null;
        spriteSheetA = null;
        spriteSheetB = null;
        spriteSheetC = null;
        bgImage = null;
        sheetData = null;
        tileTypes = null;
        entityType = null;
        entityFlags = null;
        entityX = null;
        entityY = null;
        entityScript = null;
        entityAnim = null;
        entitySprite = null;
        entityState = null;
        entityVar = null;
        saveBuffer = null;
    }

    /**
     * Each coin is worth 10 points. coinBump is the number the HUD shows, and the timer keeps the
     * coin counter on screen for 40 frames.
     */
    public void addCoins(int amount) {
        score += 10 * amount;
        coinsCollected += amount;
        coinBump += amount;
        coinBumpTimer = 40;
    }

    /**
     * Crates are worth 10 points each, and a break brings the crate counter on screen.
     */
    public void addBrokenCrates(int amount) {
        score += 10 * amount;
        cratesBroken += amount;
        crateBumpTimer = 40;
    }

    /**
     * An extra life is also worth 100 points.
     */
    public void addLife(int amount) {
        score += 100 * amount;
        lifeCount += amount;
        lifeBumpTimer = 40;
    }

    /**
     * Shows the life counter without changing the score.
     */
    public void loseLife(int amount) {
        lifeCount -= amount;
        lifeBumpTimer = 40;
    }

    /**
     * Applies facing and spin input, then moves the player between animations according to the
     * current one; the animation id serves as the player's state. In branches with several
     * setAnimation calls the last one wins. The entityX changes here are steering that movePlayer
     * later checks against walls.
     */
    public void updatePlayer(int entityIdx) {
        byte type = entityAnim[entityIdx];
        int input = getInputFlags();
        if (bonusLevel != 0) {
            // 0xF3 drops down and left and 2 adds right, so left (8) becomes right (2) and up (1)
            // becomes up-right (3).
            input = (input & 0xF3) | 0x2;
        }
        // Animations 34 and 35 keep their facing and neither start nor rearm spins.
        if (type != 34 && type != 35) {
            if ((input & 0x2) != 0) {
                // -5 is ~4. Right clears the mirror flag and left sets it, so left wins when both
                // are held.
                entityFlags[entityIdx] &= -5;
            }
            if ((input & 0x8) != 0) {
                entityFlags[entityIdx] |= 0x4;
            }
            // The else branch rearms the timer only after fire is released and the last spin has
            // run out.
            if ((input & 0x10) != 0) {
                if (spinTimer < 0) {
                    spinTimer = 10;
                }
            } else if (spinTimer == 0) {
                spinTimer = -1;
            }
        }
        switch (type) {
            // From animation 1, up, then sideways, then down are tried, so down wins over sideways
            // and sideways wins over up. Down with sideways starts animation 35, spawns a type-21
            // entity with animation 40 at the player and allows one crate break.
            case 1:
                if ((input & 0x1) != 0) {
                    setAnimation(entityIdx, 23);
                }
                if ((input & 0xA) != 0) {
                    setAnimation(entityIdx, 22);
                }
                if ((input & 0x4) != 0) {
                    if ((input & 0xA) != 0) {
                        setAnimation(entityIdx, 35);
                        spawnEntity(-1, (byte) 21, entityX[playerIndex], entityY[playerIndex], (byte) 0, (byte) 0, (byte) 40);
                        slideBreaks = 1;
                    } else {
                        setAnimation(entityIdx, 32);
                    }
                }
                break;
            // From animation 22, no input returns to 1, and down goes to 35 without the spawned
            // entity or a crate break.
            case 22:
                if ((input & 0x1) != 0) {
                    setAnimation(entityIdx, 23);
                }
                if ((input & 0x4) != 0) {
                    setAnimation(entityIdx, 35);
                }
                if (input == 0) {
                    setAnimation(entityIdx, 1);
                }
                break;
            // Animation 23 steers 4 px per frame. Once its script ends, sideways input continues
            // into 31, and down continues into 33 unless highJumpLock is set.
            case 23:
                if ((input & 0x2) != 0) {
                    entityX[entityIdx] += 4;
                }
                if ((input & 0x8) != 0) {
                    entityX[entityIdx] -= 4;
                }
                if (isAnimationDone(entityIdx)) {
                    if ((input & 0xA) != 0) {
                        setAnimation(entityIdx, 31);
                    }
                    if ((input & 0x4) != 0 && highJumpLock == 0) {
                        setAnimation(entityIdx, 33);
                    }
                }
                break;
            // These animations steer 4 px per frame and clear highJumpLock.
            case 25:
            case 26:
            case 31:
                highJumpLock = 0;
                if ((input & 0x2) != 0) {
                    entityX[entityIdx] += 4;
                }
                if ((input & 0x8) != 0) {
                    entityX[entityIdx] -= 4;
                }
                break;
            // When input stops, animation 27 holds in place as 28 inside a climb zone and drops to
            // 1 outside one.
            case 27:
                if (climbY != 0) {
                    if (input == 0) {
                        setAnimation(entityIdx, 28);
                    }
                } else if (input == 0) {
                    setAnimation(entityIdx, 1);
                }
                break;
            // Sideways input resumes animation 27.
            case 28:
                if ((input & 0xA) != 0) {
                    setAnimation(entityIdx, 27);
                }
                break;
            // Animation 32 repeats while down is held. Up jumps with the script pointed at
            // sheetData offset 1527 instead of animation 23's start and locks out animation 33;
            // sideways goes to 27. climbY is cleared either way.
            case 32:
                if (isAnimationDone(entityIdx) && (input & 0x4) != 0) {
                    setAnimation(entityIdx, 32);
                }
                if ((input & 0x1) != 0) {
                    setAnimation(entityIdx, 23);
                    entityScript[playerIndex] = 1527;
                    highJumpLock = 1;
                }
                if ((input & 0xA) != 0) {
                    setAnimation(entityIdx, 27);
                }
                climbY = 0;
                break;
            case 33:
                break;
            // Animation 34 standing on tile 47 scores 150 and breaks the blocks there. It then
            // falls through to share animation 35's return to 1 once the script ends with no
            // input.
            case 34:
                if (lastTileId == 47) {
                    score += 150;
                    breakBlocks();
                }
            case 35:
                if (isAnimationDone(entityIdx) && input == 0) {
                    setAnimation(entityIdx, 1);
                }
                break;
            default:
                // Any other animation returns to 1 as soon as input stops.
                if (input == 0 && type != 1) {
                    setAnimation(entityIdx, 1);
                }
                break;
        }
    }

    /**
     * Replaces the block found by the last probe with block 28, and each block with id 19 directly
     * under it with 29, moving one map row (mapStride) at a time. It then refills the whole tile
     * ring so the change shows. lastTileId is cleared so that one landing breaks only once.
     */
    public void breakBlocks() {
        lastTileId = 0;
        mapBlockIds[lastBlockIndex] = 28;
        lastBlockIndex += mapStride;
        while (mapBlockIds[lastBlockIndex] == 19) {
            mapBlockIds[lastBlockIndex] = 29;
            lastBlockIndex += mapStride;
        }
        drawTileRows();
        SoundPlayer.stop();
        SoundPlayer.play(5);
    }

    /**
     * Settles the player on the surface findCollision reports and returns that y. dy is how far
     * the surface lies below the player: -4 to 4 snaps onto it, more than 4 leaves the player in
     * the air, and less than -4 is a wall.
     */
    public int movePlayer() {
        int landingY;
        while (true) {
            landingY = findCollision(entityX[playerIndex], entityY[playerIndex]);

            // findCollision can kill the player through hurtPlayer, which replaces entityType. In
            // that case -1 is returned and the camera target is left unchanged.
            if (entityType[playerIndex] != 1) {
                return -1;
            }

            int dy = landingY - entityY[playerIndex];

            if (dy < -4) {
                // blocked: step back to the previous x once, otherwise take the new height
                if (entityX[playerIndex] == prevPlayerX) {
                    entityY[playerIndex] = landingY;
                    break;
                }
                entityX[playerIndex] = prevPlayerX;
            }

            // A rise of 1 to 4 px is climbed as a step. Landing turns air animations 25 and 31
            // into 26, and 33 into 34.
            if (dy >= -4 && dy < 0) {
                if (entityAnim[playerIndex] == 25 || entityAnim[playerIndex] == 31) {
                    setAnimation(playerIndex, 26);
                }
                if (entityAnim[playerIndex] == 33) {
                    setAnimation(playerIndex, 34);
                }
                entityY[playerIndex] = landingY;
                break;
            }

            // With ground more than 4 px below, the player stays in the air. The frame flag starts
            // animation 25 unless an air animation is already playing.
            if (dy > 4) {
                if ((playerAnimFlags & 0x1) == 1 && entityAnim[playerIndex] != 25
                        && entityAnim[playerIndex] != 31 && entityAnim[playerIndex] != 33) {
                    setAnimation(playerIndex, 25);
                }
                break;
            }

            // Only a wall with the x already stepped back reaches here with dy below 0. The loop
            // then probes again at prevPlayerX, and the next pass snaps to the surface if that
            // spot is still blocked.
            if (dy > 4 || dy < 0) {
                continue;
            }

            // A dy of 0 to 4 means standing or landing.
            if (entityAnim[playerIndex] == 25 || entityAnim[playerIndex] == 31) {
                setAnimation(playerIndex, 26);
            }
            if (entityAnim[playerIndex] == 33) {
                setAnimation(playerIndex, 34);
            }
            entityY[playerIndex] = landingY;
            break;
        }

        cameraTargetX = entityX[playerIndex];
        cameraTargetY = entityY[playerIndex] - 16;
        return landingY;
    }

    /**
     * Collects a type 2 to 7 pickup whose sprite box overlaps the player's while the player is
     * alive. A spinning player knocks it away as effect 42 with no reward. Otherwise it pays out
     * by type, rises 4 px and becomes effect 41; type 2 rises 8 px in all.
     */
    public void updatePickup(int entityIdx) {
        int hitY = hitTestSprite(entityIdx, playerIndex);
        if (hitY == 999) {
            return;
        }
        if (entityType[playerIndex] != 1) {
            return;
        }
        if (spinTimer > 0) {
            setAnimationAndType(entityIdx, 42, 21);
        } else {
            switch (entityType[entityIdx]) {
                case 2:
                    gemFlags |= 0x1;
                    entityY[entityIdx] -= 4;
                    score += 200;
                    break;
                case 3:
                    gemFlags |= 0x2;
                    score += 150;
                    break;
                case 4:
                    gemFlags |= 0x4;
                    score += 150;
                    break;
                case 5:
                    score += 100;
                    break;
                case 6:
                    addLife(1);
                    break;
                case 7:
                    addCoins(1);
                    break;
            }
            entityY[entityIdx] -= 4;
            setAnimationAndType(entityIdx, 41, 21);
            SoundPlayer.stop();
            SoundPlayer.play(5);
        }
    }

    /**
     * Handles a type-20 trap, which is hit when the player's point lies within 4 px sideways and
     * from 12 px above it down to its y. An entityVar below 0 ends the level with playState 2.
     * Above 0 it is a slot index: the player is moved to that entity, leaving an effect behind.
     * Traps with var 0 were switched off at load.
     */
    public void updateTrap(int entityIdx) {
        int result = hitTestBox(entityIdx, entityX[playerIndex], entityY[playerIndex], 4, 8);
        if (result == 999) {
            return;
        }
        if (entityType[playerIndex] != 1) {
            return;
        }
        byte trigger = entityVar[entityIdx];
        if (trigger < 0) {
            playState = 2;
        }
        if (trigger > 0) {
            spawnEntity(-1, (byte) 21, entityX[playerIndex], entityY[playerIndex] - 8, (byte) 0, (byte) 0, (byte) 41);
            setAnimation(playerIndex, 1);
            entityX[playerIndex] = entityX[trigger];
            entityY[playerIndex] = entityY[trigger];
        }
    }

    /**
     * Returns true when the player dies. A non-negative param with lives left costs one life and
     * lets the caller carry on. A negative param (deadly tile or blast), or no lives, sets
     * animation 30 with type 49, which takes the player out of updatePlayer and movePlayer, and
     * sets playState 4.
     */
    public boolean hurtPlayer(int param) {
        if (lifeCount > 0 && param >= 0) {
            loseLife(1);
            return false;
        }

        setAnimationAndType(playerIndex, 30, 49);
        advanceSprite(playerIndex);
        playState = 4;
        SoundPlayer.stop();
        SoundPlayer.play(5);
        return true;
    }

    /**
     * entityState is the signed speed in pixels per frame, negated when mirrored. Type 11 moves on
     * x and other movers on y. The player rides along when the last probe stood them on this
     * mover.
     */
    public void updateMover(int entityIdx) {
        int dx = entityState[entityIdx];
        if ((entityFlags[entityIdx] & 0x4) != 0) {
            dx = -dx;
        }
        if (entityType[entityIdx] == 11) {
            entityX[entityIdx] += dx;
            if (platformIndex == entityIdx) {
                entityX[playerIndex] += dx;
            }
        } else {
            entityY[entityIdx] += dx;
            if (platformIndex == entityIdx) {
                entityY[playerIndex] += dx;
            }
        }
    }

    /**
     * Type 10 starts animation 36 when its x minus the player's x is under 30, which includes
     * every player position to its right. It waits for that animation to end before it can start
     * again.
     */
    public void updateWatcher(int entityIdx) {
        int dx = entityX[entityIdx] - entityX[playerIndex];
        if (entityState[entityIdx] == 0) {
            if (dx < 30) {
                setAnimation(entityIdx, 36);
                entityState[entityIdx] = 1;
            }
            return;
        }
        if (isAnimationDone(entityIdx)) {
            entityState[entityIdx] = 0;
        }
    }

    /**
     * Type 14 launches the player into animation 23 on any frame the last probe stood the player
     * on it (flag 8).
     */
    public void updateSwitch(int entityIdx) {
        if ((entityFlags[entityIdx] & 0x8) != 0) {
            setAnimation(playerIndex, 23);
            SoundPlayer.stop();
            SoundPlayer.play(5);
        }
    }

    /**
     * Type 17 watches the slot in its entityVar. Once that entity has flag 8 or 0x10, it turns
     * into type 15 with animation 15, which findCollision treats as solid.
     */
    public void updateDoor(int entityIdx) {
        if ((entityFlags[entityVar[entityIdx]] & 0x18) != 0) {
            setAnimationAndType(entityIdx, 15, 15);
            SoundPlayer.stop();
            SoundPlayer.play(5);
        }
    }

    /**
     * Type 19 bounces the player when stood on and lights (state 1), then blasts (state 2) when
     * its animation ends. Flag 0x10, set by a neighboring blast or a spin, skips straight to the
     * blast.
     */
    public void updateBouncer(int entityIdx) {
        if ((entityFlags[entityIdx] & 0x10) != 0) {
            entityState[entityIdx] = 2;
        }

        // A positive entityVar counts 4-px drop steps. An odd count keeps falling unchecked, so
        // the entity drops in 8-px pairs. An even count starts the next pair only when slot
        // entityIdx + 1 has flag 0x10, is free, or is more than 8 px lower. Falling here also sets
        // 0x10, so the entity blasts once it stops.
        if (entityVar[entityIdx] > 0) {
            if ((entityVar[entityIdx] & 1) != 0) {
                entityVar[entityIdx]--;
                entityY[entityIdx] += 4;
                entityFlags[entityIdx] |= 0x10;
                return;
            } else if ((entityFlags[entityIdx + 1] & 0x10) != 0 || entityType[entityIdx + 1] == -1) {
                entityVar[entityIdx]--;
                entityY[entityIdx] += 4;
                return;
            } else if (entityY[entityIdx + 1] > entityY[entityIdx] + 8) {
                entityVar[entityIdx]--;
                entityY[entityIdx] += 4;
                return;
            }
        }

        switch (entityState[entityIdx]) {
            case 0:
                if ((entityFlags[entityIdx] & 0x8) != 0) {
                    entityState[entityIdx] = 1;
                    setAnimation(entityIdx, 21);
                    // The player bounces only if level with or above it and the entity is not
                    // marked 0x20.
                    if (entityY[playerIndex] <= entityY[entityIdx] && (entityFlags[entityIdx] & 0x20) == 0) {
                        setAnimation(playerIndex, 23);
                        advanceSprite(playerIndex);
                    }
                }
                break;
            case 1:
                if (isAnimationDone(entityIdx)) {
                    entityState[entityIdx] = 2;
                }
                // A sound plays every fourth frame while the entity is lit.
                if ((frameStage & 0x3) == 0) {
                    SoundPlayer.stop();
                    SoundPlayer.play(5);
                }
                break;
            case 2: {
                // hitCooldown keeps blasts at least 3 frames apart, so a chain spreads one blast
                // at a time.
                if (hitCooldown > 0) {
                    break;
                }
                hitCooldown += 3;
                int left = entityX[entityIdx] - 24;
                int right = entityX[entityIdx] + 24;
                int top = entityY[entityIdx] - 24;
                int bottom = entityY[entityIdx] + 24;
                // Every entity strictly within 24 px on both axes gets 0x18. For the player this
                // is a deadly hit, for crates it is a break without reward (0x30 masks to 0x10),
                // and another type 19 blasts on its next turn.
                for (int i = 0; i < entityCount; i++) {
                    if (entityX[i] > left && entityX[i] < right && entityY[i] > top && entityY[i] < bottom) {
                        entityFlags[i] |= 0x18;
                        if (i == playerIndex) {
                            hurtPlayer(-1);
                        }
                    }
                }
                setAnimationAndType(entityIdx, 37, 21);
                SoundPlayer.stop();
                SoundPlayer.play(5);
                break;
            }
        }
    }

    /**
     * Types 13 and 18 share updateBouncer's falling rule, without the 0x10 mark. Then 0x10 without
     * 0x20 (a spin or blast) turns the crate into debris with no coins and no count, while flag 8
     * or 0x20 pays out its contents.
     */
    public void updateCrate(int entityIdx) {
        if (entityVar[entityIdx] > 0) {
            if ((entityVar[entityIdx] & 1) != 0) {
                entityVar[entityIdx]--;
                entityY[entityIdx] += 4;
                return;
            } else if ((entityFlags[entityIdx + 1] & 0x10) != 0 || entityType[entityIdx + 1] == -1) {
                entityVar[entityIdx]--;
                entityY[entityIdx] += 4;
                return;
            } else if (entityY[entityIdx + 1] > entityY[entityIdx] + 8) {
                entityVar[entityIdx]--;
                entityY[entityIdx] += 4;
                return;
            }
        }

        if ((entityFlags[entityIdx] & 0x30) == 16) {
            clearEntity(entityIdx);
            spawnEntity(-1, (byte) 21, entityX[entityIdx], entityY[entityIdx], (byte) 0, (byte) 0, (byte) 37);
            return;
        }

        // An entityState above 0 counts coins: a hit with 0x20 pays all of them at once, and a
        // plain touch pays one. Below 0 it counts items, one random type 5, 6 or 7 per touch. A
        // crate with state 3 touched three times gives a coin each time and breaks on the third.
        if ((entityFlags[entityIdx] & 0x28) != 0) {
            if (entityState[entityIdx] > 0) {
                spawnEntity(-1, (byte) 47, entityX[entityIdx], entityY[entityIdx] - 4, (byte) 0, (byte) 0, (byte) 7);
                SoundPlayer.stop();
                SoundPlayer.play(5);
                if ((entityFlags[entityIdx] & 0x20) != 0) {
                    addCoins(entityState[entityIdx]);
                    entityState[entityIdx] = 0;
                } else {
                    addCoins(1);
                    entityState[entityIdx]--;
                }
            }

            if (entityState[entityIdx] < 0) {
                // Draws a value from 0 to 3 and folds 3 into 2, so type 7 takes two of the four
                // values.
                menuX = GfxUtil.randomInt() & 0x3;
                if (menuX == 3) {
                    menuX = 2;
                }
                spawnEntity(-1, (byte) (5 + menuX), entityX[entityIdx], entityY[entityIdx] - 4, (byte) 0, (byte) 0,
                        (byte) (5 + menuX));
                entityState[entityIdx]++;
                SoundPlayer.stop();
                SoundPlayer.play(5);
            }

            // A touch from level or above without 0x20 bounces the player, as in updateBouncer.
            if (entityY[playerIndex] <= entityY[entityIdx] && (entityFlags[entityIdx] & 0x20) == 0) {
                setAnimation(playerIndex, 23);
                advanceSprite(playerIndex);
            }

            // State 0 means the crate is empty. It is replaced by debris and counts toward
            // cratesBroken, which the results screen compares with crateTotal.
            if (entityState[entityIdx] != 0) {
                setAnimation(entityIdx, 38);
            } else {
                clearEntity(entityIdx);
                spawnEntity(-1, (byte) 21, entityX[entityIdx], entityY[entityIdx], (byte) 0, (byte) 0, (byte) 37);
                addBrokenCrates(1);
                SoundPlayer.stop();
                SoundPlayer.play(5);
            }
        }
    }

    /**
     * Tests a point against a box halfW to either side of the entity, from halfH + 4 above its y
     * down to its y. A hit marks flag 8 and returns the top, y - halfH. An entity at (100, 200)
     * with halfW 12 and halfH 4 catches py 192 to 200 and returns 196.
     */
    public int hitTestBox(int entityIdx, int px, int py, int halfW, int halfH) {
        if (px >= entityX[entityIdx] - halfW && px <= entityX[entityIdx] + halfW
                && py >= entityY[entityIdx] - halfH - 4 && py <= entityY[entityIdx]) {
            entityFlags[entityIdx] |= 0x8;
            return entityY[entityIdx] - halfH;
        }
        return 999;
    }

    /**
     * Same as hitTestBox, but the box reaches 4 px below the entity's y; crates and type 19 use
     * it.
     */
    public int hitTestRect(int entityIdx, int px, int py, int halfW, int halfH) {
        if (px >= entityX[entityIdx] - halfW && px <= entityX[entityIdx] + halfW
                && py >= entityY[entityIdx] - halfH - 4 && py <= entityY[entityIdx] + 4) {
            entityFlags[entityIdx] |= 0x8;
            return entityY[entityIdx] - halfH;
        }
        return 999;
    }

    /**
     * True when the entity carries spawn flag 0x80 and the player, in animation 23, is within 8 px
     * sideways and 1 to 23 px lower than it, so striking it from below.
     */
    public boolean canStomp(int entityIdx) {
        if ((entityFlags[entityIdx] & 0x80) != 0 && entityAnim[playerIndex] == 23) {
            menuX = entityX[playerIndex] - entityX[entityIdx];
            if (menuX < 0) {
                menuX = -menuX;
            }
            if (menuX < 9) {
                menuY = entityY[playerIndex] - entityY[entityIdx];
                if (menuY > 0 && menuY < 24) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests two sprite boxes for overlap, each placed by its sprite record: bytes 4 and 5 are the
     * anchor inside the frame and bytes 2 and 3 the frame size. On overlap it marks the first
     * entity with flag 8 and returns the second one's y; otherwise it returns 999.
     */
    public int hitTestSprite(int first, int second) {
        int recordA = unsignedByte(entitySprite[first]) * 7;
        int ax1 = entityX[first] - (sheetData[recordA + 4]);
        int ax2 = ax1 + (sheetData[recordA + 2]);
        int ay1 = entityY[first] - (sheetData[recordA + 5]);
        int ay2 = ay1 + (sheetData[recordA + 3]);

        int recordB = unsignedByte(entitySprite[second]) * 7;
        int bx1 = entityX[second] - (sheetData[recordB + 4]);
        int bx2 = bx1 + (sheetData[recordB + 2]);
        int by1 = entityY[second] - (sheetData[recordB + 5]);
        int by2 = by1 + (sheetData[recordB + 3]);

        if (rectOverlaps(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
            entityFlags[first] |= 0x8;
            return entityY[second];
        }
        return 999;
    }

    /**
     * Handles the player touching an enemy of type 8, 9 or 10. menuX holds the player's animation,
     * or 0 for type 10, which ignores players more than 4 px below it. A player not clearly above,
     * not spinning and not in animation 35 is hurt; only death stops here, so losing a life still
     * defeats the enemy.
     */
    public void handleBump(int entityIdx) {
        if (entityType[entityIdx] != 10) {
            menuX = entityAnim[playerIndex];
        } else {
            menuX = 0;
            if (entityY[playerIndex] > entityY[entityIdx] + 4) {
                return;
            }
        }

        if (entityY[playerIndex] > entityY[entityIdx] - 4 && spinTimer <= 0 && menuX != 35) {
            if (hurtPlayer(1)) {
                return;
            }
        }

        entityFlags[entityIdx] |= 0x10;

        SoundPlayer.stop();
        SoundPlayer.play(5);

        // A plain stomp, and any hit on type 10, bounces the player (unless spinning) and turns
        // the enemy into effect 42. A spin or animation 35 instead kicks it as type 48 in the
        // player's facing. Both give 20 points.
        if ((entityAnim[playerIndex] != 35 && spinTimer <= 0) || menuX == 0) {
            if (spinTimer <= 0) {
                setAnimation(playerIndex, 23);
            }

            setAnimationAndType(entityIdx, 42, 21);
            entityY[entityIdx] -= 4;
            score += 20;
        } else {
            entityFlags[entityIdx] &= -5;
            entityFlags[entityIdx] |= entityFlags[playerIndex] & 0x4;
            entityType[entityIdx] = 48;
            score += 20;
        }
    }

    /**
     * Kicked enemies slide 8 px per frame in their facing and are freed within 8 px of the cull
     * edge.
     */
    public void updateKickedEnemy(int entityIdx) {
        if ((entityFlags[entityIdx] & 0x4) == 0) {
            entityX[entityIdx] += 8;
            if (entityX[entityIdx] >= cullRight - 8) {
                clearEntity(entityIdx);
            }
        } else {
            entityX[entityIdx] -= 8;
            if (entityX[entityIdx] <= cullLeft + 8) {
                clearEntity(entityIdx);
            }
        }
    }

    /**
     * Type 47, spawned by crates, moves 8 px up and 8 px left each frame and is freed at the cull
     * edge or after its 7th frame.
     */
    public void updateFlyingCoin(int entityIdx) {
        entityX[entityIdx] -= 8;
        if (entityX[entityIdx] <= cullLeft) {
            clearEntity(entityIdx);
        }
        entityY[entityIdx] -= 8;
        if (entityY[entityIdx] <= cullTop) {
            clearEntity(entityIdx);
        }
        entityState[entityIdx]++;
        if (entityState[entityIdx] >= 7) {
            clearEntity(entityIdx);
        }
    }

    /**
     * entityVar is the anchor's slot. Moving right, the entity turns past the anchor's x plus the
     * anchor's unsigned entityState; moving left, it turns below the anchor's x. An anchor at 100
     * with state 40 keeps it between 100 and 140.
     */
    public void checkTurn(int entityIdx) {
        int anchorX = entityX[entityVar[entityIdx]];
        int myX = entityX[entityIdx];
        if ((entityFlags[entityIdx] & 0x4) == 0) {
            if (myX > anchorX + unsignedByte((entityState[entityVar[entityIdx]]))) {
                toggleFlip(entityIdx);
            }
        } else {
            if (myX < anchorX) {
                toggleFlip(entityIdx);
            }
        }
    }

    /**
     * Same as checkTurn on y, with the range taken from the anchor's entityVar.
     */
    public void checkTurnY(int entityIdx) {
        int anchorY = entityY[entityVar[entityIdx]];
        int myY = entityY[entityIdx];
        if ((entityFlags[entityIdx] & 0x4) == 0) {
            if (myY > anchorY + unsignedByte((entityVar[entityVar[entityIdx]]))) {
                toggleFlip(entityIdx);
            }
        } else if (myY < anchorY) {
            toggleFlip(entityIdx);
        }
    }

    /**
     * Reads the 16-bit little-endian script address of the animation at 777 + 2 * id, so id 23
     * reads bytes 823 and 824. The script restarts there, so setting the current animation
     * again rewinds it.
     */
    public void setAnimation(int entityIdx, int animation) {
        entityAnim[entityIdx] = (byte) animation;
        int baseIdx = 777 + animation * 2;
        entityScript[entityIdx] = unsignedByte(sheetData[baseIdx + 0]) + unsignedByte(sheetData[baseIdx + 1]) * 256;
    }

    /**
     * The type overwrites entityType, so the entity leaves its updateAll handler while its
     * animation keeps playing. hurtPlayer relies on this to make the player stop being type 1.
     */
    public void setAnimationAndType(int entityIdx, int animation, int type) {
        setAnimation(entityIdx, animation);
        entityType[entityIdx] = (byte) type;
    }

    /**
     * Plays one frame of the entity's script. It handles the control codes, sets the sprite,
     * applies the frame's x and y offsets (x negated when mirrored), copies the frame flags for
     * the player and moves to the next 4-byte frame. Scripted entities get their motion from these
     * offsets.
     */
    public void advanceSprite(int entityIdx) {
        int raw = entityScript[entityIdx];
        int pointerIdx = unsignedByte(sheetData[raw + 0]);

        // 255: jump, 254: switch animation, 253: remove entity
        if (pointerIdx == 255) {
            // A jump reads its 16-bit little-endian target from the next two bytes.
            raw = unsignedByte(sheetData[raw + 1]) + unsignedByte(sheetData[raw + 2]) * 256;
        }

        pointerIdx = unsignedByte(sheetData[raw + 0]);

        if (pointerIdx == 254) {
            // A switch starts the animation given in byte 1 and skips byte-2 frames into it, 4
            // bytes each.
            setAnimation(entityIdx, unsignedByte(sheetData[raw + 1]));
            entityScript[entityIdx] += unsignedByte(sheetData[raw + 2]) * 4;
            raw = entityScript[entityIdx];
            pointerIdx = unsignedByte(sheetData[raw + 0]);
        }

        if (pointerIdx == 253) {
            clearEntity(entityIdx);
            return;
        }

        entitySprite[entityIdx] = sheetData[raw + 0];

        if ((entityFlags[entityIdx] & 0x4) == 0) {
            entityX[entityIdx] += (sheetData[raw + 1]);
        } else {
            entityX[entityIdx] -= (sheetData[raw + 1]);
        }

        entityY[entityIdx] += (sheetData[raw + 2]);

        if (entityIdx == playerIndex) {
            playerAnimFlags = sheetData[raw + 3];
        }

        entityScript[entityIdx] = raw + 4;
    }

    /**
     * Runs one frame for every active entity inside the cull rectangle, in slot order: its type
     * handler, then one animation frame. Handlers see changes that earlier slots made this frame,
     * and the player's ground check runs after all of them.
     */
    public void updateAll() {
        prevPlayerX = entityX[playerIndex];
        prevPlayerY = entityY[playerIndex];

        int margin = 20;
        cullLeft = -scrollX - margin;
        cullTop = -scrollY - (margin + 10);
        cullRight = -scrollX + viewWidth + margin;
        cullBottom = -scrollY + viewHeight + (margin + 10);

        if (hitCooldown > 0) {
            hitCooldown--;
        }

        visibleCount = 0;
        for (int i = 0; i < entityCount; i++) {
            // (flags & 3) == 0 skips freed slots and script-less types above 49.
            if (entityX[i] > cullLeft && entityX[i] < cullRight && entityY[i] > cullTop && entityY[i] < cullBottom
                    && (entityFlags[i] & 3) == 0) {
                visibleIds[visibleCount++] = (byte) i;
                switch (entityType[i]) {
                    case 1:
                        updatePlayer(i);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        updatePickup(i);
                        break;
                    case 8:
                    case 9:
                        checkTurn(i);
                        break;
                    case 10:
                        updateWatcher(i);
                        break;
                    case 11:
                        checkTurn(i);
                        updateMover(i);
                        break;
                    case 12:
                        checkTurnY(i);
                        updateMover(i);
                        break;
                    case 13:
                    case 18:
                        updateCrate(i);
                        break;
                    case 14:
                        updateSwitch(i);
                        break;
                    case 17:
                        updateDoor(i);
                        break;
                    case 19:
                        updateBouncer(i);
                        break;
                    case 20:
                        updateTrap(i);
                        break;
                    case 47:
                        updateFlyingCoin(i);
                        break;
                    case 48:
                        updateKickedEnemy(i);
                        break;
                }
                advanceSprite(i);
            } else if (entityType[i] == 52) {
                visibleIds[visibleCount++] = (byte) (-i);
            }
        }

        // After death the player is no longer type 1, and the level ends once its animation
        // carries it above the cull top.
        if (entityType[playerIndex] == 1) {
            movePlayer();
        } else if (entityY[playerIndex] <= cullTop) {
            playState = 1;
        }

        if (spinTimer > 0) {
            // While spinning, the player's sprite cycles through 24 + spinTimer % 3: a timer of 10
            // gives 25, 9 gives 24 and 8 gives 26.
            entitySprite[playerIndex] = (byte) (24 + spinTimer % 3);
            spinTimer--;
        }
    }

    /**
     * Fills a slot and returns it, or returns -1 when slot is -1 and no free slot exists below
     * entityCount. The low 6 bits of baseType are the type and the top 2 go into the flags, so
     * 0x8D gives type 13 with flag 0x80. Types up to 49 start the given animation, or the one
     * numbered like the type when animation is -1; higher types get flag 2 and no script.
     */
    public int spawnEntity(int slot, byte baseType, int px, int py, byte state, byte variable, byte animation) {
        if (slot == -1) {
            for (int i = 0; i < entityCount; i++) {
                if (entityType[i] == -1) {
                    slot = i;
                    break;
                }
            }
        }

        if (slot == -1) {
            return -1;
        }

        entityType[slot] = (byte) (baseType & 0x3F);
        entityFlags[slot] = (byte) (baseType & 0xC0);
        entityX[slot] = px;
        entityY[slot] = py;
        entityState[slot] = state;
        entityVar[slot] = variable;

        byte masked = (byte) (baseType & 0x3F);

        if (masked <= 49) {
            if (animation != -1) {
                setAnimation(slot, animation);
            } else {
                setAnimation(slot, masked);
            }
        } else {
            entityFlags[slot] |= 0x2;
        }

        return slot;
    }

    /**
     * Position is left as it was, so callers may still read entityX and entityY after clearing.
     * updateCrate does this to spawn debris at the same spot. Flag 1 keeps the slot out of
     * updateAll.
     */
    public static void clearEntity(int entityIdx) {
        entityType[entityIdx] = -1;
        entityFlags[entityIdx] = 1;
    }

    /**
     * Flips the facing, and with it the direction of scripted x motion.
     */
    public void toggleFlip(int entityIdx) {
        if ((entityFlags[entityIdx] & 0x4) == 0) {
            entityFlags[entityIdx] |= 0x4;
        } else {
            entityFlags[entityIdx] &= -5;
        }
    }

    /**
     * True when the next frame byte is a control code above 252 (end marker, jump or switch), so a
     * looping animation also reports done at its loop point.
     */
    public boolean isAnimationDone(int entityIdx) {
        byte val = sheetData[entityScript[entityIdx] + 0];
        return unsignedByte(val) > 252;
    }

    /**
     * Probes for the player's surface under map point (px, py). It tests visible entities first,
     * in visibleIds order, and returns at the first one that blocks, then tests the tiles. Enemy
     * and crate contacts also trigger bumps, breaks and stomps here. The result is a map y, or 127
     * when the probe leaves the map.
     */
    public int findCollision(int px, int py) {
        // Negative coordinates are mirrored, and x is clamped to the map's last pixel column.
        if (px < 0) {
            px = -px;
        }
        if (py < 0) {
            py = -py;
        }
        if (px >= mapWidthPx) {
            px = mapWidthPx - 1;
        }

        // platformIndex and climbY are reset on every probe. updateMover and updatePlayer read them
        // during the next frame's updates, before movePlayer probes again.
        platformIndex = -1;
        climbY = 0;

        for (int simIdx = 0; simIdx < visibleCount; simIdx++) {
            int entityIdx = visibleIds[simIdx];
            if (entityIdx < 0) {
                entityIdx = -entityIdx;
            }
            // Flag 8 means touched by this probe, so it is cleared before each test.
            entityFlags[entityIdx] &= 0xf7;

            switch (entityType[entityIdx]) {
                case 8: {
                    int hitY = hitTestBox(entityIdx, px, py, 12, 9);
                    if (hitY != 999) {
                        handleBump(entityIdx);
                        // A spinning player passes through enemies after bumping them.
                        if (spinTimer > 0) {
                            break;
                        }
                        return hitY;
                    }
                    break;
                }
                case 9: {
                    int hitY = hitTestBox(entityIdx, px, py, 5, 13);
                    if (hitY != 999) {
                        handleBump(entityIdx);
                        if (spinTimer > 0) {
                            break;
                        }
                        return hitY;
                    }
                    break;
                }
                case 10: {
                    int hitY = hitTestSprite(entityIdx, playerIndex);
                    if (hitY != 999) {
                        handleBump(entityIdx);
                        if (spinTimer > 0) {
                            break;
                        }
                        return hitY;
                    }
                    break;
                }
                case 11:
                case 12: {
                    int hitY = hitTestBox(entityIdx, px, py, 12, 4);
                    if (hitY != 999) {
                        // A mover carries the player when they stand on it.
                        platformIndex = entityIdx;
                        return hitY;
                    }
                    break;
                }
                case 13:
                case 18:
                case 19: {
                    int hitY = hitTestRect(entityIdx, px, py, 9, 12);
                    if (hitY != 999) {
                        // A spin marks the crate 0x10 (broken, no reward) and passes through it.
                        if (spinTimer > 0) {
                            entityFlags[entityIdx] |= 0x10;
                            entityFlags[entityIdx] &= 0xf7;
                            break;
                        }
                        // Animation 35 breaks one crate per slide but still stands on it;
                        // animation 33 breaks it and passes through.
                        if (entityAnim[playerIndex] == 35 && slideBreaks != 0) {
                            slideBreaks--;
                            entityFlags[entityIdx] |= 0x30;
                        }
                        if (entityAnim[playerIndex] == 33) {
                            entityFlags[entityIdx] |= 0x30;
                            entityFlags[entityIdx] &= 0xf7;
                            break;
                        }
                        return hitY;
                    }
                    // Otherwise a player in animation 23 striking it from below marks it touched
                    // (flag 8) and drops into animation 25.
                    if (canStomp(entityIdx)) {
                        entityFlags[entityIdx] |= 0x8;
                        setAnimation(playerIndex, 25);
                    }
                    break;
                }
                case 14:
                case 15:
                case 16: {
                    int hitY = hitTestBox(entityIdx, px, py, 9, 12);
                    if (hitY != 999) {
                        // Type 16 is marked hit when stood on.
                        if (entityType[entityIdx] == 16) {
                            entityFlags[entityIdx] |= 0x10;
                        }
                        return hitY;
                    }
                    if (canStomp(entityIdx)) {
                        entityFlags[entityIdx] |= 0x10;
                        setAnimation(playerIndex, 25);
                    }
                    break;
                }
                case 52:
                    // Type 52 is a climb zone starting at its x and y, entityState pixels wide and
                    // entityVar pixels tall. Outside animations 27 and 28 it returns a surface 8
                    // px above, which movePlayer handles as a wall; while climbing, the player is
                    // held at py.
                    if (py >= entityY[entityIdx] && py <= entityY[entityIdx] + unsignedByte(entityVar[entityIdx])
                            && px >= entityX[entityIdx] && px <= entityX[entityIdx] + unsignedByte(entityState[entityIdx])) {
                        if (entityAnim[playerIndex] != 27 && entityAnim[playerIndex] != 28) {
                            return py - 8;
                        }
                        climbY = py;
                        return py;
                    }
                    break;
                default:
                    break;
            }
        }

        lastTileId = 0;

        // Tile and block coordinates: px 75 and py 50 give column 9 and row 6, tile (1, 2) in
        // block (1, 1), block index 1 + mapStride, and tile offset (id << 5) + 1 + 16.
        int col = px >> 3;
        int row = py >> 3;
        int tileX = col & 0x7;
        int tileY = row & 0x3;
        int blockX = col >> 3;
        int blockY = row >> 2;
        int blockIdx = blockX + blockY * mapStride;

        byte tileType = 0;

        // look at most two tiles up or down for the surface
        for (int offset = 0; offset < 2; offset++) {
            if (blockIdx < 0 || blockIdx >= mapBlockCount) {
                return 127;
            }

            int blockPtr = (mapBlockIds[blockIdx] << 5) + tileX + (tileY << 3);
            tileType = tileTypes[tileIndexData[blockPtr]];

            // A tileTypes value of 127 kills the player, and the probe stops with tileType 0.
            if (tileType == 127) {
                tileType = 0;
                hurtPlayer(-1);
                break;
            }

            // A value of 0 to tileHeight - 1 is a surface inside this tile.
            if (tileType < tileHeight && tileType >= 0) {
                lastTileId = tileIndexData[blockPtr];
                lastBlockIndex = blockIdx;
                break;
            }

            // A positive value moves the probe one tile down, crossing into the block below after
            // blockRows rows; a negative value moves it one tile up.
            if (tileType > 0) {
                tileY++;
                if (tileY == blockRows) {
                    blockY++;
                    blockIdx += mapStride;
                    tileY = 0;
                }
            } else if (--tileY == -1) {
                blockY--;
                blockIdx -= mapStride;
                tileY = 3;
            }
        }

        // blockY 1, tileY 2 and tileType 3 give ((4 + 2) << 3) + 3 = 51.
        return (((blockY << 2) + tileY) << 3) + tileType;
    }

    /**
     * Centers the camera on cameraTargetX/Y and clamps it to the camera bounds. It then either
     * jumps there (immediate != 0, used on load) or eases toward it through moveCamera.
     */
    public void updateCamera(int immediate) {
        int camX = cameraTargetX - (viewWidth >> 1);
        int camY = cameraTargetY - (viewHeight >> 1);

        if (camX < cameraMinX) {
            camX = cameraMinX;
        }
        if (camY < cameraMinY) {
            camY = cameraMinY;
        }
        if (camX + viewWidth > cameraMaxX) {
            camX = cameraMaxX - viewWidth;
        }
        if (camY + viewHeight > cameraMaxY) {
            camY = cameraMaxY - viewHeight;
        }

        if (immediate != 0) {
            scrollX = -camX;
            scrollY = -camY;
        } else {
            moveCamera(-camX, -camY);
        }
    }

    /**
     * Steps the scroll toward the target by at most 8 px per axis, one tile, so refilling one
     * column and one row keeps the TileMap ring current. It then clamps to the map and, outside
     * bonus levels, refills the column and row on the edge the view moves toward.
     */
    public void moveCamera(int targetX, int targetY) {
        int directionX;

        // directionX 1 means scrollX grows, so the camera moves left and the left column is
        // refilled; otherwise the column just past the right edge is.
        if (scrollX < targetX) {
            directionX = 1;
            if (scrollX + 8 < targetX) {
                targetX = scrollX + 8;
            }
        } else {
            directionX = 0;
            if (scrollX - 8 > targetX) {
                targetX = scrollX - 8;
            }
        }

        scrollX = targetX;
        int directionY;

        if (scrollY < targetY) {
            directionY = 1;
            if (scrollY + 8 < targetY) {
                targetY = scrollY + 8;
            }
        } else {
            directionY = 0;
            if (scrollY - 8 > targetY) {
                targetY = scrollY - 8;
            }
        }

        scrollY = targetY;

        if (scrollX > 0) {
            scrollX = 0;
        }
        if (scrollY > 0) {
            scrollY = 0;
        }
        // These checks keep the view inside the map's right and bottom edges.
        if (scrollX - viewWidth < -mapWidthPx) {
            scrollX = -mapWidthPx + viewWidth;
        }
        if (scrollY - viewHeight < -mapHeightPx) {
            scrollY = -mapHeightPx + viewHeight;
        }

        if (bonusLevel == 0) {
            if (directionX == 0) {
                drawTileColumn(-scrollX + viewWidth, scrollY);
            } else {
                drawTileColumn(scrollX, scrollY);
            }

            if (directionY == 0) {
                drawTileRow(scrollX, -scrollY + viewHeight);
            } else {
                drawTileRow(scrollX, scrollY);
            }
        }
    }

    /**
     * Refills every ring row from the camera top down, 8 px apart. It runs after loading, after
     * breakBlocks and on every bonus-level frame.
     */
    public void drawTileRows() {
        for (int i = 0; i < tilesDown; i++) {
            drawTileRow(scrollX, -scrollY + (i << 3));
        }
    }

    /**
     * Copies one map column of tiles, starting at map point (srcX, srcY), into its ring column,
     * walking down through the blocks. Negative inputs are mirrored, so scroll values can be
     * passed as they are.
     */
    public void drawTileColumn(int srcX, int srcY) {
        if (srcX < 0) {
            srcX = -srcX;
        }
        if (srcY < 0) {
            srcY = -srcY;
        }
        if (srcX >= mapWidthPx) {
            srcX = mapWidthPx - 1;
        }

        int tileCol = srcX >> 3;
        int destX = tileCol % tilesAcross;
        int tileRow = srcY >> 3;
        int destY = tileRow % tilesDown;
        int subX = tileCol & 0x7;
        int subY = tileRow & 0x3;
        int blockIdx = (tileCol >> 3) + (tileRow >> 2) * mapStride;
        int tileBase = mapBlockIds[blockIdx] << 5;
        int tilePtr = tileBase + subX + (subY << 3);

        // Copies at most one more row than fits in the view, and none past the map bottom:
        // mapHeightPx 128 with srcY 40 gives (128 - 3 - 42) >> 3 = 10 rows.
        int tileLimit = tilesPerColumn + 1;
        int rowCount = (mapHeightPx - 3 - (srcY + 2));
        rowCount >>= 3;
        if (rowCount > tileLimit) {
            rowCount = tileLimit;
        }

        for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
            tileRenderer.setTile(destX, destY, tileIndexData[tilePtr] + 1);
            destY++;
            if (destY == tilesDown) {
                destY = 0;
            }

            // Inside a block the next row is tileRowStride ids further on; after blockRows rows
            // the walk moves to the block below.
            subY++;
            if (subY == blockRows) {
                blockIdx += mapStride;
                subY = 0;
                tileBase = mapBlockIds[blockIdx] << 5;
                tilePtr = tileBase + subX + (subY << 3);
            } else {
                tilePtr += tileRowStride;
            }
        }
    }

    /**
     * Row counterpart of drawTileColumn. It walks right through tiles and blocks, filling the ring
     * row and wrapping destX at tilesAcross.
     */
    public void drawTileRow(int srcX, int srcY) {
        if (srcX < 0) {
            srcX = -srcX;
        }
        if (srcY < 0) {
            srcY = -srcY;
        }
        if (srcY >= mapHeightPx) {
            srcY = mapHeightPx - 1;
        }

        int tileCol = srcX >> 3;
        int destX = tileCol % tilesAcross;
        int tileRow = srcY >> 3;
        int destY = tileRow % tilesDown;
        int subX = tileCol & 0x7;
        int subY = tileRow & 0x3;
        int blockIdx = (tileCol >> 3) + (tileRow >> 2) * mapStride;
        int tileBase = mapBlockIds[blockIdx] << 5;
        int tilePtr = tileBase + subX + (subY << 3);

        int rowMax = tilesPerRow + 1;
        int colCount = (mapWidthPx - 3 - (srcX + 2));
        colCount >>= 3;
        if (colCount > rowMax) {
            colCount = rowMax;
        }

        for (int colIdx = 0; colIdx < colCount; colIdx++) {
            tileRenderer.setTile(destX, destY, tileIndexData[tilePtr] + 1);
            destX++;
            if (destX == tilesAcross) {
                destX = 0;
            }

            subX++;
            if (subX == tileRowStride) {
                blockIdx++;
                subX = 0;
                tileBase = mapBlockIds[blockIdx] << 5;
                tilePtr = tileBase + subX + (subY << 3);
            } else {
                tilePtr++;
            }
        }
    }

    /**
     * Places an entity and restarts animation 43 on it; level select uses this for its world
     * markers.
     */
    public void setEntityPos(int entityIdx, int targetX, int targetY) {
        entityX[entityIdx] = targetX;
        entityY[entityIdx] = targetY;
        setAnimation(entityIdx, 43);
    }

    /**
     * Centers by assuming 6 px per character across the full screen width, so 10 characters on a
     * 132 px screen start at 66 - 30 = 36.
     */
    public void drawCenteredText(Graphics g, String str, int y) {
        GfxUtil.drawText(g, str, screenWidth / 2 - str.length() * 6 / 2, y, 20, null);
    }

    public void drawLabel(Graphics g, int index, int y) {
        drawCenteredText(g, getLabel(index), y);
    }

    public void clipToView(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
    }

    public void clipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void fillBackground(Graphics g) {
        g.setColor(255, 222, 173);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a 2 px border by filling the outer rectangle in the dark color and then an inner one,
     * 1 px larger than the content, in the panel color.
     */
    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(164, 107, 82);
        g.fillRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(255, 222, 173);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
    }

    /**
     * Clamps percent to 0..100 and fills that share of an 80 by 10 bar placed 10 px above the view
     * bottom; 65 percent fills 52 px.
     */
    public void drawProgressBar(Graphics g, int percent) {
        if (percent > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }
        int barWidth = 80;
        int barHeight = 10;
        int x = viewX + (viewWidth - barWidth) / 2;
        int y = viewY + viewHeight - barHeight - 10;
        drawPanel(g, x, y, barWidth, barHeight);
        g.setColor(164, 107, 82);
        g.fillRect(x, y, (barWidth * percent) / 100, barHeight);
    }

    /**
     * Slides each HUD counter in from y -8 by 3 px per frame while its timer runs (-8, -5, -2, 1,
     * 4), slides it back out afterwards and hides it at -8. Each call also advances the timers, so
     * it must run once per play frame.
     */
    public void drawBumps(Graphics g) {
        if (coinBumpTimer > 0) {
            if (coinIconY < 3) {
                coinIconY += 3;
            }
            coinBumpTimer--;
        } else if (coinIconY > -8) {
            coinIconY -= 3;
        }
        if (coinIconY > -8) {
            drawNumber(g, coinIconX, coinIconY, 68, coinBump);
        }

        if (crateBumpTimer > 0) {
            if (crateIconY < 3) {
                crateIconY += 3;
            }
            crateBumpTimer--;
        } else if (crateIconY > -8) {
            crateIconY -= 3;
        }
        if (crateIconY > -8) {
            drawNumber(g, crateIconX, crateIconY, 69, cratesBroken);
        }

        if (lifeBumpTimer > 0) {
            if (lifeIconY < 3) {
                lifeIconY += 3;
            }
            lifeBumpTimer--;
        } else if (lifeIconY > -8) {
            lifeIconY -= 3;
        }
        if (lifeIconY > -8) {
            drawNumber(g, lifeIconX, lifeIconY, 67, lifeCount);
        }
    }

    /**
     * Draws the ones digit at x + 14, the tens digit at x + 8 when it is nonzero, and the icon at
     * x. Digit sprites are 53 to 62, and coordinates are relative to the view.
     */
    public void drawNumber(Graphics g, int x, int y, int iconSprite, int value) {
        drawSprite(g, 53 + value % 10, x + 14, y);
        int tens = value / 10;
        if (tens != 0) {
            drawSprite(g, 53 + tens, x + 8, y);
        }
        drawSprite(g, iconSprite, x, y);
    }

    /**
     * Draws a sprite record at a view-relative point, unmirrored and without its anchor offset.
     */
    public void drawSprite(Graphics g, int spriteIdx, int x, int y) {
        int screenX = x + viewX;
        int screenY = y + viewY;
        int baseOffset = spriteIdx * 7;

        int w = unsignedByte(sheetData[baseOffset + 0]);
        int h = unsignedByte(sheetData[baseOffset + 1]);
        byte ox = sheetData[baseOffset + 2];
        byte oy = sheetData[baseOffset + 3];
        int sheetIdx = sheetData[baseOffset + 6];

        if (sheetIdx < 0) {
            sheetIdx = -sheetIdx;
        }

        drawSpriteFrame(g, screenX, screenY, w, h, ox, oy, sheetIdx, 0);
    }

    /**
     * Draws an entity's current sprite at its map position, shifted by the scroll, the view origin
     * and the record's anchor.
     */
    public void drawEntity(Graphics g, int entityIdx) {
        byte spriteIdx = entitySprite[entityIdx];
        int baseOffset = unsignedByte(spriteIdx) * 7;

        int w = unsignedByte(sheetData[baseOffset + 0]);
        int h = unsignedByte(sheetData[baseOffset + 1]);
        int ox = sheetData[baseOffset + 2];
        int oy = sheetData[baseOffset + 3];

        int screenX = viewX + scrollX + entityX[entityIdx] - sheetData[baseOffset + 4];
        int screenY = viewY + scrollY + entityY[entityIdx] - sheetData[baseOffset + 5];

        int sheetIdx = sheetData[baseOffset + 6];
        int transform = 0;

        // a negative sheet index marks sprites that are never mirrored
        if (sheetIdx < 0) {
            sheetIdx = -sheetIdx;
        } else if ((entityFlags[entityIdx] & 0x4) != 0) {
            // Mirroring reflects the frame about the anchor. With anchor 6 and width 16, the left
            // edge moves from x - 6 to x - 6 + 12 - 16 = x - 10. Bytes 2 and 3 are the width and
            // height, as in hitTestSprite.
            screenX += (sheetData[baseOffset + 4]) + (sheetData[baseOffset + 4]) - ox;
            transform = 0x2000;
        }

        drawSpriteFrame(g, screenX, screenY, w, h, ox, oy, sheetIdx, transform);
    }

    /**
     * Sheet indexes 0 and 1 both draw from spriteSheetA, 2 from B and 3 from C; other values draw
     * nothing. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public void drawSpriteFrame(Graphics g, int x, int y, int w, int h, int ox, int oy, int sheetIdx,
                                int transform) {
        switch (sheetIdx) {
            case 0:
                GfxUtil.drawImageRegion(g, spriteSheetA, x, y, 20, w, h, ox, oy, transform);
                break;
            case 1:
                GfxUtil.drawImageRegion(g, spriteSheetA, x, y, 20, w, h, ox, oy, transform);
                break;
            case 2:
                GfxUtil.drawImageRegion(g, spriteSheetB, x, y, 20, w, h, ox, oy, transform);
                break;
            case 3:
                GfxUtil.drawImageRegion(g, spriteSheetC, x, y, 20, w, h, ox, oy, transform);
                break;
        }
    }

    /**
     * Draws in reverse update order, so lower slots end up on top. Negative ids are climb zones
     * and are skipped.
     */
    public void drawEntities(Graphics g) {
        for (int i = visibleCount - 1; i >= 0; i--) {
            if (visibleIds[i] >= 0) {
                drawEntity(g, visibleIds[i]);
            }
        }
    }

    /**
     * Draws the tile ring once at its wrapped offset and repeats it to the right and below when it
     * ends inside the view. With tileRenderW 136, scrollX -300 gives an offset of -28; 136 - 28 =
     * 108 is less than 132, so a second copy fills the rest.
     */
    public void drawTiles(Graphics g) {
        int offsetX = scrollX % tileRenderW;
        int offsetY = scrollY % tileRenderH;
        tileRenderer.drawTiles(g, -(viewX + offsetX), -(viewY + offsetY));

        if (tileRenderW + offsetX < viewWidth) {
            tileRenderer.drawTiles(g, -(viewX + offsetX + tileRenderW), -(viewY + offsetY));
        }

        if (tileRenderH + offsetY < viewHeight) {
            tileRenderer.drawTiles(g, -(viewX + offsetX), -(viewY + offsetY + tileRenderH));
            if (tileRenderW + offsetX < viewWidth) {
                tileRenderer.drawTiles(g, -(viewX + offsetX + tileRenderW), -(viewY + offsetY + tileRenderH));
            }
        }
    }

    /**
     * Runs the level select screen, one frame per call. Frame 1 loads images, builds five markers
     * (slot 0 the player marker, slots 1 to 4 one per world) and reads the save. Later frames draw
     * the map, level number, world sprite and gems and act on keys. It returns encodeState(1001)
     * to stay, or routes through stage 2003 with pendingAction set.
     */
    public int updateLevelSelect(Graphics g) {
        frameStage++;

        if (frameStage == 1) {
            startLives = 0;
            SoundPlayer.stop();
            SoundPlayer.play(0);

            titleImage = PackReader.loadImage(7);
            loadImages();
            spriteSheetC = null;
            // Sheet C is swapped for resource 9 on this screen.
            spriteSheetC = PackReader.loadImage(9);

            initArrays();

            menuX = (viewWidth - 86) / 2;
            menuY = (viewHeight - 64) / 2;

            if ((viewWidth & 1) == 0) {
                menuX--;
            }

            scrollX = menuX;
            scrollY = menuY;

            spawnEntity(0, (byte) 1, 0, 0, (byte) 0, (byte) 0, (byte) 1);
            for (int i = 1; i < 5; i++) {
                spawnEntity(i, (byte) 21, 0, 0, (byte) 0, (byte) 0, (byte) 43);
                advanceSprite(i);
            }

            blinkTimer = 5;
            loadSaveData();
        }

        int world = 1 + (currentLevel - 1) / levelsPerWorld;

        // blinkTimer 5 marks a fresh or changed selection. The markers are reset, the selected
        // world's marker gets animation 44 and the slot's flags are reloaded.
        if (blinkTimer == 5) {
            setEntityPos(1, 17, 56);
            setEntityPos(2, 37, 53);
            setEntityPos(3, 57, 53);
            setEntityPos(4, 77, 56);
            setAnimation(world, 44);
            loadSlot(currentLevel);
        }

        GfxUtil.fillWhiteRect(g, 0, 0, getWidth(), getHeight());
        g.drawImage(titleImage, viewX + (viewWidth - titleImage.getWidth()) / 2,
                viewY + (viewHeight - titleImage.getHeight()) / 2, 20);

        // The digits blink for five frames after a change and are shown on even timer values.
        if ((blinkTimer & 1) == 0) {
            drawSprite(g, 53 + currentLevel / 10, menuX + 37, menuY + 4);
            drawSprite(g, 53 + currentLevel % 10, menuX + 44, menuY + 4);
        }

        if (blinkTimer > 0) {
            blinkTimer--;
        }

        drawSprite(g, 103 + (world - 1), menuX + 36, menuY + 59);

        // Records with 0x40 show sprite 95 or 96, alternating every two frames.
        if ((savedFlags & 0x40) != 0) {
            drawSprite(g, 95 + ((frameStage >> 1) & 1), menuX + 32, menuY + 14);
        }

        if ((savedFlags & 1) != 0) {
            drawSprite(g, 107, menuX + 4, menuY + 1);
        }
        if ((savedFlags & 2) != 0) {
            drawSprite(g, 108, menuX + 12, menuY + 1);
        }
        if ((savedFlags & 4) != 0) {
            drawSprite(g, 109, menuX + 12, menuY + 7);
        }

        // Slots are drawn from 4 down, so the player marker in slot 0 is drawn last. It sits 5 px
        // above its world's marker, is mirrored for worlds beyond 2 and animates every frame,
        // while the others animate every other frame.
        for (int i = 4; i >= 0; i--) {
            if (i == 0) {
                if (world > 2) {
                    entityFlags[0] |= 0x4;
                } else {
                    entityFlags[0] &= 0xfb;
                }
                entityX[0] = entityX[world];
                entityY[0] = entityY[world] - 5;
            }

            if (i == 0 || (frameStage & 1) == 0) {
                advanceSprite(i);
            }

            drawEntity(g, i);
        }

        switch (getPressedKey()) {
            case UP:
            case RIGHT:
                blinkTimer = 5;
                currentLevel++;
                break;

            case LEFT:
            case DOWN:
                blinkTimer = 5;
                currentLevel--;
                break;

            case FIRE:
            case ACTION_LEFT:
                // Confirming a record with the 0x40 flag stores the level in save byte 282 and
                // goes through stage 2003 to loading (2000). Without the flag, only saveBuffer
                // byte 143 is set and level select (2002) opens again. Past slotCount, a text
                // dialog is shown instead.
                if ((savedFlags & 64) != 0) {
                    clipToScreen(g);
                    fillBackground(g);
                    saveSlot(currentLevel, -1, 0);
                    loadSaveData();
                    saveBuffer[143] = -1;
                    onSaveFlushed();

                    if (currentLevel > slotCount) {
                        currentLevel = slotCount;
                        String s = "" + PackReader.basePath + '\r' + "" + playerName + '\r';
                        TextDialog.configure(0, 0, getWidth(), getHeight(), s, true,
                                new String[]{"", labels[15]}, menuColors);
                        return TextDialog.encodeId(2);
                    }

                    pendingAction = encodeState(2000);
                    return encodeState(2003);
                }

                loadSaveData();
                saveBuffer[143] = (byte) (currentLevel - 1);
                onSaveFlushed();

                if (currentLevel > slotCount) {
                    currentLevel = slotCount;
                    String s = "" + PackReader.basePath + '\r' + "" + playerName + '\r';
                    TextDialog.configure(0, 0, getWidth(), getHeight(), s, true,
                            new String[]{"", labels[15]}, menuColors);
                    return TextDialog.encodeId(2);
                }

                pendingAction = encodeState(2002);
                return encodeState(2003);

            // The right soft key returns to the main menu through stage 2003.
            case ACTION_RIGHT:
                pendingAction = 2;
                return encodeState(2003);
        }

        // The clamp runs after the keys, so the next frame shows a level from minLevel to 20.
        if (currentLevel < minLevel) {
            currentLevel = minLevel;
        }
        if (currentLevel > 20) {
            currentLevel = 20;
        }

        return encodeState(1001);
    }

    /**
     * Loads the selected level over several frames, one step per frame, and advances a progress
     * bar: resources, tile types, block tiles, the level's map, the tile ring, sprites, entities,
     * then play setup. Stage 10 returns the playing command; the other stages return
     * encodeState(1001) so they are called again.
     */
    public int updateLoading(Graphics g) {
        int worldNum = (currentLevel - 1) / levelsPerWorld;
        switch (frameStage) {
            case 0:
                GameTopLevel.getFont().setColor(1, 0, 0, 0);
                GameTopLevel.getFont().buildImage();
                initArrays();
                fillBackground(g);
                drawLevelHeader(g, (viewHeight - 64) / 2 + viewY);
                drawProgressBar(g, 0);
                frameStage++;
                break;
            case 1:
                // The background and tile sheet are chosen per world, resources 14 and 18 plus the
                // world number, and even worlds use the first color set.
                bgImage = PackReader.loadImage(14 + worldNum);
                tileSheetImage = PackReader.loadImage(18 + worldNum);
                if ((worldNum & 1) == 0) {
                    skyR = GameTopLevel.skyColor1r;
                    skyG = GameTopLevel.skyColor1g;
                    skyB = GameTopLevel.skyColor1b;
                    groundR = GameTopLevel.groundColor1r;
                    groundG = GameTopLevel.groundColor1g;
                    groundB = GameTopLevel.groundColor1b;
                } else {
                    skyR = GameTopLevel.skyColor2r;
                    skyG = GameTopLevel.skyColor2g;
                    skyB = GameTopLevel.skyColor2b;
                    groundR = GameTopLevel.groundColor2r;
                    groundG = GameTopLevel.groundColor2g;
                    groundB = GameTopLevel.groundColor2b;
                }
                levelReader = PackReader.open(22);
                levelReader.readInt();
                tileTypes = levelReader.readBytes(64);
                drawProgressBar(g, 0);
                frameStage++;
                break;
            case 2:
                levelReader = PackReader.open(23);
                levelReader.readInt();
                // The header gives the block count, tiles per block row and rows per block; then
                // follow 32 six-bit tile ids per block.
                blockCount = readUnsignedByte(levelReader);
                tileRowStride = readUnsignedByte(levelReader);
                blockRows = readUnsignedByte(levelReader);
                blockTiles = 32;
                menuY = blockCount << 5;
                tileIndexData = new byte[menuY];
                unpack6(levelReader, tileIndexData, menuY);
                drawProgressBar(g, 20);
                frameStage++;
                break;
            case 3:
                levelReader = PackReader.open(24);
                levelReader.readInt();
                menuX = 0;
                frameStage++;
                break;
            case 4:
                // maps of earlier levels are skipped one per frame
                mapStride = readUnsignedByte(levelReader);
                // Each map cell is 64 by 32 px.
                mapWidthPx = mapStride << 6;
                mapBlockRows = readUnsignedByte(levelReader);
                mapHeightPx = mapBlockRows << 5;
                mapBlockCount = mapStride * mapBlockRows;
                // menuX counts the maps read so far, and the progress bar moves with it.
                if (menuX < currentLevel - 1) {
                    levelReader.readBytes(bytesForTiles(mapBlockCount));
                } else {
                    mapBlockIds = new byte[mapBlockCount];
                    unpack6(levelReader, mapBlockIds, mapBlockCount);
                    cameraMinX = 0;
                    cameraMinY = 0;
                    cameraMaxX = mapWidthPx;
                    cameraMaxY = mapHeightPx;
                    frameStage++;
                }
                menuX++;
                drawProgressBar(g, 40 + menuX);
                break;
            case 5:
                tileRenderer = new TileMap();
                tileRenderer.setGridSize(tilesAcross, tilesDown);
                tileRenderer.loadTileset(tileSheetImage, tileWidth, tileHeight);
                tileSheetImage = null;
                drawProgressBar(g, 60);
                frameStage++;
                break;
            case 6:
                loadImages();
                spriteSheetC = null;
                spriteSheetC = PackReader.loadImage(12);
                drawProgressBar(g, 65);
                frameStage++;
                break;
            case 7:
                levelReader = PackReader.open(25);
                levelReader.readInt();
                frameStage++;
                menuX = 0;
                crateTotal = 0;
                coinTotal = 0;
                break;
            case 8:
                // Each level's entity list is a count byte followed by 6-byte records; the lists
                // of earlier levels are skipped whole.
                entityCount = readUnsignedByte(levelReader);
                if (menuX >= currentLevel - 1) {
                    for (int idx = 0; idx < entityCount; idx++) {
                        int kind = readUnsignedByte(levelReader);
                        int lowX = readUnsignedByte(levelReader);
                        int packed = readUnsignedByte(levelReader);
                        // A record holds the type byte, the x low byte, a byte carrying x bits 8
                        // to 12 (low 5 bits) and y bits 0 to 2 (top 3 bits), the y bits from 3 up,
                        // then state and var. Arguments are evaluated left to right, so the y high
                        // byte is read before state and var. lowX 0x10, packed 0x43 and y byte 10
                        // give x = 784 and y = 2 | 80 = 82.
                        spawnEntity(idx, (byte) kind, lowX | (packed & 0x1f) << 8,
                                (packed & 0xe0) >> 5 | readUnsignedByte(levelReader) << 3,
                                levelReader.readByte(), levelReader.readByte(), (byte) -1);
                        if (entityType[idx] == 1) {
                            playerIndex = idx;
                        }
                        // Traps with var 0 are made inactive. The coin total counts loose coins
                        // plus the coins inside type-13 crates and is used for the results bonus.
                        if (entityType[idx] == 20 && entityVar[idx] == 0) {
                            entityFlags[idx] |= 3;
                        }
                        if (entityType[idx] == 7) {
                            coinTotal++;
                        }
                        if (entityType[idx] == 13) {
                            crateTotal++;
                            coinTotal += entityState[idx];
                        }
                        if (entityType[idx] == 18) {
                            crateTotal++;
                        }
                    }
                    // Three free slots for effects follow the level's entities.
                    entityCount += 3;
                    frameStage++;
                } else {
                    levelReader.readBytes(entityCount * 6);
                }
                menuX++;
                drawProgressBar(g, 70 + menuX);
                break;
            case 9:
                viewX = playViewX;
                viewY = playViewY;
                viewMode = playViewMode;
                frameStage++;
                break;
            case 10:
                setInputFlags(0);
                resetInput();
                playState = 0;
                cameraTargetX = entityX[playerIndex];
                cameraTargetY = entityY[playerIndex] - 16;
                lifeBumpTimer = 40;
                crateBumpTimer = 40;
                coinBumpTimer = 40;
                lifeIconY = -8;
                crateIconY = -8;
                coinIconY = -8;
                coinBump = 0;
                cratesBroken = 0;
                coinsCollected = 0;
                lifeCount = startLives;
                startLives = 0;
                gemFlags = 0;
                updateCamera(1);
                drawTileRows();
                score = 0;
                // The last level of each world is the bonus level: with 5 levels per world, level
                // 5 gives 4 % 5 == 4.
                if ((currentLevel - 1) % levelsPerWorld == levelsPerWorld - 1) {
                    bonusLevel = 1;
                } else {
                    bonusLevel = 0;
                }
                SoundPlayer.stop();
                SoundPlayer.play(2);
                return encodeState(1011);
        }
        return encodeState(1001);
    }

    /**
     * Shows the results pages, one per confirm key. Page 0 plays the end animation chosen by
     * playState, page 1 shows coins, crates and gems, page 2 the best score (saved when beaten)
     * and the total, and page 3 updates the high score table and returns to level select. A quit
     * from the pause menu (playState 32) goes straight back.
     */
    public int updateResults(Graphics g) {
        fillBackground(g);
        viewX = startX;
        viewY = startY;
        viewMode = startViewMode;
        menuX = (viewWidth - 86) / 2;
        menuY = (viewHeight - 64) / 2;
        // The full-collection bonuses of 100 each are added only while blinkTimer is 0.
        // updatePlaying sets it to 0 on the way here, and page 0 raises it on its first frame.
        if (blinkTimer == 0) {
            if (coinsCollected == coinTotal && coinTotal != 0) {
                score += 100;
            }
            if (cratesBroken == crateTotal && crateTotal != 0) {
                score += 100;
            }
        }
        if (frameStage == 0) {
            switch (playState) {
                case 1:
                    if (blinkTimer == 0) {
                        SoundPlayer.stop();
                        SoundPlayer.play(4);
                    }
                    // The sprite steps down 2 px per frame for 20 frames, then stays in place.
                    if (blinkTimer < 20) {
                        blinkTimer++;
                    } else {
                        blinkTimer = 21;
                    }
                    drawLabel(g, 10, menuY + 2 + viewY);
                    drawSprite(g, 25 + (blinkTimer & 1), viewWidth / 2 - 15, menuY + viewHeight - 60 + (blinkTimer << 1));
                    break;
                case 2:
                    if (blinkTimer == 0) {
                        SoundPlayer.stop();
                        SoundPlayer.play(3);
                    }
                    blinkTimer++;
                    drawLabel(g, 11, menuY + 2 + viewY);
                    drawSprite(g, 11 + (blinkTimer & 1), viewWidth / 2 - 7, menuY + viewHeight - 35);
                    break;
                case 32:
                    pendingAction = encodeState(2002);
                    return encodeState(2003);
            }
        }
        if (frameStage == 1) {
            drawLevelHeader(g, menuY + viewY);
            drawCenteredText(g, "    " + String.valueOf(coinsCollected) + "/" + String.valueOf(coinTotal),
                    menuY + 17 + viewY);
            drawSprite(g, 68, menuX + 20, menuY + 17);
            drawCenteredText(g, "    " + String.valueOf(cratesBroken) + "/" + String.valueOf(crateTotal),
                    menuY + 32 + viewY);
            drawSprite(g, 39, menuX + 16, menuY + 28);
            if ((gemFlags & 1) != 0) {
                drawSprite(g, 63, menuX + 22, menuY + 47);
            }
            if ((gemFlags & 2) != 0) {
                drawSprite(g, 64, menuX + 38, menuY + 51);
            }
            if ((gemFlags & 4) != 0) {
                drawSprite(g, 65, menuX + 54, menuY + 51);
            }
        }
        if (frameStage == 2) {
            drawLevelHeader(g, menuY + viewY);
            loadSaveData();
            loadSlot(currentLevel);
            // Saving makes this score the slot's best, so later frames of this page do not save
            // again.
            if (score > bestScore) {
                saveSlot(currentLevel, score, gemFlags);
                loadSaveData();
            }
            loadSlot(currentLevel);
            drawLabel(g, 12, menuY + 15 + viewY);
            drawCenteredText(g, String.valueOf(score), menuY + 15 + 10 + viewY);
            drawLabel(g, 13, menuY + 36 + viewY);
            drawCenteredText(g, String.valueOf(totalScore), menuY + 36 + 10 + viewY);
        }
        // A nonzero total is offered to the three-entry high score table together with the gem
        // count.
        if (frameStage == 3) {
            savedTotalScore = totalScore;
            savedBonusCount = totalBonusItems;
            if (savedTotalScore != 0) {
                clipToScreen(g);
                fillBackground(g);
                savedTotalScore = totalScore;
                savedBonusCount = totalBonusItems;
                insertHighScore(savedBonusCount, savedTotalScore);
                pendingAction = encodeState(2002);
            } else {
                pendingAction = encodeState(2002);
            }
            return encodeState(2003);
        }
        switch (getPressedKey()) {
            case FIRE:
            case ACTION_LEFT:
            case ACTION_RIGHT:
                frameStage++;
                break;
        }
        return encodeState(1001);
    }

    public void drawLevelHeader(Graphics g, int y) {
        int worldNum = (currentLevel - 1) / levelsPerWorld;
        drawCenteredText(g, getLabel(2) + " " + String.valueOf(currentLevel) + " " + getLabel(3 + worldNum), y + 2);
    }

    /**
     * Runs one play frame. playState 1, 2 or 32 (mask 0x23) ends the level and opens results. The
     * keys act only while playing or dying, and states 8 and 16 draw a panel over the last frame
     * without updating the world.
     */
    public int updatePlaying(Graphics g) {
        frameStage++;
        if ((playState & 0x23) != 0) {
            blinkTimer = 0;
            resetInput();
            tileSheetImage = null;
            titleImage = null;
            spriteSheetC = null;
            return encodeState(2001);
        }
        if (playState == 0 || playState == 4) {
            if (getPressedKey() == ACTION_RIGHT) {
                blinkTimer = 0;
                resetInput();
                playState = 16;
            }
            if (getPressedKey() == KEY_POUND) {
                resetInput();
                playState = 8;
            }
            // Star brings all three HUD counters back on screen.
            if (getPressedKey() == KEY_STAR) {
                coinBumpTimer = 40;
                crateBumpTimer = 40;
                lifeBumpTimer = 40;
            }
        }
        if (playState == 8) {
            drawPauseInfo(g);
        } else if (playState == 16) {
            drawPauseMenu(g);
        } else {
            updateAll();
            updateCamera(0);
            paintBackground(g);
            if (bonusLevel != 0) {
                drawTileRows();
            }
            drawTiles(g);
            drawEntities(g);
            drawBumps(g);
        }
        return encodeState(1001);
    }

    /**
     * Draws an 80 by 55 panel centered in the view and leaves its screen origin in menuX/menuY for
     * the labels.
     */
    public void drawDialogPanel(Graphics g) {
        int x = viewX + (viewWidth - 80) / 2;
        int y = viewY + (viewHeight - 55) / 2;
        menuX = x;
        menuY = y;
        g.setColor(0);
        drawPanel(g, x, y, 80, 55);
    }

    /**
     * Runs a two-entry pause menu with blinkTimer as the cursor. Entry 0 (label 1) resumes, and
     * entry 1 (label 0) sets playState 32 to quit. Any direction moves the cursor, and the right
     * soft key resumes.
     */
    public void drawPauseMenu(Graphics g) {
        drawDialogPanel(g);
        int cursorY;
        if (blinkTimer == 0) {
            cursorY = menuY + 22 - 1;
        } else {
            cursorY = menuY + 38 - 1;
        }
        drawLabel(g, 9, menuY + 6);
        drawLabel(g, 1, menuY + 22);
        drawLabel(g, 0, menuY + 38);
        GfxUtil.drawText(g, "\u00f2", menuX + 4, cursorY, Graphics.TOP | Graphics.LEFT, null);
        switch (getPressedKey()) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
                blinkTimer ^= 1;
                break;
            case FIRE:
            case ACTION_LEFT:
                resetInput();
                if (blinkTimer == 0) {
                    playState = 0;
                    break;
                }
                playState = 32;
                break;
            case ACTION_RIGHT:
                resetInput();
                playState = 0;
                break;
        }
    }

    /**
     * Shows the level, world name and score; confirm, # or either soft key closes it.
     */
    public void drawPauseInfo(Graphics g) {
        drawDialogPanel(g);
        drawLabel(g, 7, menuY + 3);
        drawCenteredText(g, getLabel(2) + String.valueOf(currentLevel) + " " + getLabel(3 + (currentLevel - 1) / 5),
                menuY + 16);
        drawLabel(g, 8, menuY + 29);
        drawCenteredText(g, String.valueOf(score), menuY + 42);
        switch (getPressedKey()) {
            case FIRE:
            case KEY_POUND:
            case ACTION_LEFT:
            case ACTION_RIGHT:
                resetInput();
                playState = 0;
                break;
        }
    }

    /**
     * Leaves the game screens: it drops level data, marks the intro to be skipped and returns
     * pendingAction as the next command. For 2, the main menu, it resets the font color first.
     */
    public int updateExit(Graphics g) {
        skipIntro = true;
        resetInput();
        releaseImages();
        clipToScreen(g);
        fillBackground(g);
        if (pendingAction != 2) {
            clipToView(g);
        } else {
            fillBackground(g);
            GameTopLevel.getFont().setColor(1, 255, 222, 173);
            GameTopLevel.getFont().buildImage();
            menuMode = 2;
        }
        return pendingAction;
    }

    /**
     * Browses the saved records, showing the selected level's best score and gems and reloading
     * its slot each frame. Past slotCount a text dialog replaces it, and the right soft key
     * returns to the main menu.
     */
    public int updateLevelInfo(Graphics g) {
        frameStage++;
        if (frameStage == 1) {
            loadSaveData();
            loadImages();
        }
        int worldNum = (currentLevel - 1) / levelsPerWorld;
        menuX = (viewWidth - 86) / 2;
        menuY = (viewHeight - 64) / 2;
        loadSlot(currentLevel);
        fillBackground(g);
        drawLevelHeader(g, menuY + viewY);
        drawLabel(g, 12, menuY + 15 + viewY);
        drawCenteredText(g, String.valueOf(bestScore), menuY + 15 + 10 + viewY);
        if ((savedFlags & 1) != 0) {
            drawSprite(g, 63, menuX + 22, menuY + 47);
        }
        if ((savedFlags & 2) != 0) {
            drawSprite(g, 64, menuX + 38, menuY + 51);
        }
        if ((savedFlags & 4) != 0) {
            drawSprite(g, 65, menuX + 54, menuY + 51);
        }
        switch (getPressedKey()) {
            case UP:
            case RIGHT:
                currentLevel++;
                break;
            case LEFT:
            case DOWN:
                currentLevel--;
                break;
            case ACTION_RIGHT:
                pendingAction = 2;
                return encodeState(2003);
        }
        if (currentLevel < minLevel) {
            currentLevel = minLevel;
        }
        if (currentLevel > 20) {
            currentLevel = 20;
        }
        if (currentLevel > slotCount) {
            currentLevel = slotCount;
            new StringBuffer(128);
            String s = "" + PackReader.basePath + "" + '\r' + "" + playerName + '\r';
            TextDialog.configure(0, 0, getWidth(), getHeight(), s, true, new String[]{"", labels[15]}, null);
            return TextDialog.encodeId(2);
        }
        return encodeState(1001);
    }

    /**
     * Refreshes saveBuffer from SaveData, first formatting a fresh save when the signature is
     * missing. seek takes bit positions, so byte b is at b * 8.
     */
    public void loadSaveData() {
        saveBuffer = new byte[300];
        SaveData context = GameTopLevel.getMIDlet().getContext();
        context.load();
        saveBuffer = context.getBuffer();
        context.reset();
        // bytes 280/281 hold the signature 'C','B'; anything else means the save is fresh
        if (saveBuffer[280] != 67 || saveBuffer[281] != 66) {
            // A fresh save is zeroed, every level's flag byte (282 - 3 * level, which is 279 for
            // level 1) gets 0x40, and bytes 280 to 282 get the signature and level 1.
            for (int i = 0; i < 300; i++) {
                context.writeBits(0, 8);
            }
            for (int level = 1; level <= slotCount; level++) {
                context.reset();
                context.seek((282 - 3 * level) * 8);
                context.writeBits(64, 8);
            }
            context.reset();
            context.seek(2240);
            context.writeBits(67, 8);
            context.writeBits(66, 8);
            context.writeBits(1, 8);
            context.save();
        }
        context.load();
        saveBuffer = context.getBuffer();
    }

    public void onSaveFlushed() {}

    /**
     * Rebuilds totalScore and totalBonusItems over all levels, then loads the chosen slot's best
     * score and flags and the saved level. Records are 3 bytes at 280 - 3 * level with the score
     * high byte first, so level 2 uses bytes 274 and 275 for the score and 276 for the flags.
     */
    public void loadSlot(int slot) {
        totalBonusItems = 0;
        totalScore = 0;
        for (int level = 1; level <= slotCount; level++) {
            int offset = 280 - 3 * level;
            bestScore = unsignedByte(saveBuffer[offset + 0]) << 8;
            bestScore += unsignedByte(saveBuffer[offset + 0 + 1]);
            totalScore += bestScore;
            if ((saveBuffer[offset + 2] & 1) != 0) {
                totalBonusItems++;
            }
            if ((saveBuffer[offset + 2] & 2) != 0) {
                totalBonusItems++;
            }
            if ((saveBuffer[offset + 2] & 4) != 0) {
                totalBonusItems++;
            }
        }
        int offset = 280 - 3 * slot;
        bestScore = unsignedByte(saveBuffer[offset + 0]) << 8;
        bestScore += unsignedByte(saveBuffer[offset + 0 + 1]);
        savedFlags = saveBuffer[offset + 2];
        // Byte 282 is the last selected level, written by saveSlot(level, -1, ...).
        savedLevel = saveBuffer[282];
    }

    /**
     * Writes one record and saves. A scoreValue of -1 stores slot as the selected level in byte
     * 282 (bit 2256). Otherwise the score is written high byte first, and the flags are ORed into
     * the existing flags together with 0x40. The caller decides whether the score beats the best.
     */
    public void saveSlot(int slot, int scoreValue, int flags) {
        loadSaveData();
        SaveData context = GameTopLevel.getMIDlet().getContext();
        context.load();
        saveBuffer = context.getBuffer();
        if (scoreValue == -1) {
            context.reset();
            context.seek(2256);
            context.writeBits(slot, 8);
        } else {
            int offset = 280 - 3 * slot;
            context.reset();
            context.seek(offset * 8);
            context.writeBits((scoreValue & 0xff00) >> 8, 8);
            context.writeBits(scoreValue & 0xff, 8);
            context.writeBits(saveBuffer[offset + 2] | (flags | 0x40), 8);
        }
        context.save();
        onSaveFlushed();
    }

    /**
     * Sets up view geometry and input, restores the selected level from the save and resets
     * frameStage for the new stage. The view is the screen capped at 132 by 96 and centered, and
     * the tile ring is one tile larger each way, 17 by 13 for a full 132 by 96 view.
     */
    public void init(int mode) {
        ready = false;
        nextCommand = encodeState(1001);
        resetInput();
        tickCount = 0;
        tileWidth = 8;
        tileHeight = 8;
        blockSize = 64;
        screenWidth = GameTopLevel.ScreenWidth;
        screenHeight = GameTopLevel.ScreenHeight;
        viewWidth = screenWidth;
        if (viewWidth > 132) {
            viewWidth = 132;
        }
        viewX = (screenWidth - viewWidth) / 2;
        playViewX = viewX;
        startX = viewX;
        viewHeight = screenHeight;
        viewMode = -1;
        startViewMode = -1;
        playViewMode = -1;
        if (viewHeight > 96) {
            viewHeight = 96;
        }
        startY = (screenHeight - viewHeight) / 2;
        playViewY = startY;
        viewX = startX;
        viewY = startY;
        viewMode = startViewMode;
        tilesPerRow = viewWidth / tileWidth;
        tilesPerColumn = viewHeight / tileHeight;
        tilesAcross = viewWidth / tileWidth + 1;
        tileRenderW = tilesAcross * tileWidth;
        tilesDown = viewHeight / tileHeight + 1;
        tileRenderH = tilesDown * tileHeight;
        visibleIds = new byte[30];
        // The HUD counters share the view width: at 132 the gap is 18, giving x positions 18, 56
        // and 94.
        int gap = (viewWidth - 60) / 4;
        coinIconX = gap;
        crateIconX = coinIconX + 20 + gap;
        lifeIconX = crateIconX + 20 + gap;
        loadSaveData();
        loadSlot(minLevel);
        currentLevel = savedLevel;
        menuMode = 2;
        ready = false;
        nextCommand = encodeState(1001);
        resetInput();
        frameStage = 0;
        switch (getStage()) {
            default:
                frameStage = 0;
                ready = true;
                return;
        }
    }

    /**
     * Records the stage before init, which reads it back.
     */
    public GameScreen(int mode) {
        BaseCanvas.setStage(mode);
        init(BaseCanvas.getRawStage());
    }

    /**
     * GameTopLevel releases the old screen on every state change, loading to playing included, so
     * the level data stays for the next GameScreen; updateExit drops it with releaseImages.
     */
    public void release() {
    }

    public void resetCommand() {
        ready = false;
        nextCommand = encodeState(1001);
        resetInput();
    }

    /**
     * A command other than the encoded 1001 is passed on once. The pending command is reset first,
     * except for the encoded 1012. GameTopLevel.tick calls this every frame, so it passes on the
     * command that the last paint left.
     */
    public void update() {
        if (this.nextCommand != encodeState(1001)) {
            int command = this.nextCommand;
            if (command != encodeState(1012)) {
                resetCommand();
            }
            if (command == 2) {
                showMainMenu();
            }
            GameTopLevel.sendCommand(command);
            return;
        }
        tickCount++;
    }

    protected void paint(Graphics g) {
        if (!BaseCanvas.loading) {
            nextCommand = encodeState(1001);
            // Each handler draws the frame and returns the command that update forwards;
            // encodeState(1001) keeps this stage.
            switch (getStage()) {
                case 1011:
                    nextCommand = updatePlaying(g);
                    break;
                case 2000:
                    nextCommand = updateLoading(g);
                    break;
                case 2001:
                    nextCommand = updateResults(g);
                    break;
                case 2002:
                    nextCommand = updateLevelSelect(g);
                    break;
                case 2003:
                    nextCommand = updateExit(g);
                    break;
                case 2004:
                    nextCommand = updateLevelInfo(g);
                    break;
            }
            // pressedKey is cleared after every frame, so each press is seen once by one handler.
            // heldKey stays set until release.
            clearPressedKey();
        } else {
            super.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        // '#' (35) and '*' (42) keep their raw codes and set no movement bits; updatePlaying reads
        // them from pressedKey. Other keys are replaced by their game action when the device
        // reports one, so the raw digit cases in setKeyBit apply only to keys without one.
        if (keyCode != KEY_POUND && keyCode != KEY_STAR) {
            if (keyCode != 0) {
                action = super.getGameAction(keyCode);
            }
            if (action != 0) {
                keyCode = action;
            }
            heldKey = keyCode;
            pressedKey = keyCode;
            setKeyBit(keyCode);
            return;
        }
        heldKey = keyCode;
        pressedKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        int action = 0;
        if (keyCode != KEY_POUND && keyCode != KEY_STAR) {
            if (keyCode != 0) {
                action = super.getGameAction(keyCode);
            }
            if (action != 0) {
                keyCode = action;
            }
            // pressedKey is left alone here because paint clears it after the frame that consumed it.
            clearHeldKey();
            clearKeyBit(keyCode);
            return;
        }
        clearHeldKey();
    }

    /**
     * On even frameStage values, an intro step loads or draws an image and sets a frame count, and
     * the odd step after it shows the image until blinkTimer reaches 0. Step 2 draws a text logo
     * into a 96 by 65 DirectUtils image. Step 9 sets the screen size to 96 by 65, and the step
     * after it returns 2, the main menu command.
     */
    public static int updateIntro(Graphics g) {
        if (skipIntro) {
            skipIntro = false;
            frameStage = 8;
        }
        switch (frameStage) {
            case 0:
                screenWidth = GameTopLevel.ScreenWidth;
                screenHeight = GameTopLevel.ScreenHeight;
                GfxUtil.fillWhiteRect(g, 0, 0, screenWidth, screenHeight);
                titleImage = PackReader.loadImage(4);
                blinkTimer = 20;
                SoundPlayer.stop();
                SoundPlayer.play(1);
                frameStage++;
                break;
            case 2: {
                GfxUtil.fillWhiteRect(g, 0, 0, screenWidth, screenHeight);
                titleImage = DirectUtils.createImage(96, 65, -1);
                Graphics logoGraphics = titleImage.getGraphics();
                String s = "Pixelmoor";
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                logoGraphics.setFont(font);
                logoGraphics.drawString(s, (96 - font.stringWidth(s)) / 2, (65 - font.getHeight()) / 2, 20);
                blinkTimer = 15;
                frameStage++;
                break;
            }
            case 4:
                GfxUtil.fillWhiteRect(g, 0, 0, screenWidth, screenHeight);
                titleImage = PackReader.loadImage(3);
                blinkTimer = 15;
                frameStage++;
                break;
            case 6:
                GfxUtil.fillWhiteRect(g, 0, 0, screenWidth, screenHeight);
                titleImage = PackReader.loadImage(5);
                blinkTimer = 20;
                frameStage++;
                break;
            case 8:
                frameStage++;
                break;
            case 9:
                screenWidth = 96;
                screenHeight = 65;
                GfxUtil.fillWhiteRect(g, 0, 0, screenWidth, screenHeight);
                titleImage = PackReader.loadImage(4);
                blinkTimer = 15;
                frameStage++;
                break;
            default:
                GfxUtil.fillWhiteRect(g, 0, 0, screenWidth, screenHeight);
                menuX = (screenWidth - titleImage.getWidth()) / 2;
                menuY = (screenHeight - titleImage.getHeight()) / 2;
                g.drawImage(titleImage, menuX, menuY, 20);
                if (frameStage < 9) {
                    blinkTimer--;
                    if (blinkTimer == 0 && frameStage < 9) {
                        frameStage++;
                    }
                    break;
                }
                return 2;
        }
        return encodeState(1001);
    }

    /**
     * Loads sound resource 26, builds the main menu and opens it.
     */
    public static void exitToMenu() {
        skipIntro = false;
        SoundPlayer.load(26);
        showMainMenu();
        GameTopLevel.sendCommand(2);
    }

    // packs a state id into the upper 16 bits with the low bit set
    public static int encodeState(int state) {
        // For example 2002 (0x7D2) becomes 0x07D20001; the mask only clears bits the shift has
        // already zeroed.
        return state << 16 & ~0xffff | 1;
    }

    /**
     * Writes three ints at the start of the save context and saves.
     */
    private static void writeHighScore(int first, int second, int third) {
        SaveData context = GameTopLevel.getMIDlet().getContext();
        context.load();
        context.reset();
        context.writeInt(first);
        context.writeInt(second);
        context.writeInt(third);
        context.save();
    }

    /**
     * Reads the same three ints back into the saved fields.
     */
    private static void readHighScore() {
        SaveData context = GameTopLevel.getMIDlet().getContext();
        context.load();
        context.reset();
        savedBonusCount = context.readInt();
        savedExtra = context.readInt();
        savedTotalScore = context.readInt();
    }

    /**
     * Formats the high score table at bit 128 as three lines of total then gem count, each value
     * followed by a carriage return, for TextDialog.
     */
    private static String buildHighScoreText() {
        String s = "";
        SaveData context = GameTopLevel.getMIDlet().getContext();
        context.load();
        context.reset();
        context.seek(128);
        for (int i = 0; i < 3; i++) {
            s = s + "" + context.readInt() + '\r' + "" + context.readInt() + '\r';
        }
        return s;
    }

    /**
     * Loads the three (total, gem count) entries at bit 128, inserts the new one and writes the
     * table back. Walking down, each entry the carried value beats (a higher total, or an equal
     * total with at least as many gems) is swapped with it, so the table stays in descending order
     * and the last entry drops out. Entries 500/1, 300/1, 100/1 with a new 300/2 become 500/1,
     * 300/2, 300/1.
     */
    private static void insertHighScore(int bonusCount, int total) {
        SaveData context = GameTopLevel.getMIDlet().getContext();
        context.load();
        context.reset();
        context.seek(128);
        int[] totals = new int[3];
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            totals[i] = context.readInt();
            counts[i] = context.readInt();
        }
        // insert into the sorted table, pushing lower entries down
        for (int i = 0; i < 3; i++) {
            if (total >= totals[i] && (total != totals[i] || bonusCount >= counts[i])) {
                int swapTotal = total;
                total = totals[i];
                totals[i] = swapTotal;
                int swapCount = bonusCount;
                bonusCount = counts[i];
                counts[i] = swapCount;
            }
        }
        context.reset();
        context.seek(128);
        for (int i = 0; i < 3; i++) {
            context.writeInt(totals[i]);
            context.writeInt(counts[i]);
            context.save();
        }
    }

    /**
     * Builds the main menu. It loads the label tables on first use, then gives ListMenuScreen four
     * entries and their commands: level select (2002), dialogs 28 and 27, and the raw command 7.
     */
    public static void showMainMenu() {
        SaveData context = GameTopLevel.getMIDlet().getContext();
        context.load();
        context.reset();
        context.seek(32);
        context.readInt();
        if (labels == null) {
            labels = new String[18];
            menuLabels = new String[6];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = PackReader.loadString(8, i);
            }
            for (int i = 0; i < menuLabels.length; i++) {
                menuLabels[i] = PackReader.loadString(1, i);
            }
        }
        String[] items = {menuLabels[1], menuLabels[4], menuLabels[3], menuLabels[5]};
        int[] commands = {encodeState(2002), TextDialog.encodeId(28), TextDialog.encodeId(27), 7};
        ListMenuScreen.setup(menuLabels[0], labels[14], labels[15], items, commands, 96, 55, menuColors, PackReader.loadImage(6));
    }

    /**
     * Returns true when the intro has finished (updateIntro returned something other than 1001) or
     * when skip asks for the menu. Skipping only sets skipIntro, so the next intro run jumps to
     * its last steps.
     */
    public static boolean runIntro(Graphics g, boolean skip) {
        if (skip) {
            skipIntro = true;
        } else if (updateIntro(g) == encodeState(1001)) {
            return false;
        }
        return true;
    }

    public static void releaseTitleImage() {
        titleImage = null;
    }

    /**
     * Dialog 27 shows the high score table and dialog 28 an empty text; the command is forwarded
     * either way.
     */
    public static void handleMenuCommand(int command) {
        switch (BaseCanvas.highWord(command)) {
            case 27:
                TextDialog.configure(0, 0, 96, 65, buildHighScoreText(), true, new String[]{"", labels[15]}, menuColors);
                break;
            case 28:
                TextDialog.configure(0, 0, 96, 65, "", true, new String[]{"", labels[15]}, menuColors);
                break;
        }
        GameTopLevel.sendCommand(command);
    }

    /**
     * Dialog 2 returns to level select, and dialogs 27 and 28 reopen the main menu with the intro
     * skipped. A result of 0 also reopens the main menu.
     */
    public static void handleDialogResult(int command, int result) {
        switch (BaseCanvas.highWord(command)) {
            case 2:
                GameTopLevel.sendCommand(encodeState(2002));
                break;
            case 27:
            case 28:
                skipIntro = true;
                showMainMenu();
                GameTopLevel.sendCommand(2);
                break;
        }
        if (result == 0) {
            showMainMenu();
            GameTopLevel.sendCommand(2);
        }
    }
}
