/*
 * Shows the dialog for a saved pass that cannot be opened. Before the dialog appears, the host's
 * result is set to RESULT_CANCELED carrying the read-error flag.
 */
package com.bravalor.capture.ui

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bravalor.capture.domain.CaptureManifest

/** Диалог ошибки чтения сохранённого прохода; хост получает результат с флагом [EXTRA_READ_ERROR]. */
object CaptureReadError {

    const val EXTRA_READ_ERROR = "capture_read_error"

    fun show(activity: AppCompatActivity, retry: () -> Unit) {
        val pass = Intent().putExtra(EXTRA_READ_ERROR, true)
        activity.setResult(AppCompatActivity.RESULT_CANCELED, pass)
        // "Back" and cancelling the dialog both finish the activity with that result. "Retry" only
        // invokes the callback.
        AlertDialog.Builder(activity)
            .setTitle("Проход не открыт")
            .setMessage(CaptureManifest.ERROR_MESSAGE)
            .setPositiveButton("Повторить") { _, _ -> retry() }
            .setNegativeButton("Назад") { _, _ -> activity.finish() }
            .setOnCancelListener { activity.finish() }
            .show()
    }
}
