/*
 * Renders a 192 × 192 bitmap of the app mark with a status dot in the bottom-right corner whose
 * color depends on connected.
 */
package ru.zalnevia.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

final class NotificationIconHelper {

  private NotificationIconHelper() {}

  static Bitmap createLargeIcon(Context ctx, boolean connected) {
    int size = 192;
    Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    Drawable mark = ContextCompat.getDrawable(ctx, R.drawable.ic_zalnevia_mark);
    if (mark != null) {
      // mutate() keeps bounds changes from affecting other users of the same drawable, and a
      // missing drawable leaves only the dot.
      Drawable wrapped = DrawableCompat.wrap(mark.mutate());
      wrapped.setBounds(0, 0, size, size);
      wrapped.draw(canvas);
    }
    // The radius is 192 × 0.14 = 26.88 and the inset is 11.52, so the center sits at 153.6 on both
    // axes; the backing circle is 6.72 larger, which leaves a ring around the dot.
    float r = size * 0.14f;
    float cx = size - r - size * 0.06f;
    float cy = size - r - size * 0.06f;
    Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    border.setStyle(Paint.Style.FILL);
    border.setColor(0xFF0C1410);
    canvas.drawCircle(cx, cy, r + size * 0.035f, border);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(connected ? 0xFF22C55E : 0xFFEF4444);
    canvas.drawCircle(cx, cy, r, paint);
    return bmp;
  }
}
