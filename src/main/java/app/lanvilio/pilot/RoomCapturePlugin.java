/*
 * Exposes four bridge calls the web layer uses to scan rooms and revisit their scans. Each call
 * first checks that the estimate and room ids, plus any other needed argument, are present and
 * rejects with BAD_ARGS if not. Saved sessions are looked up by an estimate/room pair under the
 * session roots of the app context. Starting a capture and opening a saved one both launch an
 * activity whose result returns through onCaptureFinished. Any exception in the native work
 * becomes the single CAPTURE_READ_FAILED rejection from rejectRead.
 */
package app.lanvilio.pilot;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.bravalor.capture.RoomCapture;
import com.bravalor.capture.domain.CaptureArchive;
import com.bravalor.capture.domain.CaptureManifest;
import com.bravalor.capture.domain.CaptureSession;
import com.bravalor.capture.domain.HostRef;
import com.bravalor.capture.domain.RoomCaptureResult;
import com.bravalor.capture.ui.CaptureActivity;
import com.bravalor.capture.ui.ReviewActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Bridge API the web layer calls for one room scan:
 *   startCaptureSession({estimateId, roomId, room, resume})
 *   getUnfinished({estimateId, roomId}); listSavedSessions; openSavedSession.
 *
 * Activity launches go through startActivityForResult into [onCaptureFinished].
 * Failures are reported via [PluginCall.reject] with a typed error code.
 */
@CapacitorPlugin(name = "RoomCapture")
public class RoomCapturePlugin extends Plugin {

  /**
   * Error code shared by every method here when a required argument is missing, so the web side
   * can tell bad input apart from read failures.
   */
  private static final String BAD_ARGS = "BAD_ARGS";

  @PluginMethod()
  public void listSavedSessions(final PluginCall call) {
    final String estimateId = call.getString("estimateId");
    final String roomId = call.getString("roomId");
    if (estimateId == null || roomId == null) {
      call.reject("Нужны смета и помещение", BAD_ARGS);
      return;
    }
    // The list of sessions under the estimate/room pair is resolved as the "sessions" field.
    try {
      JSObject ret = new JSObject();
      ret.put(
        "sessions",
        CaptureArchive.INSTANCE.list(
          CaptureSession.Companion.sessionRoots(getContext()),
          new HostRef(estimateId, roomId)
        )
      );
      call.resolve(ret);
    } catch (Exception e) {
      rejectRead(call);
    }
  }

  @PluginMethod()
  public void openSavedSession(final PluginCall call) {
    final String estimateId = call.getString("estimateId");
    final String roomId = call.getString("roomId");
    final String sessionId = call.getString("sessionId");
    if (estimateId == null || roomId == null || sessionId == null) {
      call.reject("Выберите сохранённый проход", BAD_ARGS);
      return;
    }
    try {
      // The saved JSON serves only as an existence check; only the session id is passed on to the
      // review screen.
      JSONObject saved = CaptureArchive.INSTANCE.read(
        CaptureSession.Companion.sessionRoots(getContext()),
        new HostRef(estimateId, roomId),
        sessionId
      );
      if (saved == null) {
        call.reject("Проход этого помещения не найден", "NO_SESSION");
        return;
      }
      Intent intent = new Intent(getContext(), ReviewActivity.class);
      intent.putExtra(CaptureActivity.EXTRA_SESSION_ID, sessionId);
      // The review screen's result goes to the same callback as a fresh capture, so the web side
      // gets results in one shape from both paths.
      startActivityForResult(call, intent, "onCaptureFinished");
    } catch (Exception e) {
      rejectRead(call);
    }
  }

  @PluginMethod()
  public void startCaptureSession(final PluginCall call) {
    final String estimateId = call.getString("estimateId");
    final String roomId = call.getString("roomId");
    final JSObject room = call.getObject("room");
    if (estimateId == null || roomId == null || room == null) {
      call.reject("Нужны estimateId, roomId и room (помещение сметы)", BAD_ARGS);
      return;
    }
    // When resume is omitted it defaults to true; Boolean.TRUE.equals makes a null result count as
    // false instead of throwing on unboxing.
    final boolean resume = Boolean.TRUE.equals(call.getBoolean("resume", true));
    try {
      Intent intent = RoomCapture.intent(getContext(), room.toString(), estimateId, roomId, resume);
      startActivityForResult(call, intent, "onCaptureFinished");
    } catch (Exception e) {
      rejectRead(call);
    }
  }

  @ActivityCallback
  private void onCaptureFinished(PluginCall call, ActivityResult activityResult) {
    // With no call attached there is nobody to resolve or reject, so the result is dropped.
    if (call == null) return;
    try {
      JSONObject json =
        RoomCapture.result(getContext(), activityResult.getResultCode(), activityResult.getData());
      // A null result from RoomCapture.result is reported as NO_SESSION rather than as a read
      // failure.
      if (json == null) {
        call.reject("Съёмка не началась", "NO_SESSION");
        return;
      }
      call.resolve(JSObject.fromJSONObject(json));
    } catch (Exception e) {
      rejectRead(call);
    }
  }

  @PluginMethod()
  public void getUnfinished(final PluginCall call) {
    final String estimateId = call.getString("estimateId");
    final String roomId = call.getString("roomId");
    if (estimateId == null || roomId == null) {
      call.reject("Нужны estimateId и roomId", BAD_ARGS);
      return;
    }
    try {
      JSObject ret = new JSObject();
      String sessionId = RoomCapture.unfinishedSessionId(getContext(), estimateId, roomId);
      // Both fields are always present: with no unfinished session the call resolves {sessionId:
      // null, result: null} and no result lookup is made.
      ret.put("sessionId", sessionId == null ? JSObject.NULL : sessionId);
      JSONObject result = sessionId == null
        ? null
        : RoomCapture.resultFor(getContext(), sessionId, RoomCaptureResult.STATUS_CANCELLED);
      ret.put("result", result == null ? JSObject.NULL : JSObject.fromJSONObject(result));
      call.resolve(ret);
    } catch (Exception e) {
      rejectRead(call);
    }
  }

  private void rejectRead(PluginCall call) {
    // Every caught exception maps to one code and the manifest's message, so the original cause
    // does not reach the web layer.
    call.reject(CaptureManifest.ERROR_MESSAGE, "CAPTURE_READ_FAILED");
  }
}
