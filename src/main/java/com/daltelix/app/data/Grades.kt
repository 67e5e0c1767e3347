/*
 * Serializable pair of upgrade and downgrade counts, each null when absent.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Grades(
    val upgrades: Int? = null,
    val downgrades: Int? = null,
)
