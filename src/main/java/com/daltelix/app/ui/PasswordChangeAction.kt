/*
 * Validates a password change form held in Compose MutableState fields, then submits it through
 * ApiClient in a coroutine and writes the outcome back into those same states. Checks run in order
 * and stop at the first failure, so pwMsg shows one message at a time.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PasswordChangeAction(private val scope: CoroutineScope, private val pwOk: MutableState<Boolean>, private val cur: MutableState<String>, private val pwMsg: MutableState<String>, private val new1: MutableState<String>, private val new2: MutableState<String>, private val client: ApiClient) : () -> Unit {
    override fun invoke() {
        // Reset first so an earlier success never shows during a new attempt, even one rejected
        // locally.
        pwOk.value = false
        if (cur.value.isEmpty()) {
            pwMsg.value = "Enter your current password"; return
        }
        // new2 needs no length check of its own because it must equal new1 next.
        if (new1.value.length < 10) {
            pwMsg.value = "New password: at least 10 characters"; return
        }
        if (new1.value != new2.value) {
            pwMsg.value = "The passwords do not match"; return
        }
        scope.launch {
            when (val r = client.changePassword(cur.value, new1.value)) {
                is ApiResult.Ok -> {
                    pwOk.value = true
                    pwMsg.value = "Password changed. Other devices were signed out."
                    // Fields are cleared only on success; on error the user's input stays for
                    // correction.
                    cur.value = ""; new1.value = ""; new2.value = ""
                }
                is ApiResult.Err -> pwMsg.value =
                    r.message + (r.feedback?.let { f ->
                        val bits = listOfNotNull(
                            f.warning?.takeIf { it.isNotBlank() }
                        ) + f.suggestions
                        // A non-blank warning comes first, then every suggestion, space-joined
                        // after one leading space; message "Weak", warning "Too short",
                        // suggestions ["Add words"] gives "Weak Too short Add words".
                        bits.joinToString(" ", prefix = " ")
                    } ?: "")
            }
        }
    }
}
