package com.daltelix.app.data

import kotlinx.serialization.Serializable

/**
 * One /api/symbols entry: symbol, name, type (crypto, forex, futures, etf, index...) and exchange.
 */
@Serializable
data class SymbolRow(
    val s: String = "",
    val n: String? = null,
    val t: String? = null,
    val x: String? = null,
)
