package com.valhalla.valhalla.http

/**
 * Result of an HTTP request: success flag, status code, last-modified time and body.
 */
class ValhallaHttpResponse(val success: Boolean,
                           val httpCode: Int,
                           val lastModified: Long,
                           val body: ByteArray?) {
    /**
     * Failure responses always carry lastModified 0 and a null body; httpCode is 0 unless the
     * caller passes one.
     */
    companion object {
        /**
         * Creates a default failure response for the given code with null data.
         */
        fun failure(httpCode: Int = 0) = ValhallaHttpResponse(
                success = false,
                httpCode = httpCode,
                lastModified = 0,
                body = null
        )
    }
}
