/*
 * Models a call outcome; Error, typed Nothing, fits any ApiResult<T> through out-covariance.
 */
package com.lorbevan.aichat

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val message: String) : ApiResult<Nothing>()
}
