/*
 * Holds a call's outcome: either a value with its status, or a failure with its details.
 */
package com.daltelix.app.data

sealed class ApiResult<out T> {
    data class Ok<T>(val value: T, val code: Int = 200) : ApiResult<T>()
    data class Err(
        val code: Int,
        val message: String,
        val errCode: String? = null,
        val retryAfterS: Int? = null,
        val feedback: PasswordFeedback? = null,
    ) : ApiResult<Nothing>()

    /**
     * Any Err yields null.
     */
    fun getOrNull(): T? = (this as? Ok)?.value
}
