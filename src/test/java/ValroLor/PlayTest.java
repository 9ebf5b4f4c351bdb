/*
 * Plays through the game on one running MIDlet: level select, the demo limit, loading level 1,
 * walking, jumping, a crate, an enemy, a platform, the counters, pause, winning, losing and the
 * bonus level. It then checks the surface probe, map unpacking, the high-score table, sound
 * release and tile drawing directly. Tests run in name order, and each picks up the screen, level
 * and save left by the one before, so changing one test's end state moves the next one's start.
 * Screens are told apart by stage ids: 2002 level select, 2000 loading, 1011 play and 2001
 * results.
 */
package ValroLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level select, the demo limit, loading, play and its tiles, losing, winning, pause, saving and sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone
{
    static final int STAR = 42;
    static final int POUND = 35;

    static int stage()
    {
        // The stage id is kept in the top 16 bits of the raw value.
        return BaseCanvas.getRawStage() >> 16;
    }

    static int x()
    {
        return GameScreen.entityX[GameScreen.playerIndex];
    }

    static int y()
    {
        return GameScreen.entityY[GameScreen.playerIndex];
    }

    static void waitForStage(int id)
    {
        // Two more frames let the screen draw and take keys before the test goes on.
        waitFor("screen " + id, () -> stage() == id && screen() instanceof GameScreen);
        frames(2);
    }

    static void holdUntil(int key, String what, BooleanSupplier condition)
    {
        keyDown(key);
        try
        {
            waitFor(what, condition);
        }
        finally
        {
            // Released even when the wait times out, so a failing test does not leave the key held
            // for the tests after it.
            keyUp(key);
        }
    }

    /** From level select, plays the level shown. */
    static void startLevel()
    {
        press(FIRE);
        waitForStage(1011);
    }

    /** Puts the player at x, y in the air while play is paused, then resumes. */
    static void dropPlayerAt(int x, int y)
    {
        press(SOFT_RIGHT);
        // 16 is the paused state, and the position is written only once it holds.
        assertEquals(16, GameScreen.playState);
        GameScreen.entityX[GameScreen.playerIndex] = x;
        GameScreen.entityY[GameScreen.playerIndex] = y;
        ((GameScreen) screen()).setAnimation(GameScreen.playerIndex, 25);
        press(SOFT_RIGHT);
    }

    /** Steps through the results screen to level select. */
    static void leaveResults()
    {
        waitForStage(2001);
        for (int i = 0; i < 3; i++)
            press(FIRE);
        waitForStage(2002);
    }

    static int savedByte(int offset)
    {
        // A fresh SaveData loads the stored record, so this reads what was saved rather than what
        // the game holds. The byte is read unsigned.
        SaveData save = new SaveData();
        save.load();
        return save.getBuffer()[offset] & 0xFF;
    }

    @Test
    public void a_levelSelectMovesWithinItsLimits()
    {
        mainMenu();
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitForStage(2002);
        assertEquals(0, lastSound());
        assertEquals(1, GameScreen.currentLevel);
        press(LEFT);
        assertEquals(1, GameScreen.currentLevel);
        for (int i = 0; i < 21; i++)
            press(RIGHT);
        // LEFT at level 1 stays at 1, 21 RIGHTs stop at 20, and DOWN then steps back one.
        assertEquals(20, GameScreen.currentLevel);
        assertEquals(44, GameScreen.entityAnim[4]);
        press(DOWN);
        assertEquals(19, GameScreen.currentLevel);
        press(SOFT_RIGHT);
        mainMenu();
    }

    @Test
    public void b_pastTheDemoLimitTheDialogShowsAndReturns()
    {
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitForStage(2002);
        for (int i = 0; i < 5; i++)
            press(RIGHT);
        // Five RIGHTs from level 1 reach 6, past the demo's last level, so FIRE shows the demo
        // dialog instead of loading.
        assertEquals(6, GameScreen.currentLevel);
        press(FIRE);
        waitFor("the demo dialog", () -> screen() instanceof TextDialog);
        String[] lines = (String[]) field(screen(), "lines");
        assertEquals("    ValroLor    ", lines[0]);
        assertEquals("This is the last", lines[2]);
        assertEquals(" Get full game  ", lines[5]);
        press(SOFT_RIGHT);
        waitForStage(2002);
    }

    @Test
    public void c_loadingReadsTheLevelThenPlayStarts()
    {
        // Back from the demo dialog, level select shows level 1 again.
        assertEquals(1, GameScreen.currentLevel);
        press(FIRE);
        waitFor("loading", () -> stage() == 2000);
        waitForStage(1011);
        assertEquals(2, lastSound());
        assertEquals(0, GameScreen.bonusLevel);
        // 16 + 3 entities are loaded, and the player starts at 16, 72.
        assertEquals(16 + 3, GameScreen.entityCount);
        assertArrayEquals(new int[] {16, 72}, new int[] {x(), y()});
        assertEquals(488, GameScreen.entityX[15]);
        assertEquals(76, GameScreen.entityY[11]);
        assertEquals(-1, GameScreen.entityState[7]);
        assertEquals(-1, GameScreen.entityVar[15]);
        assertEquals(2, GameScreen.crateTotal);
    }

    @Test
    public void d_walkingTakesCoinsGemsAndALifeAndTheCameraFollows()
    {
        // Walking right to x 100 passes coins, a gem and a life before the crate.
        holdUntil(RIGHT, "the walk to the crate", () -> x() >= 100);
        frames(2);
        assertEquals(3, GameScreen.coinsCollected);
        assertEquals(1, GameScreen.gemFlags);
        assertEquals(1, GameScreen.lifeCount);
        assertEquals(30 + 200 + 100, GameScreen.score);
        // A negative scrollX means the view moved with the player. coinIconY above -8 means the
        // coin counter is on screen.
        assertTrue(GameScreen.scrollX < 0);
        assertTrue("the coin counter slid in", GameScreen.coinIconY > -8);
        assertEquals(5, lastSound());
    }

    @Test
    public void e_jumpRisesAndLands()
    {
        // Animation 1 is standing, and the jump is measured from that height.
        waitFor("standing", () -> GameScreen.entityAnim[0] == 1);
        int ground = y();
        holdUntil(UP, "the rise", () -> y() < ground - 16);
        waitFor("the landing", () -> y() == ground && GameScreen.entityAnim[0] == 1);
    }

    @Test
    public void f_crateBouncesPaysItsCoinsAndBreaks()
    {
        int coins = GameScreen.coinsCollected;
        // UP stays held while walking right over the crate, until the crate's slot 6 turns to type
        // -1 and 3 more coins are counted.
        keyDown(UP);
        holdUntil(RIGHT, "over the crate", () -> x() >= 114);
        keyUp(UP);
        waitFor("the crate to break", () -> GameScreen.entityType[6] == -1);
        assertEquals(coins + 3, GameScreen.coinsCollected);
        assertEquals(1, GameScreen.cratesBroken);
    }

    @Test
    public void g_enemyHurtsFromTheSide()
    {
        // Eight pixels left of enemy 9 at ground height, the player meets its side. lifeCount
        // drops from the 1 gained in d to 0, yet the player stays type 1.
        dropPlayerAt(GameScreen.entityX[9] - 8, 72);
        waitFor("the hurt", () -> GameScreen.lifeCount == 0);
        assertEquals(1, GameScreen.entityType[0]);
    }

    @Test
    public void h_platformCarriesThePlayer()
    {
        dropPlayerAt(GameScreen.entityX[11], 60);
        waitFor("standing on the platform", () -> GameScreen.platformIndex == 11);
        // Pausing freezes player and platform, so the offset is read while neither moves; after
        // the ride it must be unchanged.
        press(SOFT_RIGHT);
        int offset = x() - GameScreen.entityX[11];
        int start = x();
        press(SOFT_RIGHT);
        waitFor("the ride", () -> Math.abs(x() - start) >= 4);
        press(SOFT_RIGHT);
        assertEquals(offset, x() - GameScreen.entityX[11]);
        press(SOFT_RIGHT);
    }

    @Test
    public void i_starSlidesTheCountersInAndPauseAndInfoOpenAndClose()
    {
        // The counters have hidden by themselves since d; STAR brings both back.
        waitFor("counters hidden", () -> GameScreen.coinIconY <= -8);
        keyDown(STAR);
        keyUp(STAR);
        waitFor("counters shown", () -> GameScreen.coinIconY > -8 && GameScreen.lifeIconY > -8);
        // POUND toggles play state 8 and back to 0.
        press(POUND);
        assertEquals(8, GameScreen.playState);
        press(POUND);
        assertEquals(0, GameScreen.playState);
        press(SOFT_RIGHT);
        assertEquals(16, GameScreen.playState);
        // In the pause menu, DOWN then UP returns to the first item, and FIRE on it resumes.
        press(DOWN);
        press(UP);
        press(FIRE);
        assertEquals(0, GameScreen.playState);
    }

    @Test
    public void j_exitWinsAndTheResultsSaveTheBestScoreAndTheTotal()
    {
        // Dropped near the exit at x 470; play state 2 is the win.
        dropPlayerAt(470, 60);
        holdUntil(RIGHT, "the exit", () -> GameScreen.playState == 2);
        waitForStage(2001);
        assertEquals(3, lastSound());
        press(FIRE);
        press(FIRE);
        int score = GameScreen.score;
        assertEquals(score, GameScreen.bestScore);
        // Bytes 277 and 278 hold the level's best score, high byte first, and 279 holds flags 0x40
        // | 1. After the results, bytes 16 to 19 hold the score as a total.
        assertEquals(score, savedByte(277) << 8 | savedByte(278));
        assertEquals(0x40 | 1, savedByte(279));
        press(FIRE);
        waitForStage(2002);
        assertEquals(score, savedByte(16) << 24 | savedByte(17) << 16 | savedByte(18) << 8 | savedByte(19));
        assertEquals(1, savedByte(23));
        assertEquals(1, savedByte(282));
        assertEquals(0x40 | 1, GameScreen.savedFlags);
    }

    @Test
    public void k_stompThenSpikesLoseAndAWorseScoreIsNotSaved()
    {
        // The best score saved by j, read before a worse run.
        int best = savedByte(277) << 8 | savedByte(278);
        startLevel();
        // Landing on enemy 9 from y 50 turns it into type 21 with animation 42 and leaves the
        // player alive.
        dropPlayerAt(GameScreen.entityX[9], 50);
        waitFor("the stomp", () -> GameScreen.entityType[9] == 21);
        assertEquals(42, GameScreen.entityAnim[9]);
        assertEquals(1, GameScreen.entityType[0]);
        // At x 236 the walk right meets spikes: animation 30 and play state 1, the loss.
        dropPlayerAt(236, 72);
        holdUntil(RIGHT, "the spikes", () -> GameScreen.playState != 0);
        assertEquals(30, GameScreen.entityAnim[0]);
        waitFor("the results", () -> stage() == 2001);
        assertEquals(1, GameScreen.playState);
        frames(4);
        assertEquals(4, lastSound());
        leaveResults();
        assertEquals(best, savedByte(277) << 8 | savedByte(278));
    }

    @Test
    public void l_pauseQuitsThroughResultsToLevelSelect()
    {
        startLevel();
        press(SOFT_RIGHT);
        // The second pause item quits, passing the results screen on the way to level select.
        press(DOWN);
        press(FIRE);
        waitForStage(2002);
    }

    @Test
    public void m_theBonusLevelRunsRightByItself()
    {
        // Four RIGHTs from level 1 reach level 5, the bonus level, where the player moves right
        // with no key held.
        for (int i = 0; i < 4; i++)
            press(RIGHT);
        startLevel();
        assertEquals(1, GameScreen.bonusLevel);
        int start = x();
        waitFor("the run", () -> x() > start + 8);
        waitFor("the exit", () -> stage() == 2001);
        leaveResults();
    }

    @Test
    public void o_surfaceProbeFindsGroundPitsAndSolidGround()
    {
        // Back to level 1, where the player starts on ground at y 72.
        for (int i = 0; i < 4; i++)
            press(LEFT);
        startLevel();
        press(SOFT_RIGHT);
        GameScreen game = (GameScreen) screen();
        // findCollision(x, y) gives a surface y. It returns 72 from above, from inside the ground
        // and off the left edge, 88 at x 256, and 127 when probing from y 100.
        assertEquals(72, game.findCollision(16, 70));
        assertEquals(72, game.findCollision(16, 84));
        assertEquals(72, game.findCollision(-16, 72));
        assertEquals(88, game.findCollision(256, 70));
        assertEquals(127, game.findCollision(16, 100));
        press(SOFT_RIGHT);
    }

    @Test
    public void p_mapsUnpackSixBitsLeastSignificantFirst()
    {
        // Entry 24 as PackBuilder.levels writes it: a zero int, level 1's 8 blocks across and 3
        // down, then 24 block indexes of 6 bits each.
        PackReader maps = PackReader.open(24);
        maps.readInt();
        assertEquals(8, GameScreen.readUnsignedByte(maps));
        assertEquals(3, GameScreen.readUnsignedByte(maps));
        byte[] blocks = new byte[24];
        GameScreen.unpack6(maps, blocks, 24);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 3, 4, 1, 1},
                blocks);
    }

    @Test
    public void q_highScoresStaySortedByTotalThenCount() throws Exception
    {
        SaveData save = midlet.getContext();
        save.load();
        save.reset();
        save.seek(128);
        // Rows of total and count from bit 128: 500/1, 300/2, 100/0.
        for (int value : new int[] {500, 1, 300, 2, 100, 0})
            save.writeInt(value);
        save.save();
        Method insert = GameScreen.class.getDeclaredMethod("insertHighScore", int.class, int.class);
        insert.setAccessible(true);
        // Arguments are count, then total. (2, 300) ties the 300/2 row and pushes 100/0 out. (5,
        // 300) ranks above both 300/2 rows by its larger count, pushing one out. (9, 50) is below
        // every row and is dropped.
        insert.invoke(null, 2, 300);
        insert.invoke(null, 5, 300);
        insert.invoke(null, 9, 50);
        save.load();
        save.reset();
        save.seek(128);
        int[] table = new int[6];
        for (int i = 0; i < 6; i++)
            table[i] = save.readInt();
        assertArrayEquals(new int[] {500, 1, 300, 5, 300, 2}, table);
    }

    @Test
    public void r_aStopEventFreesTheSoundThatStoppedAndKeepsTheCurrentOne()
    {
        SoundPlayer.play(0);
        Sound first = (Sound) field(SoundPlayer.class, "sound");
        SoundPlayer.play(1);
        // A stop event for the first sound, which is no longer current, frees its data, while
        // sample 1 stays playing.
        new SoundPlayer().soundStateChanged(first, 1);
        assertNull(field(first, "data"));
        assertEquals(1, lastSound());
    }

    @Test
    public void s_tilesDrawFromSheetTileZeroAndEmptyCellsStayBlank()
    {
        // A 2 x 1 map of 8 x 8 tiles over a red 64 x 64 sheet, with only cell 0 set.
        TileMap map = new TileMap(2, 1, DirectUtils.createImage(64, 64, 0xFF0000), 8, 8);
        map.setTile(0, 0, 1);
        Image view = Image.createImage(16, 8);
        map.drawTiles(view.getGraphics(), 0, 0);
        int[] pixels = new int[16];
        view.getRGB(pixels, 0, 16, 0, 0, 16, 1);
        // Cell 0 draws red from the sheet; cell 1 draws nothing, leaving the new image's white.
        assertEquals(0xFF0000, pixels[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[8] & 0xFFFFFF);
    }
}
