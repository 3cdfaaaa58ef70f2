/*
 * Reply envelope with no result payload, checked for success the same way as ApiResponse.
 */
package com.lorvelin.roulette.network.rest

data class EmptyApiResponse(
    val status: String,
    val code: Int,
    val message: String
) {
    fun isSuccess(): Boolean = status == API_STATUS_SUCCESS
}
