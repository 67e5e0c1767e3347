/*
 * Bundles chart drawings, sorted by kind, into one value; lines use HLine, and near holds plain
 * numbers.
 */
package com.daltelix.app.chart

import com.daltelix.app.data.Drawing

/**
 * As a data class, overlays with equal lists compare equal, and copy swaps one group while keeping
 * the others.
 */
data class Overlay(
    val zones: List<Drawing>,
    val lines: List<HLine>,
    val polylines: List<Drawing>,
    val cones: List<Drawing>,
    val hcones: List<Drawing>,
    val markers: List<Drawing>,
    val events: List<Drawing>,
    val vlines: List<Drawing>,
    val ptbands: List<Drawing>,
    val vprofiles: List<Drawing>,
    val orderBlocks: List<Drawing>,
    val near: List<Double>,
)
