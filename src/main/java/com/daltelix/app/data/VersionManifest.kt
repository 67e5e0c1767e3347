/*
 * Holds a version manifest decoded from JSON, with manifestHash read from the manifest_hash key.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionManifest(
    val app: String? = null,
    @SerialName("manifest_hash") val manifestHash: String? = null
)
