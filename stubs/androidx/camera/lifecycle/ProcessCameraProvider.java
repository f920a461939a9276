// Stand-in for CameraX's ProcessCameraProvider (not served by any registry here): binds use cases
// to the one stand-in camera device until unbindAll or the lifecycle owner's destruction.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Collections;

/**
 * Unlike CameraX, which adds to use cases already bound and opens the camera once the lifecycle
 * starts, this stub unbinds all earlier use cases and opens at once.
 */
public final class ProcessCameraProvider {
  private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

  private StandInCamera camera;

  private ProcessCameraProvider() {
  }

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return Futures.immediateFuture(INSTANCE);
  }

  public synchronized void unbindAll() {
    if (camera != null) camera.close();
    camera = null;
  }

  public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    StandInCamera device = new StandInCamera();
    if (selector.filter(Collections.<CameraInfo>singletonList(device)).isEmpty()) {
      throw new IllegalArgumentException("No available camera can be found");
    }
    unbindAll();
    camera = device;
    device.open(useCases);
    owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
      if (event == Lifecycle.Event.ON_DESTROY) {
        synchronized (this) {
          if (camera == device) unbindAll();
        }
      }
    });
    return device;
  }
}
