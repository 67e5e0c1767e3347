/*
 * Serializable value that holds a ticker, a tf and a session, all three required strings.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Selection(val ticker: String, val tf: String, val session: String)
