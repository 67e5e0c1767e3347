/*
 * Click callback that starts saveOverlays in the given coroutine scope, so the request runs
 * outside the caller.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState
import com.daltelix.app.data.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveOverlaysAction(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val vm: ChartViewModel,
    private val phone: Boolean,
    private val msgState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the message changes only when the save finishes.
        scope.launch { saveOverlays(api, vm, phone, msgState) }
    }
}
