/*
 * Wraps and draws multi-line text on a Canvas. Lines break by pixel width at word boundaries and
 * at newlines, and each line is placed by vertical and horizontal alignment. measureText and
 * drawText both pass lines through breakText with one BreakIterator. Each of them rewinds the
 * iterator with first(), and breakText advances it, so the iterator must hold the same text that
 * is drawn. getTextBackgroundRect turns the measured block size into a backdrop rectangle.
 */
package tv.dratenix.rendering.layers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.text.BreakIterator;

public class TextRenderer {
	public static final float PADDING = 20.0F;

	/**
	 * Scales both sides by one factor so the shorter side becomes 360; for example, 1920 by 1080
	 * gives a scale of 1/3 and a size of 640 by 360.
	 */
	public static PointF getCanvasSize(float width, float height) {
		float scale = 360.0F / Math.min(width, height);
		return new PointF(width * scale, height * scale);
	}

	public static PointF getCanvasSize(PointF contentSize) {
		return getCanvasSize(contentSize.x, contentSize.y);
	}

	/**
	 * Returns how many chars from start make up the next line. Math.max forces at least one code
	 * point, so a box narrower than a glyph still advances. If the iterator's current boundary
	 * lies before the width cut, the loop walks to the last boundary not past end and cuts there.
	 * When that boundary is start itself, the word is wider than the box and is split at the width
	 * cut. The iterator stays on the first boundary past end, which the next call reads with
	 * current().
	 */
	private static int breakText(Paint paint, String text, BreakIterator words, int start, float boxWidth) {
		int end = start + Math.max(Character.charCount(text.codePointAt(start)), paint.breakText(text, start, text.length(), true, boxWidth, null));
		int nextStart = words.current();

		if (nextStart != BreakIterator.DONE && nextStart < end) {
			int lastBoundary = nextStart;
			do {
				lastBoundary = nextStart;
				nextStart = words.next();
			} while (nextStart != BreakIterator.DONE && nextStart <= end);

			if (start != lastBoundary) {
				end = Math.min(end, lastBoundary);
			}
		}

		int length = end - start;
		// A newline inside the range ends the line early, and it is counted in the length so the
		// next line starts after it.
		int index = text.substring(start, end).indexOf('\n');

		return index >= 0 ? Math.min(index + 1, length) : length;
	}

	private static int measureText(Paint paint, String text, BreakIterator words, float boxWidth, PointF out) {
		words.first();
		int numLines = 0;
		float fontSpacing = paint.getFontSpacing();
		float maxLineWidth = 0.0F;
		int length = text.length();

		int start;
		// Each pass takes one line, so empty text gives zero lines and a 0 by 0 size.
		for (start = 0; start < length; ++numLines) {
			int countWithLineBreak = breakText(paint, text, words, start, boxWidth);
			int nextStart = start + countWithLineBreak;
			maxLineWidth = Math.max(maxLineWidth, paint.measureText(text, start, nextStart));
			start = nextStart;
		}

		out.x = maxLineWidth;
		out.y = (float)numLines * fontSpacing;

		return numLines;
	}

	/**
	 * CENTER centres the text in the full width and ignores padding: with width 400, padding 20
	 * and text width 100, CENTER gives 150 and RIGHT gives 280.
	 */
	private static float getTextLayoutX(HorizontalAlignment horizontalAlignment, float width, float padding, float textWidth) {
		float x;
		switch(horizontalAlignment) {
			case CENTER:
				x = width * 0.5F - textWidth * 0.5F;
				break;
			case RIGHT:
				x = width - padding - textWidth;
				break;
			case LEFT:
			default:
				x = padding;
		}

		return x;
	}

	/**
	 * Returns the baseline of line i. Subtracting fontMetrics.top, which lies above the baseline,
	 * pushes the first baseline down so glyph tops meet the block edge, while BOTTOM stacks lines
	 * upward from the last one. With height 360, padding 20, spacing 30, top -28, bottom 8 and two
	 * lines, TOP gives 48 and 78, and BOTTOM gives 302 and 332.
	 */
	private static float getTextLayoutY(VerticalAlignment verticalAlignment, float height, float padding, Paint.FontMetrics fontMetrics, float fontSpacing, float textHeight, int numLines, int i) {
		float y;
		switch(verticalAlignment) {
			case MIDDLE:
				y = height * 0.5F - textHeight * 0.5F - fontMetrics.top + fontSpacing * (float)i;
				break;
			case BOTTOM:
				y = height - padding - fontMetrics.bottom - fontSpacing * (float)(numLines - 1 - i);
				break;
			case TOP:
			default:
				y = padding - fontMetrics.top + fontSpacing * (float)i;
		}

		return y;
	}

	/**
	 * MIDDLE wraps the text with padding on each side, but RIGHT runs out to the right edge and
	 * LEFT starts at 0. TOP and BOTTOM give a full-width band of text height plus twice the
	 * padding; for example, at BOTTOM an area height of 360, a text height of 60 and padding 20
	 * give a band from 260 to 360.
	 */
	private static void getTextBackgroundRect(VerticalAlignment verticalAlignment, HorizontalAlignment horizontalAlignment, float areaWidth, float areaHeight, float padding, PointF textSize, RectF out) {
		if(verticalAlignment == VerticalAlignment.MIDDLE) {
			out.top = areaHeight * 0.5F - textSize.y * 0.5F - padding;
			out.bottom = out.top + padding + textSize.y + padding;
			switch(horizontalAlignment) {
				case CENTER:
					out.left = areaWidth * 0.5F - textSize.x * 0.5F - padding;
					out.right = out.left + padding + textSize.x + padding;
					break;
				case RIGHT:
					out.left = areaWidth - textSize.x - 2.0F * padding;
					out.right = areaWidth;
					break;
				case LEFT:
				default:
					out.left = 0.0F;
					out.right = out.left + padding + textSize.x + padding;
			}
		} else {
			out.left = 0.0F;
			out.right = areaWidth;
			if(verticalAlignment == VerticalAlignment.BOTTOM) {
				out.top = areaHeight - textSize.y - 2.0F * padding;
				out.bottom = areaHeight;
			} else {
				out.top = 0.0F;
				out.bottom = textSize.y + padding + padding;
			}
		}

	}

	public static void measureTextBackgroundRect(Paint paint, String text, BreakIterator words, VerticalAlignment verticalAlignment, HorizontalAlignment horizontalAlignment, float boxWidth, float boxHeight, float padding, RectF out) {
		// The wrap width leaves padding on both sides and is clamped at 0, where breakText still
		// takes one code point per line.
		float textWidth = Math.max(0.0F, boxWidth - 2.0F * padding);
		PointF textSize = new PointF();
		measureText(paint, text, words, textWidth, textSize);
		getTextBackgroundRect(verticalAlignment, horizontalAlignment, boxWidth, boxHeight, padding, textSize, out);
	}

	public static void drawText(Canvas canvas, Paint paint, String text, BreakIterator words, VerticalAlignment verticalAlignment, HorizontalAlignment horizontalAlignment, float boxWidth, float boxHeight, float padding, RectF textBackgroundRectOut) {
		float textWidth = Math.max(0.0F, boxWidth - 2.0F * padding);
		PointF textSize = new PointF();
		int numLines = measureText(paint, text, words, textWidth, textSize);
		if (textBackgroundRectOut != null) {
			getTextBackgroundRect(verticalAlignment, horizontalAlignment, boxWidth, boxHeight, padding, textSize, textBackgroundRectOut);
		}

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fontSpacing = paint.getFontSpacing();
		int length = text.length();
		// measureText left the iterator past its last line, so it is rewound to break the lines
		// again exactly as they were measured.
		words.first();
		int start = 0;

		for(int i = 0; start < length; ++i) {
			int countWithLineBreak = breakText(paint, text, words, start, textWidth);
			int nextStart = start + countWithLineBreak;
			String sub = text.substring(start, nextStart);
			int count;
			// Line terminators are kept out of the drawn range. A line made only of a terminator
			// draws nothing but still advances i, which leaves a blank line.
			if (sub.endsWith("\r\n")) {
				count = countWithLineBreak - 2;
			} else if (!sub.endsWith("\n") && !sub.endsWith("\r")) {
				count = countWithLineBreak;
			} else {
				count = countWithLineBreak - 1;
			}

			if (start < start + count) {
				float measuredTextWidth = paint.measureText(text, start, start + count);
				canvas.drawText(text, start, start + count, getTextLayoutX(horizontalAlignment, boxWidth, padding, measuredTextWidth), getTextLayoutY(verticalAlignment, boxHeight, padding, fontMetrics, fontSpacing, textSize.y, numLines, i), paint);
			}

			start = nextStart;
		}

	}
}
