/*
 * Draws a filled circle with up to two uppercase initials centred on it. getDefaultImage takes the
 * text from the name or, when that is empty, from the address. The colour comes from the address
 * hash, so the same address always gets the same colour. drawableToBitmap renders any drawable
 * into a new ARGB bitmap. Alpha and colour filters apply to the circle and the text alike.
 */
package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * A party's placeholder avatar: the initials of its name on a circle whose colour comes from its
 * address.
 */
public class AvatarDrawable extends Drawable {
	private static final int[] COLORS = {
			0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B, 0xFF6D4C41, 0xFF3949AB
	};

	private final String mInitials;
	private final Paint mBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AvatarDrawable(String initials, int color) {
		mInitials = initials;
		mBackground.setColor(color);
		mText.setColor(Color.WHITE);
		mText.setTextAlign(Paint.Align.CENTER);
	}

	/** Initials of {@code name} (else of the address), coloured by {@code uri}. */
	public static AvatarDrawable getDefaultImage(String name, String uri) {
		String source = !TextUtils.isEmpty(name) ? name : uri;
		// floorMod keeps the index in range for negative hashes: a hash of -3 gives 5 out of 8,
		// where % would give -3. A null address uses the first colour.
		int color = COLORS[Math.floorMod(uri != null ? uri.hashCode() : 0, COLORS.length)];
		return new AvatarDrawable(initialsOf(source), color);
	}

	static String initialsOf(String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Splits on whitespace, @, colons and dots, so "john.doe@host" gives "JD". Words starting
		// with a character that is not a letter or digit are skipped, and only the first two
		// qualifying words count.
		for (String word : text.trim().split("[\\s@:.]+")) {
			if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0)) && sb.length() < 2) {
				// appendCodePoint keeps a surrogate pair intact, but the limit counts chars, so
				// one such character fills both places.
				sb.appendCodePoint(word.codePointAt(0));
			}
		}
		return sb.toString().toUpperCase(Locale.ROOT);
	}

	public String getInitials() {
		return mInitials;
	}

	public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		// Sizes below 1 are raised to 1, because createBitmap rejects zero or negative dimensions;
		// a null drawable gives a blank bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		if (drawable != null) {
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mBackground);
		// Text size follows the radius: a circle 100 pixels wide has radius 50 and gets 45-pixel
		// text.
		mText.setTextSize(radius * 0.9f);
		// Ascent is negative, so subtracting half the sum of descent and ascent centres the glyphs
		// vertically on the circle.
		float y = bounds.exactCenterY() - (mText.descent() + mText.ascent()) / 2f;
		canvas.drawText(mInitials, bounds.exactCenterX(), y, mText);
	}

	@Override
	public void setAlpha(int alpha) {
		mBackground.setAlpha(alpha);
		mText.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mBackground.setColorFilter(colorFilter);
		mText.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
