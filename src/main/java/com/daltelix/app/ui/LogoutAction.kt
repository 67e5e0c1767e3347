/*
 * Launches a coroutine in the given scope that runs client.logout() and then onLoggedOut; an
 * exception from logout skips onLoggedOut.
 */
package com.daltelix.app.ui

import com.daltelix.app.data.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutAction(private val scope: CoroutineScope, private val client: ApiClient, private val onLoggedOut: () -> Unit) : () -> Unit {
    override fun invoke() {
        scope.launch { client.logout(); onLoggedOut() }
    }
}
