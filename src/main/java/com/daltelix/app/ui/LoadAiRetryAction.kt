/*
 * Does the same as LoadAiAction: each invocation calls loadAi again.
 */
package com.daltelix.app.ui

internal class LoadAiRetryAction(private val vm: ChartViewModel) : () -> Unit {
    override fun invoke() {
        vm.loadAi()
    }
}
