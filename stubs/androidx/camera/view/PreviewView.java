// Stand-in for CameraX's PreviewView (not served by any registry here): a View that shows what the
// bound stand-in camera sees.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import androidx.camera.core.Preview;

public class PreviewView extends View {
  private Bitmap frame;

  public PreviewView(Context context) {
    this(context, null);
  }

  public PreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Preview.SurfaceProvider getSurfaceProvider() {
    return seen -> post(() -> {
      frame = seen;
      invalidate();
    });
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
  }
}
