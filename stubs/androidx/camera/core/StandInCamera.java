// Stand-in for the phone's camera device behind CameraX (neither is served here). It sees a scene
// Bitmap: the one set with setScene, or a generated room-like picture with detail. Once bound,
// every analyzer gets that scene as Y-plane frames on its own executor, the preview is handed the
// scene, and each still capture is the scene encoded as a real JPEG with android.graphics.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StandInCamera implements Camera, CameraInfo, CameraControl {
  private static final int FRAME_WIDTH = 640;
  private static final int FRAME_HEIGHT = 480;
  private static final int STILL_WIDTH = 1600;
  private static final int STILL_HEIGHT = 1200;
  private static final long FRAME_INTERVAL_MS = 100;

  private static volatile Bitmap scene;

  /** What the lens sees from now on; null brings back the generated picture. */
  public static void setScene(Bitmap bitmap) {
    scene = bitmap;
  }

  private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "stand-in-camera");
    t.setDaemon(true);
    return t;
  });
  private UseCase[] useCases = new UseCase[0];

  public String getCameraId() {
    return "0";
  }

  /** Starts delivering to the use cases. */
  public void open(UseCase... bound) {
    useCases = bound;
    for (UseCase useCase : bound) {
      if (useCase instanceof ImageCapture) ((ImageCapture) useCase).camera = this;
      if (useCase instanceof Preview && ((Preview) useCase).getSurfaceProvider() != null) {
        ((Preview) useCase).getSurfaceProvider().onSurfaceRequested(view(STILL_WIDTH / 4, STILL_HEIGHT / 4));
      }
      if (useCase instanceof ImageAnalysis) feed((ImageAnalysis) useCase);
    }
  }

  public void close() {
    clock.shutdownNow();
    for (UseCase useCase : useCases) {
      if (useCase instanceof ImageCapture && ((ImageCapture) useCase).camera == this) {
        ((ImageCapture) useCase).camera = null;
      }
    }
  }

  /** Keeps only the latest frame: a tick while the analyzer still holds one is dropped. */
  private void feed(ImageAnalysis analysis) {
    AtomicBoolean inFlight = new AtomicBoolean();
    clock.scheduleWithFixedDelay(() -> {
      if (analysis.getAnalyzer() == null || !inFlight.compareAndSet(false, true)) return;
      Bitmap frame = view(FRAME_WIDTH, FRAME_HEIGHT);
      int[] argb = new int[FRAME_WIDTH * FRAME_HEIGHT];
      frame.getPixels(argb, 0, FRAME_WIDTH, 0, 0, FRAME_WIDTH, FRAME_HEIGHT);
      byte[] luma = new byte[argb.length];
      for (int i = 0; i < argb.length; i++) {
        int c = argb[i];
        luma[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
      }
      ImageProxy image = new Image(luma, FRAME_WIDTH, FRAME_HEIGHT, () -> inFlight.set(false));
      try {
        analysis.getExecutor().execute(() -> analysis.getAnalyzer().analyze(image));
      } catch (RejectedExecutionException e) {
        clock.shutdown();
      }
    }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  /** One still picture: the scene as a JPEG in a single plane. */
  ImageProxy takeJpeg() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!view(STILL_WIDTH, STILL_HEIGHT).compress(Bitmap.CompressFormat.JPEG, 95, out)) {
      throw new IllegalStateException("JPEG encoding failed");
    }
    return new Image(out.toByteArray(), STILL_WIDTH, STILL_HEIGHT, () -> { });
  }

  /** The scene as the sensor sees it at the given size. */
  private static Bitmap view(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Bitmap seen = scene;
    if (seen != null) {
      canvas.drawBitmap(seen, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
      return bitmap;
    }
    // A wall with a window, a door and tiled floor, in mid tones with sharp edges.
    Paint paint = new Paint();
    canvas.drawColor(Color.rgb(176, 164, 150));
    paint.setColor(Color.rgb(120, 104, 90));
    canvas.drawRect(0, height * 0.7f, width, height, paint);
    paint.setColor(Color.rgb(60, 60, 64));
    paint.setStrokeWidth(Math.max(1f, width / 400f));
    for (int x = 0; x <= width; x += width / 16) canvas.drawLine(x, height * 0.7f, x, height, paint);
    for (float y = height * 0.7f; y <= height; y += height / 20f) canvas.drawLine(0, y, width, y, paint);
    paint.setColor(Color.rgb(210, 226, 240));
    canvas.drawRect(width * 0.1f, height * 0.15f, width * 0.4f, height * 0.5f, paint);
    paint.setColor(Color.rgb(92, 64, 48));
    canvas.drawRect(width * 0.6f, height * 0.2f, width * 0.8f, height * 0.7f, paint);
    return bitmap;
  }

  @Override
  public CameraInfo getCameraInfo() {
    return this;
  }

  @Override
  public CameraControl getCameraControl() {
    return this;
  }

  @Override
  public ListenableFuture<Void> setZoomRatio(float ratio) {
    // The stand-in lens has no zoom: only its native angle is accepted.
    if (ratio != 1f) {
      return Futures.immediateFailedFuture(new IllegalArgumentException("Zoom ratio " + ratio + " is out of range"));
    }
    return Futures.immediateVoidFuture();
  }

  private static final class Image implements ImageProxy, ImageProxy.PlaneProxy, ImageInfo {
    private final int width;
    private final int height;
    private final Runnable onClose;
    private final long timestamp = SystemClock.elapsedRealtimeNanos();
    private final ByteBuffer buffer;

    Image(byte[] bytes, int width, int height, Runnable onClose) {
      this.width = width;
      this.height = height;
      this.onClose = onClose;
      buffer = ByteBuffer.wrap(bytes);
    }

    @Override
    public PlaneProxy[] getPlanes() {
      return new PlaneProxy[] {this};
    }

    @Override
    public ByteBuffer getBuffer() {
      return buffer;
    }

    @Override
    public int getRowStride() {
      return width;
    }

    @Override
    public int getPixelStride() {
      return 1;
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public Rect getCropRect() {
      return new Rect(0, 0, width, height);
    }

    @Override
    public ImageInfo getImageInfo() {
      return this;
    }

    @Override
    public int getRotationDegrees() {
      return 0;
    }

    @Override
    public long getTimestamp() {
      return timestamp;
    }

    @Override
    public void close() {
      onClose.run();
    }
  }
}
