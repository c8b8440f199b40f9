/*
 * Provides a static 2D drawing layer over one shared Canvas and Paint; canvas must be assigned
 * before any draw call. The style setters scale widths and text size by density with rounding, and
 * pass most colors through applyAlpha, storing them in static fields that drawText reads for each
 * layer. drawText paints shadow passes, then glow, outline and fill. drawFormattedText strips
 * colour markup, aligns the whole line and draws each run through drawText. Paint state persists
 * between calls, so each draw method sets the align, style and colour it needs.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class CanvasRenderer {
	public static DashPathEffect dashEffect;
	public static Bitmap[] bitmaps;
	public static Rect[] rects;
	public static Bitmap canvasBitmap;
	public static Canvas canvas;
	public static Typeface primaryTypeface;
	public static Typeface secondaryTypeface;
	/**
	 * Holds the visible characters of drawFormattedText, which copies at most 256 of them.
	 */
	public static final char[] charBuffer = new char[258];

	public static Point scratchPoint = new Point();
	public static Point tempPoint = new Point();

	public static Paint paint = new Paint();
	public static Rect textBounds = new Rect();
	public static RectF rectF = new RectF();
	public static float textScale = 1.0f;
	public static float glowScale = 1.0f;

	/**
	 * Multiplier used to convert the widths and font sizes passed to the setters into pixels.
	 */
	public static float density = 1.0f;

	public static float strokeWidth = 1.0f;

	public static int shadowDx = 0;
	public static int shadowDy = 0;
	public static int shadowColor = 0xFF0F0F0F;
	public static int outlineWidth = 0;
	public static int outlineColor = 0xFF00FFFF;
	public static int glowWidth = 0;
	public static int glowColor = 0xFFFF00FF;
	public static int textColor = 0xFFFFFFFF;
	public static int boldWeight;
	public static int italicWeight;
	public static int outlineMode;

	/**
	 * Factor applied to each colour's alpha byte by applyAlpha.
	 */
	public static float alpha = 1.0f;

	public static int fontFlags;
	public static final int[] gradientColors = {0xFF000000, 0xFFFF0000, 0xFFFF0000, 0xFF000000};
	public static int lastFont = -1;

	public static boolean cacheEnabled = false;
	public static long lastTimeA = 0;
	public static long lastMessageTime = 0;
	public static int frameIndex = 0;
	public static int frameWidth = 5;
	public static int layoutX1 = 220;
	public static int layoutX2 = 218;
	public static int layoutX3 = 306;
	public static int overlayWidth = 680;
	public static int overlayHeight = 120;

	/**
	 * Draws six filled rounded rects, each inset by one more pixel with a radius one smaller. Red
	 * and green equal i*51, running from 0 to 255. Blue equals the same value when fromCenter is
	 * set and (5-i)*i otherwise. At i=2 that gives 0xFF666666 or 0xFF666606 before alpha is
	 * applied.
	 */
	public static void drawRoundedFrame(Rect r, int cornerRadius, boolean fromCenter) {
		int i, c;
		for (i = 0; i < 6; i++) {
			c = i * 51;
			setTextColor((c << 8) | (c << 16) | 0xFF000000 | (fromCenter ? c : ((5 - i) * i)));
			drawRoundRect(r.left + i, r.top + i, r.right - i, r.bottom - i, cornerRadius - i, cornerRadius - i, true);
		}
	}

	public static void clearCanvas(int color) {
		canvas.drawColor(color);
	}

	public static void drawImage(Bitmap bitmap, float left, float top) {
		canvas.drawBitmap(bitmap, left, top, paint);
	}

	public static void drawLine(int x1, int y1, int x2, int y2) {
		paint.setColor(textColor);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	/**
	 * strokeWidth only affects the outline form, when fill is false.
	 */
	public static void drawRoundRect(int left, int top, int right, int bottom, int rx, int ry, boolean fill) {
		paint.setColor(textColor);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		rectF.left = left;
		rectF.top = top;
		rectF.right = right;
		rectF.bottom = bottom;
		canvas.drawRoundRect(rectF, rx, ry, paint);
	}

	/**
	 * The sign of xPos selects left, centre or right alignment at x. yPos 0 centres the text on y,
	 * a positive yPos lifts it by its height, and a negative yPos keeps y as the baseline.
	 */
	public static void drawText(float x, float y, int xPos, int yPos, String text) {
		Paint.Align align = Paint.Align.LEFT;
		if (xPos < 0) {
			align = Paint.Align.LEFT;
		} else if (xPos == 0) {
			align = Paint.Align.CENTER;
		} else if (xPos > 0) {
			align = Paint.Align.RIGHT;
		}
		paint.setTextAlign(align);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		if (yPos == 0) {
			y -= textBounds.centerY();
		} else if (yPos > 0) {
			y -= textBounds.height();
		}
		// Shadow passes run only for positive offsets and repeat the glow, outline and fill shapes
		// in shadowColor.
		if (shadowDx > 0 || shadowDy > 0) {
			paint.setColor(shadowColor);
			paint.setStyle(Paint.Style.STROKE);
			if (glowWidth > 0) {
				// Glow strokes are widened by outlineWidth so the glow extends past the outline.
				paint.setStrokeWidth(glowWidth + outlineWidth);
				canvas.drawText(text, x, y, paint);
			}
			if (outlineWidth > 0) {
				paint.setStrokeWidth(outlineWidth);
				canvas.drawText(text, x, y, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(text, x, y, paint);
		}
		if (glowWidth > 0) {
			paint.setColor(glowColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(glowWidth + outlineWidth);
			canvas.drawText(text, x, y, paint);
		}
		if (outlineWidth > 0) {
			paint.setColor(outlineColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(outlineWidth);
			canvas.drawText(text, x, y, paint);
		}
		// The final fill leaves the paint in FILL style with textColor.
		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, x, y, paint);
	}

	public static void drawIntText(int x, int y, int xPos, int yPos, String text) {
		drawText(x, y, xPos, yPos, text);
	}

	public static int applyAlpha(int color) {
		// Scales only the alpha byte. For example, 0xFF123456 with alpha 0.5 gives
		// round(127.5)=128, which is 0x80123456.
		return (Math.round(((color >> 24) & 0xFF) * alpha) << 24) | (color & 0x00FFFFFF);
	}

	// Draws text with inline markup: "^#RRGGBB" switches the color, "^~#" restores the original color.
	public static void drawFormattedText(float fx, float y, int xPos, int yPos, String text) {
		// The first pass copies visible characters, skipping '^' plus six more after '#', one more
		// after '~', or just the following character otherwise. "A^#FF0000B" leaves "AB" with
		// count 2.
		int len = text.length();
		int count = 0;
		for (int n = 0; n < len && count < 256; n++) {
			if (text.charAt(n) == '^') {
				if (++n >= len) {
					break;
				}
				n += text.charAt(n) == '#' ? 6 : text.charAt(n) == '~' ? 1 : 0;
			} else {
				charBuffer[count] = text.charAt(n);
				count++;
			}
		}
		paint.setTextAlign(Paint.Align.LEFT);
		// Runs are drawn left-aligned, so horizontal alignment is applied once by shifting fx by
		// the rounded total width.
		int xWidth = (int) (paint.measureText(charBuffer, 0, count) + 0.5f);
		if (xPos == 0) {
			fx -= (xWidth / 2);
		} else if (xPos > 0) {
			fx -= xWidth;
		}
		paint.getTextBounds(charBuffer, 0, count, textBounds);
		if (yPos == 0) {
			y -= textBounds.centerY();
		} else if (yPos > 0) {
			y -= textBounds.height();
		}
		int savedColor = textColor;
		int end = 0;
		int start = 0;
		// The second pass walks the text again while end counts visible characters in step with
		// charBuffer. At each '^' or at the end, the pending run is drawn at the baseline (-1,
		// -1), because y is already adjusted, and fx advances by the run's width.
		for (int n = 0; n <= len && end <= count; n++) {
			boolean atEnd = n >= len || end == count;
			if (!atEnd && text.charAt(n) != '^') {
				end++;
			} else {
				if (end > start) {
					int a = end - start;
					drawText(fx, y, -1, -1, new String(charBuffer, start, a));
					fx += paint.measureText(charBuffer, start, a);
					start = end;
				}
				if (atEnd || ++n >= len) {
					break;
				}
				if (text.charAt(n) == '#') {
					// Stops when fewer than seven characters follow '#', which means a colour code
					// with no text after it.
					if (n + 7 >= len) {
						break;
					}
					// The new colour keeps savedColor's alpha byte. Integer.parseInt throws
					// NumberFormatException on non-hex digits.
					textColor = Integer.parseInt(text.substring(n + 1, n + 7), 16)
							| (savedColor & 0xFF000000);
					n += 6;
					start = end;
				} else if (text.charAt(n) == '~') {
					if (++n >= len) {
						break;
					}
					// "^~#" restores the original colour; any other character after '~' is
					// consumed without change.
					if (text.charAt(n) == '#') {
						textColor = savedColor;
					}
				}
			}
		}
		// Restores the colour so that markup never outlasts the call.
		textColor = savedColor;
	}

	public static void setTextColor(int v) {
		textColor = applyAlpha(v);
	}

	public static void setStrokeWidth(int v) {
		// Rounds to the nearest pixel: 2 at density 2.625 gives (int)(5.25+0.5) = 5.
		strokeWidth = (int) (v * density + 0.5f);
	}

	public static void setTypeface(Typeface typeface) {
		paint.setTypeface(typeface);
	}

	public static void setFontStyle(Typeface tface, int fontSize, boolean useBoldItalic) {
		// Text is always at least bold.
		paint.setTypeface(Typeface.create(tface, useBoldItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD));
		setTextSize(fontSize);
	}

	public static void setOutline(int v, int color) {
		outlineWidth = (int) (v * density + 0.5f);
		outlineColor = applyAlpha(color);
	}

	public static void setShadow(int dx, int dy, int color) {
		shadowDx = dx;
		shadowDy = dy;
		shadowColor = color;
		// The shadow layer stays on the shared paint for all later draws, with a blur radius of
		// dx+dy. Its colour is not passed through applyAlpha.
		paint.setShadowLayer(dx + dy, dx, dy, color);
	}

	public static void setBorder(int v, int color) {
		// Sets the glow layer that drawText strokes under the outline.
		glowWidth = (int) (v * density + 0.5f);
		glowColor = applyAlpha(color);
	}

	public static void setTextSize(int fontSize) {
		paint.setTextSize((int) (fontSize * density + 0.5f));
	}
}
