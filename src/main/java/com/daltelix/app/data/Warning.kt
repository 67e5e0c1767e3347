/*
 * Serializable warning pairing a code with text, both optional and null by default.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Warning(val code: String? = null, val text: String? = null)
