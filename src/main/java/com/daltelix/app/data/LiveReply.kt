/*
 * Models one decoded live reply: a symbol's latest price, the time given for that price, and a
 * bar.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON that leaves out any key still decodes.
 */
@Serializable
data class LiveReply(
    val symbol: String? = null,
    val timeframe: String? = null,
    val status: String? = null,
    @SerialName("newest_closed_t") val newestClosedT: Long? = null,
    val price: Double? = null,
    @SerialName("price_time_utc") val priceTimeUtc: String? = null,
    val bar: Bar? = null,
    @SerialName("from_quote") val fromQuote: Boolean? = null,
)
