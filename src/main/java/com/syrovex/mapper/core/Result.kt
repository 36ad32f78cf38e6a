/*
 * A three-way sealed result; Error and Loading are typed Result<Nothing>, so through covariance
 * they fit any Result<T> without a cast.
 */
package com.syrovex.mapper.core

/**
 * Outcome of a repository call: its data, the exception that stopped it, or still loading.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
    object Loading : Result<Nothing>()
}
