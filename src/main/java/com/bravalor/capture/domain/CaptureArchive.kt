/*
 * Finds saved capture sessions on disk that belong to a given host, and either summarises them or
 * loads one. Each session is a subdirectory of a root holding manifest.json, whose host object
 * must equal the requested host. list scans every root and orders sessions by updatedAtEpochMs,
 * newest first. read tries one session id in each root, in order, and returns the first match.
 */
package com.bravalor.capture.domain

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object CaptureArchive {

    private fun manifests(
        root: File,
        host: HostRef,
    ): List<Pair<File, JSONObject>> {
        // listFiles gives null when the root is not a directory or cannot be read, which yields an
        // empty list.
        return (root.listFiles() ?: return emptyList())
            .mapNotNull { dir ->
                if (!dir.isDirectory) return@mapNotNull null
                // Skip entries that resolve outside the root (e.g. symlinks).
                if (dir.canonicalFile.parentFile != root.canonicalFile) return@mapNotNull null
                // Unreadable or malformed manifests are skipped silently here, whereas read
                // records such failures.
                val manifest = runCatching {
                    JSONObject(File(dir, "manifest.json").readText())
                }.getOrNull() ?: return@mapNotNull null
                // A manifest whose host is missing, unparsable or different is dropped.
                val ref =
                    HostRef.fromJson(manifest.optJSONObject("host"))
                        ?: return@mapNotNull null
                if (ref != host) null else dir to manifest
            }.sortedByDescending { it.second.optLong("updatedAtEpochMs") }
    }

    private fun manifests(
        roots: Array<File>,
        host: HostRef,
    ): List<Pair<File, JSONObject>> {
        return roots.flatMap { manifests(it, host) }
            .distinctBy { it.first.name }
            .sortedByDescending { it.second.optLong("updatedAtEpochMs") }
    }

    fun list(
        roots: Array<File>,
        host: HostRef,
    ): JSONArray {
        val arr = JSONArray()
        manifests(roots, host).forEach { (dir, manifest) ->
            arr.put(
                JSONObject().apply {
                    put("sessionId", dir.name)
                    put(
                        "createdAtEpochMs",
                        manifest.optLong("createdAtEpochMs"),
                    )
                    put(
                        "finished",
                        manifest.optBoolean("finished", false),
                    )
                    // Frame count is the length of the frames array, or 0 when the array is
                    // absent.
                    put(
                        "frames",
                        manifest.optJSONArray("frames")?.length() ?: 0,
                    )
                },
            )
        }
        return arr
    }

    fun read(
        roots: Array<File>,
        host: HostRef,
        sessionId: String,
    ): JSONObject? {
        // Only a bare directory name passes. For example, "a/b" has name "b" and is rejected, as
        // are "." and "..".
        if (
            sessionId.isBlank() ||
            File(sessionId).name != sessionId ||
            sessionId == "." ||
            sessionId == ".."
        ) {
            return null
        }
        var lastError: Exception? = null
        roots.forEach { root ->
            val dir = File(root, sessionId)
            if (!dir.exists()) return@forEach
            // A session directory that resolves outside its root throws IllegalArgumentException
            // rather than being skipped.
            require(dir.canonicalFile.parentFile == root.canonicalFile)
            val manifest = try {
                JSONObject(File(dir, "manifest.json").readText())
            } catch (e: Exception) {
                // Only the latest parse failure is kept, and the search moves on to the next root.
                lastError = e
                return@forEach
            }
            val ref =
                HostRef.fromJson(manifest.optJSONObject("host"))
                    ?: return@forEach
            if (ref != host) return@forEach

            // The parsed value is discarded, and any exception it raises leaves read.
            CaptureSession.parseManifest(manifest)
            return RoomCaptureResult.build(
                manifest,
                dir,
                if (manifest.optBoolean("finished")) {
                    RoomCaptureResult.STATUS_FINISHED
                } else {
                    RoomCaptureResult.STATUS_CANCELLED
                },
            )
        }
        // Reached only when no root matched. A parse failure in any root then surfaces wrapped,
        // even if the other roots simply lacked the session.
        lastError?.let { throw CaptureManifestException(it) }
        return null
    }
}
