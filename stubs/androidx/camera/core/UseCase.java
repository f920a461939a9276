// Stand-in for CameraX (not served by any registry here): the base of Preview, ImageAnalysis and
// ImageCapture, which ProcessCameraProvider binds to the stand-in camera.
package androidx.camera.core;

public abstract class UseCase {
}
