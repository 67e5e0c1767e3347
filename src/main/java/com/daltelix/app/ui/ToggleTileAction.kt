/*
 * Callback that passes the new on/off value with the fixed tile id to vm.setTile.
 */
package com.daltelix.app.ui

internal class ToggleTileAction(private val vm: ChartViewModel, private val id: String) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { vm.setTile(id, on) }
}
