// Stand-in for CameraX (not served by any registry here): what one bound camera reports.
package androidx.camera.core;

public interface CameraInfo {
}
