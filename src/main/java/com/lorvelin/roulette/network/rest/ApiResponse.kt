/*
 * Generic server reply envelope whose success depends only on its status string matching
 * API_STATUS_SUCCESS.
 */
package com.lorvelin.roulette.network.rest

const val API_STATUS_SUCCESS = "success"

data class ApiResponse<out T>(
    val status: String,
    val code: Int,
    val message: String,
    val result: T
) {
    fun isSuccess(): Boolean = status == API_STATUS_SUCCESS
}
