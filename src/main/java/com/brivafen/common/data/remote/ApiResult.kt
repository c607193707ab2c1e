/*
 * Success and Failure are the only cases, so a when over ApiResult needs no else.
 */
package com.brivafen.common.data.remote

/** Outcome of one call to the family server: the decoded body, or a message to show. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Failure(val message: String) : ApiResult<Nothing>()
}
