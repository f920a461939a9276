package com.bravalor.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.bravalor.capture.domain.CaptureManifest
import com.bravalor.capture.domain.CaptureManifestException
import com.bravalor.capture.domain.CaptureSession
import com.bravalor.capture.domain.HostRef
import com.bravalor.capture.domain.RoomCaptureResult
import com.bravalor.capture.ui.CaptureActivity
import com.bravalor.capture.ui.CaptureReadError
import java.io.File
import org.json.JSONObject

object RoomCapture {

    /**
     * Build the launch intent. With resume=true an unfinished session for the room
     * is continued when one exists; otherwise a fresh session is started from roomJson.
     */
    @JvmStatic
    @JvmOverloads
    fun intent(
        context: Context,
        roomJson: String,
        estimateId: String,
        roomId: String,
        resume: Boolean = true,
    ): Intent {
        // With resume=false no lookup happens, so a fresh session is started even when an
        // unfinished one exists for the room.
        val existing = if (resume)
            CaptureSession.findUnfinished(context, HostRef(estimateId, roomId)) else null
        return Intent(context, CaptureActivity::class.java).apply {
            putExtra(CaptureActivity.EXTRA_HOST_ESTIMATE_ID, estimateId)
            putExtra(CaptureActivity.EXTRA_HOST_ROOM_ID, roomId)
            // The branches never mix: a resumed launch carries only session_id, and a new launch
            // carries room_json, room_source and new_session instead.
            if (existing != null) {
                putExtra(CaptureActivity.EXTRA_SESSION_ID, existing)
            } else {
                putExtra(CaptureActivity.EXTRA_ROOM_JSON, roomJson)
                putExtra(CaptureActivity.EXTRA_ROOM_SOURCE, "host:$estimateId/$roomId")
                putExtra(CaptureActivity.EXTRA_NEW_SESSION, true)
            }
        }
    }

    /**
     * Parse the Activity result into the result JSON, or null if no session id
     * came back. Throws when the Activity reported a read error.
     */
    @JvmStatic
    fun result(context: Context, resultCode: Int, data: Intent?): JSONObject? {
        // Checked before the session id, so a read error throws even when a session id also came
        // back.
        if (data?.getBooleanExtra(CaptureReadError.EXTRA_READ_ERROR, false) == true) {
            throw CaptureManifestException()
        }
        // Null data or a missing session_id gives null, not a result.
        val sessionId = data?.getStringExtra(CaptureActivity.EXTRA_SESSION_ID) ?: return null
        // Every code other than RESULT_OK, including RESULT_CANCELED, is reported as "cancelled".
        val status = if (resultCode == Activity.RESULT_OK)
            RoomCaptureResult.STATUS_FINISHED else RoomCaptureResult.STATUS_CANCELLED
        return resultFor(context, sessionId, status)
    }

    /** Result JSON for a session dir with the given status, read from its manifest. */
    @JvmStatic
    fun resultFor(context: Context, sessionId: String, status: String): JSONObject? {
        val dir = CaptureSession.sessionDir(context, sessionId)
        val manifest = File(dir, "manifest.json")
        return RoomCaptureResult.build(CaptureManifest.read(manifest), dir, status)
    }

    /** The unfinished session id for a room, or null if there is none. */
    @JvmStatic
    fun unfinishedSessionId(context: Context, estimateId: String, roomId: String): String? =
        CaptureSession.findUnfinished(context, HostRef(estimateId, roomId))
}
