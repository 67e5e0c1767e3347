/*
 * No-argument callback that calls loadAi on the held ChartViewModel each invocation.
 */
package com.daltelix.app.ui

internal class LoadAiAction(private val vm: ChartViewModel) : () -> Unit {
    override fun invoke() {
        vm.loadAi()
    }
}
