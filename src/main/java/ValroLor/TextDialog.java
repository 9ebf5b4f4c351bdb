/*
 * Shows a framed, scrollable text box whose lines are built from a pack entry, with two soft-key
 * commands that report a choice back through the game's screen switch. configure must run first:
 * it stores box geometry, colours, labels and the source lines in statics that the constructor and
 * paint read, and release clears them again. The entry's text can carry tags that take the next
 * source line and pad or align it to a width; the expanded text is then split on carriage returns,
 * and paint centers each line in the box. Up and down scroll the text.
 */
package ValroLor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class TextDialog extends BaseCanvas implements CommandListener {
	private String[] lines;
	/**
	 * -1 until a command is chosen; 1 for the left command, 2 for the right.
	 */
	private int result;

	private int lastAction;
	private int scrollTop;
	private int lastVisible;
	private int visibleLines;
	/**
	 * Position in source of the next line that writeLine will consume.
	 */
	private int readOffset;

	private String source;
	/**
	 * Expanded text, alive only while load runs.
	 */
	private byte[] buffer;
	private boolean nativeCommands;
	/**
	 * Counts paints so the scroll arrow can blink.
	 */
	private int frame;

	private final static int anchor = Graphics.TOP | Graphics.LEFT;

	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static boolean hasCommands;
	private static String sourceLines;
	private static Command leftCommand;
	private static Command rightCommand;
	private static int backColor;
	private static int borderColor;
	private static int textColor;


	private byte[] extractLine(byte[] array, int offset) {
		// Copies bytes from offset up to but not including the first '\r', or to the end of the
		// array if none follows.
		int read = array.length - offset;
		int length = 0;
		for (int i = 0; i < read; i++) {
			if (array[offset + i] == '\r')
				break;
			length++;
		}

		byte[] a = new byte[length];

		for (int i = 0; i < length; i++) {
			a[i] = array[offset + i];
		}
		return a;
	}

	/**
	 * Pads the next source line to length with the filler byte. Alignment 'C' centers, 'L' pads
	 * only on the right, anything else pads on the left, and filler '0' forces left padding.
	 * Longer text is cut to length. With length 10, "abc" and 'C', the output is 3
	 * fillers, abc, then 4 fillers, and it returns 10.
	 */
	private int writeLine(byte filler, int length, int alignment, int currLine,
			int offsetInBuffer) {
		String tmpStr = new String(extractLine(source.getBytes(), readOffset));
		int realStrLen = tmpStr.length();

		// Moves past the line and its one terminator byte.
		readOffset += realStrLen + 1;

		byte[] tmp = tmpStr.getBytes();

		int totalLength = length;
		int spaceLft = length - realStrLen;


		// An exact fit or alignment 'l' returns the text length rather than the padded width.
		if (length == realStrLen || alignment == 'l') {
			alignment = 'L';
			if (realStrLen <= length) {
				totalLength = realStrLen;
			}
		}

		// Longer text is clipped: only length characters are written, with no padding.
		if (spaceLft < 0) {
			spaceLft = 0;
			realStrLen = length;
		}

		// 'R' matches no case below, so padding goes on the left: length 5 and "42" give 00042.
		if (filler == '0') {
			alignment = 'R';
		}

		switch (alignment) {
			case 'C':
				spaceLft = spaceLft / 2;
				break;
			case 'L':
				spaceLft = 0;
				break;
			default:
				break;
		}

		int i = 0;
		for (i = 0; i < spaceLft; i++) {
			buffer[i + offsetInBuffer] = filler;
		}

		for (i = 0; i < realStrLen; i++) {
			buffer[i + spaceLft + offsetInBuffer] = tmp[i];
		}

		int off = i + spaceLft;

		for (i = off; i < length; i++) {
			buffer[i + offsetInBuffer] = filler;
		}

		return totalLength;
	}

	private void load(int textID, String source) {
		int sourceLine = 0, offset = 0;

		readOffset = 0;
		this.source = source;

		int lines, length, textSize;

		{
			PackReader dis = PackReader.open(textID);

			// Entry header: a 4-byte size that counts itself, a line count, a 2-byte big-endian
			// buffer length and one skipped byte, followed by textSize bytes of text and tags.
			textSize = dis.readInt() - 4;
			lines = dis.readByte() & 0xFF;

			length = ((dis.readByte() & 0xFF) << 8)
					| (dis.readByte() & 0xFF);
			dis.readByte();

			buffer = new byte[length];

			offset = 0;

			for (int i = 0; i < textSize; i++) {

				byte b = dis.readByte();

				if (b == (byte) 0xFF) {
					// 0xFF starts a tag: 'I' carries four skipped bytes, any other tag inserts a formatted line
					b = dis.readByte();
					if (b == 'I') {
						dis.readByte();
						dis.readByte();
						dis.readByte();
						dis.readByte();
						// With the loop's own step this covers all six bytes: marker, 'I' and four
						// data bytes.
						i += 5;
					} else {
						int lineWidth = (dis.readByte() & 0xFF);
						int alignment = (dis.readByte() & 0xFF);

						// The tag byte is the filler, so the tag FF, ' ', 10, 'C' centers the next
						// source line in ten spaces.
						offset += writeLine(b, lineWidth, alignment, sourceLine,
								offset);

						// Accounts for the tag byte, width and alignment on top of the marker.
						i += 3;
						sourceLine++;
					}
				} else {
					// buffer must hold the whole expanded text; its size comes only from the
					// header.
					buffer[offset] = b;
					offset++;
				}

			}
		}
		{
			int offsetInBuffer = 0;

			this.lines = new String[lines];

			// The header's line count, not the buffer, decides how many lines are split out.
			for (int i = 0; i < lines; i++) {
				this.lines[i] = new String(extractLine(buffer, offsetInBuffer));
				offsetInBuffer += this.lines[i].length() + 1;
			}
			this.source = null;
			buffer = null;
		}
	}



	public TextDialog(int id) {
		setStage(id);
		load(getStage(), sourceLines);
		result = -1;
		lastAction = 0;
		scrollTop = 0;
		lastVisible = 0;
		visibleLines = 0;

		if (getClass().toString().equals("javax.microedition.lcdui.Canvas")) {
			this.addCommand(leftCommand);
			this.addCommand(rightCommand);
			this.setCommandListener(this);
			nativeCommands = true;
		}
	}

	public void commandAction(Command command, Displayable s) {
		if (command == leftCommand) {
			result = 1;
		} else if (command == rightCommand) {
			result = 2;
		} else {
			result = -1;
		}
		// Every command resends code 3, which makes setScreen read result; -1 leaves the dialog on
		// screen.
		GameTopLevel.sendCommand(3);
	}

	protected void paint(Graphics g) {
		if (loading) {
			super.paint(g);
			return;
		}

		GfxUtil.fillWhiteRect(g, 0, 0, getWidth(), getHeight());
		// Computed on first paint: boxHeight 43 with font height 8 gives (43 - 3) / 9 = 4.
		if (visibleLines == 0)
			visibleLines = (boxHeight - 3) / (GameTopLevel.getFontHeight() + 1);
		// lastVisible is inclusive, so up to visibleLines + 1 lines are drawn, capped at the last
		// one.
		lastVisible = (scrollTop + visibleLines);
		if (lastVisible >= lines.length)
			lastVisible = lines.length - 1;

		g.setColor(backColor);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(borderColor);
		g.drawRect(boxX, boxY, (boxWidth - 1), (boxHeight - 1));
		for (int i = scrollTop; i <= lastVisible; i++) {
			// Centers each line in the inner width: boxWidth 62 and 5 characters give boxX + 1 +
			// (60 - 30) / 2 = boxX + 16.
			int dx = (1 + boxX)
					+ ((boxWidth - 2)
					- (GameTopLevel.getFontWidth() * lines[i].length()) >> 1);
			int dy = (boxY + 3) + ((i - scrollTop) * GameTopLevel.getFontHeight());
			GfxUtil.drawText(g, lines[i], dx, dy, anchor, null);
		}

		frame++;
		// The dialog draws its own soft-key bar as a 10-pixel strip at the bottom, which is why
		// configure shrinks the box by 10.
		if (!nativeCommands && hasCommands) {
			int y = getHeight() - 10;
			int x = 0;

			g.setColor(borderColor);
			g.fillRect(x, y, getWidth(), getHeight());

			GfxUtil.drawText(g, leftCommand.getLabel(), (x + 1), (y + 1), anchor, null);
			GfxUtil.drawText(g, rightCommand.getLabel(), (getWidth()
						- (GameTopLevel.getFontWidth() * rightCommand.getLabel().length())),
					(y + 1), anchor, null);

			// The down-arrow glyph blinks on even frames while lines remain below.
			if ((lastVisible != (lines.length - 1)) && ((frame & 1) == 0)) {
				GfxUtil.drawText(g, "\u00F3", (getWidth() - GameTopLevel.getFontWidth()) >> 1, y, anchor, null);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		if (!nativeCommands) {
			// Key code -6 selects the left command and -5 or -7 the right.
			if (keyCode == -6) {
				commandAction(leftCommand, this);
				return;
			}
			if (keyCode == -5 || keyCode == -7) {
				commandAction(rightCommand, this);
				return;
			}
		}
		lastAction = super.getGameAction(keyCode);
		switch (lastAction) {
			case UP:
				if (scrollTop > 0)
					scrollTop--;
				break;
			case DOWN:
				if (((scrollTop + visibleLines) + 1) < lines.length) {
					scrollTop++;
				}
				break;
			case LEFT:
			case RIGHT:
			default:
				break;
		}
	}

	protected void keyReleased(int keyCode) {
		lastAction = 0;
	}

	public void update() {
	}

	public int getResult() {
		return result;
	}

	public void release() {
		// Static settings are cleared as well, so configure must run again before the next dialog.
		boxX = 0;
		boxY = 0;
		boxWidth = 0;
		boxHeight = 0;
		backColor = 0;
		borderColor = 0;
		textColor = 0;
		hasCommands = false;
		sourceLines = null;
		releaseAll(lines);
		lines = null;
		leftCommand = null;
		rightCommand = null;
	}

	public static void configure(int boxX, int boxY, int boxWidth, int boxHeight,
			String sourceLines, boolean hasCommands, String[] labels, int[] colors) {

		TextDialog.boxX = boxX;
		TextDialog.boxY = boxY;
		TextDialog.boxWidth = boxWidth;
		TextDialog.boxHeight = boxHeight;
		TextDialog.hasCommands = hasCommands;


		// The font is rebuilt in black, and rebuilt in textColor only when exactly three colours
		// are given.
		GameTopLevel.getFont().setColor(1, 0, 0, 0);
		GameTopLevel.getFont().buildImage();

		if (TextDialog.hasCommands) {
			TextDialog.boxHeight -= 10;
		}

		TextDialog.sourceLines = sourceLines;

		if (TextDialog.hasCommands) {
			// Labels are used only when exactly two are given; otherwise both commands get empty
			// labels.
			if (labels != null && labels.length == 2) {
				rightCommand = new Command(labels[1], Command.BACK, 1);
				leftCommand = new Command(labels[0], Command.OK, 1);
			} else {
				rightCommand = new Command("", Command.BACK, 1);
				leftCommand = new Command("", Command.OK, 1);
			}
		} else {
			rightCommand = new Command("", Command.BACK, 1);
			leftCommand = new Command("", Command.OK, 1);
		}

		backColor = 0xFFFFFF;
		borderColor = 0;
		textColor = 0;
		if (colors != null && colors.length == 3) {
			// Each colour is masked to 24 bits.
			backColor = colors[0] & 0xFFFFFF;
			borderColor = colors[1] & 0xFFFFFF;
			textColor = colors[2] & 0xFFFFFF;

			GameTopLevel.getFont().setColor(1, (textColor >> 16) & 0xFF,
					(textColor >> 8) & 0xFF, textColor & 0xFF);
			GameTopLevel.getFont().buildImage();
		}
	}

	public static int encodeId(int id) {
		// Places id in the high 16 bits and screen code 3 in the low ones: id 5 gives 0x00050003.
		return ((id << 16) & 0xFFFF0000) | 3;
	}
}
