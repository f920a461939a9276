/*
 * Exception that always carries the fixed manifest-read message plus an optional underlying cause.
 */
package com.bravalor.capture.domain

class CaptureManifestException(cause: Throwable? = null) :
    Exception(CaptureManifest.ERROR_MESSAGE, cause)
