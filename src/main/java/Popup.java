/*
 * Lays out and draws wrapped text in a box, and tracks how much of it is shown and how far it is
 * scrolled. setText splits the text into lines and resets shown and scroll. The owning screen then
 * calls update (scrolling) or isDone (typing) once a tick, and paint draws the visible part
 * clipped to the box. Line layout uses Resources' shared font, set here to fontSize before every
 * measurement or draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: help and about (kinds 0 and 2) scroll with UP/DOWN in update; the in-game dialog
 * (kind 1) shows its text charsPerTick characters a tick (0: at once) as isDone is called.
 */
public final class Popup {
	/**
	 * fontSize is a MIDP font size (8 is small); anchor 20 is TOP | LEFT.
	 */
	public int fontSize = 8;
	public int anchor = 20;
	/**
	 * A borderColor of 0 draws neither the border nor the background.
	 */
	public int borderColor;
	public int highlightColor;
	public int width;
	public int height;

	private final int textColor;
	private final int shadowColor;
	private final int backColor;
	private final int charsPerTick;
	private String[] lines = new String[0];
	/**
	 * Counts only the characters kept in the lines, since the spaces dropped at breaks are left
	 * out, so it matches what paint counts down.
	 */
	private int length;
	private int shown;
	private int scroll;

	public Popup(int kind, int width, int height, int textColor, int shadowColor, int backColor, int charsPerTick) {
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		this.shadowColor = shadowColor;
		this.backColor = backColor;
		this.charsPerTick = charsPerTick;
	}

	/** Breaks the text into lines that fit the width, at newlines and spaces. */
	public void setText(String text) {
		Font f = Resources.setFontSize(this.fontSize);
		Vector out = new Vector();
		String[] paragraphs = Resources.split(text, '\n');
		this.length = 0;
		for (int p = 0; p < paragraphs.length; p++) {
			String rest = paragraphs[p];
			// The width minus 8 leaves the 4 px margin on each side that paint uses.
			while (f.stringWidth(rest) > this.width - 8) {
				int cut = rest.length() - 1;
				// Shortens the cut until the prefix fits, but never below 1 character.
				while (cut > 1 && f.stringWidth(rest.substring(0, cut)) > this.width - 8) {
					cut--;
				}
				// Example: for "hello world" where "hello wor" fits, cut is 9 and the space at 5
				// gives the line "hello" and the rest "world". A space at index 0 is never used.
				int space = rest.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				out.addElement(rest.substring(0, cut));
				this.length += cut;
				rest = rest.substring(cut).trim();
			}
			out.addElement(rest);
			this.length += rest.length();
		}
		this.lines = new String[out.size()];
		out.copyInto(this.lines);
		// A charsPerTick of 0 shows the whole text at once.
		this.shown = this.charsPerTick == 0 ? this.length : 0;
		this.scroll = 0;
	}

	/** Help and about: UP and DOWN scroll a line, as far as the last line. */
	public void update() {
		int lineHeight = Resources.setFontSize(this.fontSize).getHeight();
		// The text height minus the box height, plus the 8 px of margins. Example: 10 lines of 12
		// px in a 100 px box gives 120 - 100 + 8 = 28.
		int maxScroll = Math.max(0, this.lines.length * lineHeight - this.height + 8);
		// 4100 is '2' or UP and 8448 is '8' or DOWN, moving 4 px a tick while held; UP wins when
		// both are held.
		if (Input.isHeldKey(4100)) {
			this.scroll = Math.max(0, this.scroll - 4);
		} else if (Input.isHeldKey(8448)) {
			this.scroll = Math.min(maxScroll, this.scroll + 4);
		}
	}

	/**
	 * Shows more of the text each call; true once it is all shown and the player presses on
	 * (Enter, 5, RIGHT or 6). A press before then shows the rest at once.
	 */
	public boolean isDone() {
		// 295008 covers '5', '6', RIGHT and fire.
		boolean press = Input.isPressed(295008);
		if (this.shown < this.length) {
			// The press that completes the text returns false, so it does not also close the box.
			// shown may pass length by up to charsPerTick - 1.
			this.shown = press ? this.length : this.shown + this.charsPerTick;
			return false;
		}
		return press;
	}

	public void paint(Graphics g, int x, int y) {
		if (this.borderColor != 0) {
			Resources.fillRect(g, x, y, this.width, this.height, this.borderColor);
			Resources.fillRect(g, x + 1, y + 1, this.width - 2, this.height - 2, this.backColor);
		}
		Font f = Resources.setFontSize(this.fontSize);
		int lineHeight = f.getHeight();
		int top = y + 4 - this.scroll;
		// Vertical centring takes the place of scrolling.
		if ((this.anchor & Graphics.VCENTER) != 0) {
			top = Resources.alignY(y, this.height, this.lines.length * lineHeight, this.anchor);
		}
		g.setClip(x, y, this.width, this.height);
		int left = this.shown;
		// left counts down the characters still to show, so the line being typed is cut off
		// partway and any later lines are skipped.
		for (int i = 0; i < this.lines.length && left > 0; i++) {
			String line = this.lines[i].length() > left ? this.lines[i].substring(0, left) : this.lines[i];
			left -= this.lines[i].length();
			// Alignment uses the whole line's width, so a centred line does not shift while it is
			// being typed.
			int lx = Resources.alignX(x + 4, this.width - 8, f.stringWidth(this.lines[i]), this.anchor);
			// The shadow is drawn one pixel down and right, and only when its alpha byte is
			// nonzero.
			if ((this.shadowColor & 0xFF000000) != 0) {
				Resources.drawText(g, line, this.shadowColor, 0, lx + 1, top + 1, 0, 0, 0, 20);
			}
			Resources.drawText(g, line, this.textColor, 0, lx, top, 0, 0, 0, 20);
			top += lineHeight;
		}
		Input.resetClip(g);
	}
}
