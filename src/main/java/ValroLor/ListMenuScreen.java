/*
 * Pop-up list menu drawn over the intro screen. setup fills the static panel settings, items and
 * commands and must run before the constructor, which centres the panel from them. A BACK command
 * toggles the list, paint draws it under a banner with a cursor box, and UP/DOWN scroll it.
 * Selecting stores the item's id for takeResult and signals the top level with sendCommand(2).
 * When the system command path is not taken, the screen draws its own command bar and routes keys
 * -6, -5 and -7 to its commands.
 */
package ValroLor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenuScreen extends BaseCanvas implements CommandListener
{
    //item text
    private static String[] items;
    /**
     * Result ids, parallel to items by index; the selected one becomes pendingResult.
     */
    private static int[] itemIds;
    //icon
    private static Image bannerImage;
    //command text
    private static Command openCommand;
    /**
     * Shown while the list is open: selectCommand (OK) picks the cursor item and backCommand
     * (BACK) closes the list.
     */
    private static Command selectCommand;
    private static Command backCommand;
    //commands
    private Command leftCommand;
    /**
     * Commands whose labels the self-drawn bar shows at left and right, and which keyPressed runs
     * for keys -6 and -5/-7; not used on the system command path.
     */
    private Command rightCommand;
    //states
    private boolean listOpen;
    private boolean infoOpen;
    //last key action
    private int lastAction;
    //position in screen
    private int panelX;
    private int panelY;
    //panel size
    private static int panelWidth;
    private static int panelHeight;
    //panel back color
    private static int backColor;
    //panel border
    private static int borderColor;
    //text color
    private static int fontColor;
    //view start line
    private int scrollTop;
    //view last line
    private int lastVisible;
    //displayed line count
    private int visibleRows;
    //cursor
    private int selectedIndex;
    private Command blankCommand;
    private boolean isFullCanvas;
    /**
     * Set on every paint from GameScreen.runIntro; while false, keyPressed ignores all keys.
     */
    private boolean commandBarShown;

    /**
     * -1 means no pending choice; otherwise it holds the id of the last selected item.
     */
    private static int pendingResult;

    public ListMenuScreen(int transition)
    {
        BaseCanvas.setStage(transition);
        panelX = (getWidth() - panelWidth) >> 1;
        // Centres a block 10 + panelHeight - bannerHeight tall, so bannerImage and panelWidth from
        // setup must already be set.
        panelY = (getHeight() - (10 + panelHeight - bannerImage.getHeight())) >> 1;
        lastAction = 0;
        scrollTop = 0;
        lastVisible = 0;
        visibleRows = 0;
        infoOpen = false;
        listOpen = false;

        blankCommand = new Command(" ", Command.OK, 1);
        // When this class-name check matches, the commands are registered with the system and this
        // listener. Otherwise leftCommand and rightCommand stand in for them and paint draws their
        // labels.
        if (getClass().toString().equals("javax.microedition.lcdui.Canvas"))
        {
            addCommand(openCommand);
            addCommand(blankCommand);
            setCommandListener(this);
            isFullCanvas = true;
        }
        else
        {
            leftCommand = openCommand;
            rightCommand = blankCommand;
            isFullCanvas = false;
        }
        commandBarShown = false;
        // Any choice left over from an earlier menu is discarded.
        pendingResult = -1;
    }

    public void update()
    {
    }

    private void drawSelectionBox(Graphics g)
    {
        // Cursor row on screen. The box is centred on the item's text, is the text width plus 5
        // wide, and starts one pixel above the text row.
        int cursorIndex = selectedIndex - scrollTop;
        int cursorX = panelX + ((panelWidth - 2 -
                (GameTopLevel.getFontWidth() * items[selectedIndex].length() + 5)) >> 1);
        int cursorY = panelY + 4 - 1 + cursorIndex * (GameTopLevel.getFontHeight() + 1);
        g.setColor(borderColor);
        g.drawRect(cursorX, cursorY, GameTopLevel.getFontWidth() *
                items[selectedIndex].length() + 5, GameTopLevel.getFontHeight() + 1);
    }

    protected void paint(Graphics g)
    {
        if (!loading)
        {
            if (visibleRows == 0)
            {
                // Computed on the first paint after construction because it needs the font and
                // banner sizes; the cursor also starts on item 0 here.
                visibleRows = ((panelHeight - (bannerImage.getHeight() >> 1)) / (GameTopLevel.getFontHeight() + 1));
                selectedIndex = 0;
            }
            commandBarShown = GameScreen.runIntro(g, listOpen | infoOpen);
            if (listOpen)
            {
                g.drawImage(bannerImage, (getWidth() - bannerImage.getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);
                // Rows scrollTop..lastVisible are drawn inclusive, so up to visibleRows + 1 rows,
                // clamped to the last item.
                lastVisible = (scrollTop + visibleRows);
                if (lastVisible >= items.length) lastVisible = items.length - 1;
                g.setColor(backColor);
                g.fillRect(panelX, panelY, panelWidth, panelHeight);
                g.setColor(borderColor);
                g.drawRect(panelX, panelY, panelWidth - 1, panelHeight);
                drawSelectionBox(g);
                for (int i = scrollTop; i <= lastVisible; i++)
                {
                    int txtX = panelX + 1 +
                            ((panelWidth - 2 - (GameTopLevel.getFontWidth() * items[i].length())) >> 1);
                    // Each row is fontHeight + 1 tall, starting 4 pixels below the panel top;
                    // drawSelectionBox uses the same spacing.
                    int txtY = panelY + 4 + (i - scrollTop) * (GameTopLevel.getFontHeight() + 1);
                    GfxUtil.drawText(g, items[i], txtX, txtY, Graphics.TOP | Graphics.LEFT, null);
                }
            }
            if (infoOpen)
            {
                g.setColor(backColor);
                g.fillRect(panelX, 0, panelWidth, GameTopLevel.ScreenHeight);
                g.setColor(borderColor);
                g.drawRect(panelX, 0, panelWidth - 1, GameTopLevel.ScreenHeight - 1);

                String lineText = GameTopLevel.getMIDlet().Version;
                GfxUtil.drawText(g, lineText, panelX + ((panelWidth - 1 -
                        (GameTopLevel.getFontWidth() * lineText.length())) >> 1),
                        3 + 0 * (GameTopLevel.getFontHeight() + 1), Graphics.TOP | Graphics.LEFT, null);
                    
                lineText = GameTopLevel.getMIDlet().Operator;
                GfxUtil.drawText(g, lineText, panelX + ((panelWidth - 1 -
                        (GameTopLevel.getFontWidth() * lineText.length())) >> 1),
                        3 + 1 * (GameTopLevel.getFontHeight() + 1), Graphics.TOP | Graphics.LEFT, null);
                    
                lineText = GameTopLevel.getMIDlet().Language;
                GfxUtil.drawText(g, lineText, panelX + ((panelWidth - 1 -
                        (GameTopLevel.getFontWidth() * lineText.length())) >> 1),
                        3 + 2 * (GameTopLevel.getFontHeight() + 1), Graphics.TOP | Graphics.LEFT, null);
            }
            if (!isFullCanvas)
            {
                if (commandBarShown)
                {
                    int serviceX = 0;
                    // The bar fills the bottom 10 pixels, which setup leaves free when the menu is
                    // full screen height.
                    int serviceY = (getHeight() - 10);
                    g.setColor(borderColor);
                    g.fillRect(serviceX, serviceY, getWidth(), getHeight());
                    GfxUtil.drawText(g, leftCommand.getLabel(), serviceX + 1, serviceY + 1, Graphics.TOP | Graphics.LEFT, null);
                    GfxUtil.drawText(g, rightCommand.getLabel(), getWidth() - GameTopLevel.getFontWidth() *
                            rightCommand.getLabel().length(), serviceY + 1, Graphics.TOP | Graphics.LEFT, null);
                }
            }
        }
        else super.paint(g);
    }

    public void commandAction(Command command, Displayable addDisp)
    {
        // Dispatch goes by command type, not label. openCommand and backCommand are BACK and
        // toggle the list; selectCommand and blankCommand are OK.
        if (command.getCommandType() == Command.BACK)
        {
            // A BACK command flips the list. Opening also hides the info panel and swaps in
            // backCommand and selectCommand; closing restores openCommand and the blank command.
            listOpen = !listOpen;
            if (listOpen)
            {
                infoOpen = false;
                if (isFullCanvas)
                {
                    removeCommand(openCommand);
                    removeCommand(blankCommand);
                    addCommand(backCommand);
                    addCommand(selectCommand);
                }
                else
                {
                    leftCommand = selectCommand;
                    rightCommand = backCommand;
                }
            }
            else
            {
                if (isFullCanvas)
                {
                    removeCommand(backCommand);
                    removeCommand(selectCommand);
                    addCommand(openCommand);
                    addCommand(blankCommand);
                }
                else
                {
                    leftCommand = openCommand;
                    rightCommand = blankCommand;
                }
            }
        }
        else
        {
            // An OK command selects the cursor item while the list is open. Otherwise it toggles
            // the info panel, so the blank command opens and closes info.
            if (listOpen)
            {
                if (isFullCanvas)
                {
                    removeCommand(backCommand);
                    removeCommand(selectCommand);
                }
                // The choice is kept for takeResult and the top level is told with command 2;
                // listOpen stays true.
                pendingResult = itemIds[selectedIndex];
                GameTopLevel.sendCommand(2);
            }
            else infoOpen = !infoOpen;
        }
    }

    protected void keyPressed(int keyCode)
    {
        if (!commandBarShown) return;

        if (!isFullCanvas)
        {
            // On the self-drawn path these keys run the bar's commands and return before any list
            // scrolling.
            if (keyCode == -6)
            {
                commandAction(leftCommand, this);
                return;
            }
            else if (keyCode == -5 || keyCode == -7)
            {
                commandAction(rightCommand, this);
                return;
            }
        }

        if (listOpen)
        {
            // super.getGameAction maps both arrow codes and keypad 2/8 to UP and DOWN.
            lastAction = super.getGameAction(keyCode);
            switch (lastAction)
            {
                case UP:
                    if (scrollTop > 0) scrollTop--;
                    if (selectedIndex > 0) selectedIndex--;
                    break;

                case DOWN:
                    // The top row and the cursor move together, and the top row stops once the
                    // last item is on screen. With 10 items and visibleRows 4, scrollTop stops at
                    // 5 (5 + 5 is not below 10) while the cursor goes on to 9, screen row 4.
                    if (scrollTop + visibleRows + 1 < items.length) scrollTop++;
                    if (selectedIndex + 1 < items.length) selectedIndex++;
                    break;
            }
        }
    }

    protected void keyReleased(int keyCode)
    {
        if (listOpen) lastAction = 0;
    }

    public void release()
    {
        GameScreen.releaseTitleImage();
        // The item strings are not canvases, so releaseAll only nulls the slots of the shared
        // array before the fields are cleared.
        releaseAll(items);
        items = null;
        itemIds = null;
        panelWidth = 0;
        panelHeight = 0;
        backColor = 0;
        borderColor = 0;
        fontColor = 0;
    }

    public static int takeResult()
    {
        // Reads and clears the choice, so each selection is returned once; peekResult reads
        // without clearing.
        int result = pendingResult;
        pendingResult = -1;
        return (result);
    }

    public static int peekResult()
    {
        return (pendingResult);
    }

    public static void setup(String openCmd, String selectCmd, String backCmd,
            String[] list, int[] ids, int width, int height, int[] colors, Image banner)
    {
        // Font palette entry 1 is reset to black before any custom color is applied.
        GameTopLevel.getFont().setColor(1, 0, 0, 0);     //mutable font
        GameTopLevel.getFont().buildImage();
        panelWidth = width;
        // The banner's height comes off the panel, plus 10 more when the menu is full screen,
        // leaving room for the command bar.
        panelHeight = height - banner.getHeight();

        if (height >= GameTopLevel.ScreenHeight)
            panelHeight -= 10;
        itemIds = ids;
        items = list;
        bannerImage = banner;
        backColor = 0x00ffffff;
        borderColor = 0x00000000;
        fontColor = 0x00000000;
        // Colors apply only when exactly three are given, as back, border and font RGB; otherwise
        // the panel is white with black border and text.
        if (colors != null)
        {
            if (colors.length == 3)
            {
                backColor = colors[0] & 0x00ffffff;
                borderColor = colors[1] & 0x00ffffff;
                fontColor = colors[2] & 0x00ffffff;
                GameTopLevel.getFont().setColor(1, (fontColor >> 16) & 0xFF,
                        (fontColor >> 8) & 0xFF, fontColor & 0xFF);     //mutable font
                GameTopLevel.getFont().buildImage();
            }
        }

        // openCommand and backCommand are both BACK, so commandAction treats them alike.
        openCommand = new Command(openCmd, Command.BACK, 1);
        selectCommand = new Command(selectCmd, Command.OK, 1);
        backCommand = new Command(backCmd, Command.BACK, 1);
    }
}
