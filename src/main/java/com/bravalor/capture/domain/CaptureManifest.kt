/*
 * Reads a manifest file and validates it with CaptureSession.parseManifest. Any read, parse or
 * validation failure becomes a CaptureManifestException carrying the Russian user-facing message.
 */
package com.bravalor.capture.domain

import java.io.File
import org.json.JSONObject

object CaptureManifest {

    const val ERROR_MESSAGE =
        "Не удалось прочитать сохранённый проход. Фотографии и файл прохода не изменены. Повторите попытку или вернитесь и откройте другой проход."

    @Throws(CaptureManifestException::class)
    fun read(file: File): JSONObject {
        return try {
            JSONObject(file.readText()).also { CaptureSession.parseManifest(it) }
        } catch (error: Exception) {
            throw CaptureManifestException(error)
        }
    }
}
