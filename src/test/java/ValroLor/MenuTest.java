/*
 * Drives the main menu by key presses on the running MIDlet: the intro, the list, the about panel,
 * the help and high-score dialogs, dialog text layout, commands and Exit. Tests share one MIDlet
 * and run in name order. Each starts at the main menu the one before returned to, and z must stay
 * last because it ends the MIDlet.
 */
package ValroLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The intro, the main menu, the about panel, help, high scores and the exit item. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone
{
    /**
     * Reads the top-left pixel without alpha; the intro's title pictures are told apart by it.
     */
    static int colourOf(Image image)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static TextDialog openFromMenu(int item)
    {
        // Opens the list, steps down item times and picks. The tests use item 1 for help and 2 for
        // high scores.
        press(SOFT_LEFT);
        for (int i = 0; i < item; i++)
            press(DOWN);
        press(SOFT_LEFT);
        waitFor("a text dialog", () -> screen() instanceof TextDialog);
        return (TextDialog) screen();
    }

    @Test
    public void a_introShowsItsPicturesThenTheMenuTakesKeys()
    {
        List<Integer> pictures = new ArrayList<Integer>();
        int stage = -1;
        while (!(screen() instanceof ListMenuScreen && (Boolean) field(screen(), "commandBarShown")))
        {
            // Records the title picture once on entering each odd intro stage below 9 (1, 3, 5,
            // 7). At stage 3 it presses a key to show that the intro ignores it.
            if (GameScreen.frameStage != stage && GameScreen.frameStage % 2 == 1 && GameScreen.frameStage < 9)
            {
                pictures.add(colourOf(GameScreen.titleImage));
                if (GameScreen.frameStage == 3)
                    press(SOFT_LEFT);
            }
            stage = GameScreen.frameStage;
        }
        // The fifth picture is the one shown behind the menu.
        pictures.add(colourOf(GameScreen.titleImage));
        assertEquals(1, lastSound());
        assertEquals(List.of(0xB0D8F0, 0xFFFFFF, 0xE8C890, 0xC8E8B0, 0xB0D8F0), pictures);
        // The key at stage 3 must not have opened the list.
        assertFalse("a key during the intro", (Boolean) field(screen(), "listOpen"));
        press(SOFT_LEFT);
        assertTrue((Boolean) field(screen(), "listOpen"));
        press(SOFT_RIGHT);
    }

    @Test
    public void b_listOpensMovesClosesAndPicks()
    {
        ListMenuScreen menu = mainMenu();
        press(SOFT_LEFT);
        assertTrue((Boolean) field(menu, "listOpen"));
        press(DOWN);
        press(DOWN);
        assertEquals(2, field(menu, "selectedIndex"));
        press(UP);
        assertEquals(1, field(menu, "selectedIndex"));
        press(SOFT_RIGHT);
        assertFalse((Boolean) field(menu, "listOpen"));
        // Reopening keeps index 1, so the second SOFT_LEFT picks help.
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitFor("the picked help dialog", () -> screen() instanceof TextDialog);
        press(SOFT_RIGHT);
    }

    @Test
    public void c_aboutPanelShowsVersionOperatorAndLanguage()
    {
        ListMenuScreen menu = mainMenu();
        press(SOFT_RIGHT);
        assertTrue((Boolean) field(menu, "infoOpen"));
        assertArrayEquals(new String[] {"Ver. 1.0.0", "Any operator", "English"},
                new String[] {midlet.Version, midlet.Operator, midlet.Language});
        press(SOFT_RIGHT);
        assertFalse((Boolean) field(menu, "infoOpen"));
    }

    @Test
    public void d_helpScrollsAndReturnsWithoutTheIntro()
    {
        mainMenu();
        TextDialog help = openFromMenu(1);
        assertEquals("HELP", ((String[]) field(help, "lines"))[0]);
        press(DOWN);
        press(DOWN);
        assertEquals(2, field(help, "scrollTop"));
        press(UP);
        assertEquals(1, field(help, "scrollTop"));
        press(SOFT_RIGHT);
        mainMenu();
        // Stages 9 and up come after the intro, so coming back did not replay it.
        assertTrue("the intro was skipped", GameScreen.frameStage >= 9);
    }

    @Test
    public void e_highScoresShowTheSavedTable()
    {
        mainMenu();
        SaveData save = midlet.getContext();
        save.load();
        save.reset();
        // seek counts bits, so the table starts at byte 16, as three rows of total and count.
        save.seek(128);
        int[] table = {4200, 7, 1500, 3, 90, 0};
        for (int value : table)
            save.writeInt(value);
        save.save();
        TextDialog scores = openFromMenu(2);
        String[] lines = (String[]) field(scores, "lines");
        assertEquals("  4200   07", lines[2]);
        assertEquals("  1500   03", lines[3]);
        assertEquals("    90   00", lines[4]);
        press(SOFT_LEFT);
        mainMenu();
    }

    @Test
    public void f_tagsPadCentreAndCutTheSourceLines()
    {
        mainMenu();
        // Each '\r'-ended value fills the next tag of dialog 27 in order: 1234567 is cut to 6
        // characters, 5 becomes 05, and the empty value leaves 6 spaces.
        TextDialog.configure(0, 0, 96, 65, "7\r12\r1234567\r5\r\r3\r", true, null, null);
        String[] lines = (String[]) field(new TextDialog(TextDialog.encodeId(27)), "lines");
        assertArrayEquals(new String[] {"HIGH SCORES", " Total   Gems", "     7   12", "123456   05",
                "         03"}, lines);
        TextDialog.configure(0, 0, 96, 65, "ValroLor\rGet the full game\r", true, null, null);
        lines = (String[]) field(new TextDialog(TextDialog.encodeId(2)), "lines");
        // Dialog 2 lines are 16 characters. "ValroLor" centres with 4 spaces on each side, and the
        // 17-character "Get the full game" loses its last letter.
        assertEquals("    ValroLor    ", lines[0]);
        assertEquals("Get the full gam", lines[5]);
        TextDialog.configure(0, 0, 96, 65, "ValroLor\rGet full game", true, null, null);
        lines = (String[]) field(new TextDialog(TextDialog.encodeId(2)), "lines");
        // 13 characters leave 3 spare: 1 goes left and 2 right.
        assertEquals(" Get full game  ", lines[5]);
    }

    @Test
    public void g_commandsThatKeepTheScreenLetItRun()
    {
        ListMenuScreen menu = mainMenu();
        for (int command : new int[] {2, 6})
        {
            // Commands 2 and 6 on the menu, and 3 on an open dialog, must finish loading with the
            // same screen still current.
            GameTopLevel.sendCommand(command);
            waitFor("the menu to run after command " + command, () -> !BaseCanvas.loading);
            assertSame(menu, screen());
        }
        TextDialog help = openFromMenu(1);
        GameTopLevel.sendCommand(3);
        waitFor("the open dialog to run", () -> !BaseCanvas.loading);
        assertSame(help, screen());
        press(SOFT_RIGHT);
        mainMenu();
    }

    @Test
    public void z_exitEndsTheMIDlet()
    {
        mainMenu();
        // Exit is the fourth item, three steps down.
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // The key's release is not sent: the MIDlet may already be gone by then.
        keyDown(SOFT_LEFT);
        // The context is gone once the MIDlet has ended.
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
