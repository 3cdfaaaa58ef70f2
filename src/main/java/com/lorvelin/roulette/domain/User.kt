/*
 * Player profile; only lastName may be absent.
 */
package com.lorvelin.roulette.domain

data class User(
        val id: Long,
        val firstName: String,
        val lastName: String?,
        val rating: Int,
        val avatar: String,
        val isAnonymous: Boolean

)
