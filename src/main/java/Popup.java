import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: kind 0 help and 2 about scroll with UP/DOWN in update; kind 1 is the in-game
 * dialog, whose text appears charsPerTick characters a tick (0: at once) as isDone is called.
 */
public final class Popup {
	public int fontSize = 8;
	public int anchor = 20;
	public int borderColor;
	public int highlightColor;
	public int width;
	public int height;

	private final int kind;
	private final int textColor;
	private final int shadowColor;
	private final int backColor;
	private final int charsPerTick;
	private String[] lines = new String[0];
	private int length;
	private int shown;
	private int scroll;

	public Popup(int kind, int width, int height, int textColor, int shadowColor, int backColor, int charsPerTick) {
		this.kind = kind;
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		this.shadowColor = shadowColor;
		this.backColor = backColor;
		this.charsPerTick = charsPerTick;
	}

	private Font font() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
	}

	/** Breaks the text into lines that fit the width, at newlines and spaces. */
	public void setText(String text) {
		Font f = font();
		Vector out = new Vector();
		String[] paragraphs = Resources.split(text, '\n');
		for (int p = 0; p < paragraphs.length; p++) {
			String rest = paragraphs[p];
			while (f.stringWidth(rest) > width - 8) {
				int cut = rest.length() - 1;
				while (cut > 1 && f.stringWidth(rest.substring(0, cut)) > width - 8) {
					cut--;
				}
				int space = rest.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				out.addElement(rest.substring(0, cut));
				rest = rest.substring(cut).trim();
			}
			out.addElement(rest);
		}
		lines = new String[out.size()];
		out.copyInto(lines);
		length = text.length();
		shown = charsPerTick == 0 ? length : 0;
		scroll = 0;
	}

	/** Help and about: UP and DOWN scroll a line, as far as the last line. */
	public void update() {
		int lineHeight = font().getHeight();
		int maxScroll = Math.max(0, lines.length * lineHeight - height + 8);
		if (Input.isHeldKey(4100)) {
			scroll = Math.max(0, scroll - 4);
		} else if (Input.isHeldKey(8448)) {
			scroll = Math.min(maxScroll, scroll + 4);
		}
	}

	/**
	 * Shows more of the text each call; true once it is all shown and the player presses on
	 * (Enter, 5, RIGHT or 6). A press before then shows the rest at once.
	 */
	public boolean isDone() {
		boolean press = Input.isPressed(295008);
		if (shown < length) {
			shown = press ? length : shown + charsPerTick;
			return false;
		}
		return press;
	}

	public void paint(Graphics g, int x, int y) {
		if (borderColor != 0) {
			Resources.fillRect(g, x, y, width, height, borderColor);
			Resources.fillRect(g, x + 1, y + 1, width - 2, height - 2, backColor);
		}
		Font f = font();
		Resources.setFontSize(fontSize);
		int lineHeight = f.getHeight();
		int top = y + 4 - scroll;
		if ((anchor & Graphics.VCENTER) != 0) {
			top = Resources.alignY(y, height, lines.length * lineHeight, anchor);
		}
		g.setClip(x, y, width, height);
		int left = shown;
		for (int i = 0; i < lines.length && left > 0; i++) {
			String line = lines[i].length() > left ? lines[i].substring(0, left) : lines[i];
			left -= lines[i].length() + 1;
			int lx = Resources.alignX(x + 4, width - 8, f.stringWidth(lines[i]), anchor);
			if ((shadowColor & 0xFF000000) != 0) {
				Resources.drawText(g, line, shadowColor, 0, lx + 1, top + 1, 0, 0, 0, 20);
			}
			Resources.drawText(g, line, textColor, 0, lx, top, 0, 0, 0, 20);
			top += lineHeight;
		}
		if (kind == 0 && lines.length * lineHeight > height - 8) {
			int bar = height * height / (lines.length * lineHeight + 8);
			Resources.fillRect(g, x + width - 3, y + scroll * height / (lines.length * lineHeight + 8), 2, bar,
					highlightColor);
		}
		g.setClip(0, 0, 4096, 4096);
	}
}
