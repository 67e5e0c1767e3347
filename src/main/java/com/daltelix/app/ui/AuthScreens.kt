/*
 * Builds the splash, sign-in and sign-up screens with Jetpack Compose. Each screen keeps its form
 * in remembered MutableState objects and hands them to callback wrappers, and loginSubmit and
 * signupSubmit do the button work. Each submit checks the input, sets busy, starts a coroutine on
 * the screen's scope, calls ApiClient and writes the result back into the same state objects, so
 * the screen recomposes with the outcome. Sign-up first fetches a token once, keeps its button
 * disabled until the token arrives, and on submit waits until that token is at least 3.5 s old.
 */
package com.daltelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.ApiResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A centred logo above a progress indicator, with no state and no callbacks.
 */
@Composable
fun SplashScreen() {
    Box(
        Modifier
            .fillMaxSize()
            .background(C.bg),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Logo(height = 64.dp)
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator(color = C.accent)
        }
    }
}

/**
 * Shared layout for both forms: the title is drawn inside the card before the caller's content,
 * which runs in a Column spaced 10dp apart.
 */
@Composable
private fun AuthFrame(title: String, content: @Composable () -> Unit) {
    // imePadding keeps the form above the soft keyboard, and the scroll lets a tall form fit on a
    // short screen.
    Box(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .imePadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width only up to 460dp, and
        // padding comes after verticalScroll, so the padding scrolls with the content.
        Column(
            Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))
            Logo(height = 56.dp)
            Spacer(Modifier.height(20.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(C.card, RoundedCornerShape(12.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
                content = {
                    Text(title, color = C.text, fontSize = 20.sp)
                    content()
                }
            )
        }
    }
}

/**
 * A non-null notice appears in the error line when the screen opens.
 */
@Composable
fun LoginScreen(
    api: ApiClient,
    notice: String?,
    onSignedIn: () -> Unit,
    onSignup: () -> Unit
) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // remember has no keys, so notice is read only on first composition, and a different notice
    // passed later is not shown while this screen stays composed.
    val error = remember { mutableStateOf(notice ?: "") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AuthFrame("Sign in") {
        OutlinedTextField(
            value = username.value,
            onValueChange = LoginUsernameChanged(username),
            label = { Text("Username") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
            singleLine = true
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = LoginPasswordChanged(password),
            label = { Text("Password") },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            singleLine = true
        )
        if (error.value.isNotEmpty()) {
            Text(error.value, color = C.down, fontSize = 13.sp)
        }
        // Disabling the button while busy stops a second tap from starting another login while one
        // is in flight.
        Button(
            onClick = LoginSubmitAction(scope, username, password, error, busy, api, onSignedIn),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            colors = ButtonDefaults.buttonColors(containerColor = C.up, contentColor = C.bg),
            content = LoginButtonLabel(busy)
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Muted("No account yet?")
            TextButton(onClick = onSignup) { Text("Create one", color = C.accent) }
        }
        Muted("Analysis only - no orders, no broker, no alerts, not financial advice.", 11)
    }
}

/** The Sign in button's work, called through LoginSubmitAction. */
internal fun loginSubmit(
    scope: CoroutineScope,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
    api: ApiClient,
    onSignedIn: () -> Unit,
) {
    // These are delegated properties, so reads and writes go through the state objects, and
    // assigning error or busy here updates the screen.
    val username by usernameState
    val password by passwordState
    var error by errorState
    var busy by busyState
    // A username made only of spaces is rejected, but the password is checked only for emptiness,
    // so a password of spaces passes. The username is trimmed when sent and the password is not.
    if (username.isBlank() || password.isEmpty()) {
        error = "Enter your username and password"
        return
    }
    // busy is set before the launch and cleared after either result. On success onSignedIn runs
    // before busy is cleared.
    busy = true
    error = ""
    scope.launch {
        when (val res = api.login(username.trim(), password)) {
            is ApiResult.Ok -> onSignedIn()
            is ApiResult.Err -> error = res.message
        }
        busy = false
    }
}

@Composable
fun SignupScreen(api: ApiClient, onBack: () -> Unit) {
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val password2 = remember { mutableStateOf("") }
    val terms = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val hints = remember { mutableStateOf<List<String>>(emptyList()) }
    val done = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The sign-up token and the time it was fetched; submit waits until
    // the token is old enough before sending the form.
    val token = remember { mutableStateOf<String?>(null) }
    // Stays 0 until a token arrives. The button is disabled while token is null, so the wait is
    // never measured from 0.
    val tokenAt = remember { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()

    // LaunchedEffect(Unit) runs once when the screen enters composition, not on recomposition. If
    // the fetch fails, token stays null, the button stays disabled and the message is shown.
    LaunchedEffect(Unit) {
        when (val res = api.signupToken()) {
            is ApiResult.Ok -> {
                token.value = res.value
                tokenAt.longValue = System.currentTimeMillis()
            }
            is ApiResult.Err -> error.value = res.message
        }
    }

    AuthFrame("Create account") {
        // Once done holds a message, the form is replaced by that message and a back button.
        // return@AuthFrame skips the rest of the lambda, and the typed values stay remembered.
        if (done.value != null) {
            Text(done.value!!, color = C.up, fontSize = 14.sp)
            Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back to sign in") }
            return@AuthFrame
        }
        OutlinedTextField(value = username.value, onValueChange = SignupUsernameChanged(username),
            label = { Text("Username") }, placeholder = { Text("Choose a username") },
            modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = email.value, onValueChange = SignupEmailChanged(email),
            label = { Text("Email") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
        OutlinedTextField(value = password.value, onValueChange = SignupPasswordChanged(password),
            label = { Text("Password") }, placeholder = { Text("Choose a strong password") },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        OutlinedTextField(value = password2.value, onValueChange = SignupPassword2Changed(password2),
            label = { Text("Repeat password") }, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = terms.value, onCheckedChange = SignupTermsChanged(terms))
            Text("I understand DalteLix is analysis only - no orders, no broker, no alerts, not financial advice.",
                color = C.text, fontSize = 12.sp)
        }
        if (error.value.isNotEmpty()) Text(error.value, color = C.down, fontSize = 13.sp)
        // Each hint is drawn as its own bulleted line below the error.
        hints.value.forEach { Text("\u2022 $it", color = C.warn, fontSize = 12.sp) }
        Button(
            onClick = SignupSubmitAction(scope, hints, username, email, password, password2,
                terms, error, token, busy, api, tokenAt, done),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && token.value != null,
            colors = ButtonDefaults.buttonColors(containerColor = C.up, contentColor = C.bg),
            content = SignupButtonLabel(busy)
        )
        TextButton(onClick = onBack) { Text("Back to sign in", color = C.accent) }
    }
}

/** The Create account button's work, called through SignupSubmitAction. */
internal fun signupSubmit(
    scope: CoroutineScope,
    hintsState: MutableState<List<String>>,
    usernameState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    password2State: MutableState<String>,
    termsState: MutableState<Boolean>,
    errorState: MutableState<String>,
    tokenState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    api: ApiClient,
    tokenAtState: MutableLongState,
    doneState: MutableState<String?>,
) {
    var hints by hintsState
    val username by usernameState
    val email by emailState
    val password by passwordState
    val password2 by password2State
    val terms by termsState
    var error by errorState
    var token by tokenState
    var busy by busyState
    var tokenAt by tokenAtState
    var done by doneState
    // Old server hints are cleared on every press so they never sit under a new error.
    hints = emptyList()
    // A non-empty result from SignupRules.check stops the submit. A null result becomes "" and
    // clears any earlier error.
    error = SignupRules.check(username, email, password, password2, terms) ?: ""
    if (error.isNotEmpty()) return
    // Copying the token into a local gives a smart cast and pins the token value that is sent,
    // even if the state changes during the delay.
    val tk = token
    if (tk == null) {
        error = "Sign-up is not available right now"
        return
    }
    busy = true
    scope.launch {
        // Wait until the token is at least 3.5 s old.
        val stall = 3500 - (System.currentTimeMillis() - tokenAt)
        if (stall > 0) delay(stall)
        when (val res = api.signup(username.trim(), email.trim(), password, password2, terms, tk)) {
            is ApiResult.Ok -> {
                // With no server message and a status other than "active", done becomes "Your
                // account is waiting for approval. We will activate it after a quick review - then
                // sign in."
                done = (res.value.message ?: "Your account is waiting for approval") + "." +
                    if (res.value.status == "active") " You can sign in now."
                    else " We will activate it after a quick review - then sign in."
            }
            is ApiResult.Err -> {
                // A 429 shows fixed text whatever the server message says. Any other error shows
                // the server message.
                error = if (res.code == 429) "Too many sign-up attempts - please try again later."
                        else res.message
                // A non-blank warning comes first, then any suggestions. A blank warning with
                // suggestions ["a", "b"] gives ["a", "b"].
                hints = listOfNotNull(
                    res.feedback?.warning?.takeIf { it.isNotBlank() }
                ) + (res.feedback?.suggestions ?: emptyList())
                // After this rejection fetch a new token so the form
                // can be fixed and sent again.
                if (res.code == 400 && res.errCode == "AUTH" &&
                    res.message.startsWith("Could not")) {
                    // The new tokenAt restarts the 3.5 s wait, so the next submit is measured from
                    // this fetch.
                    when (val fresh = api.signupToken()) {
                        is ApiResult.Ok -> {
                            token = fresh.value
                            tokenAt = System.currentTimeMillis()
                        }
                        is ApiResult.Err -> Unit // keep the old token
                    }
                }
            }
        }
        // busy is cleared only after the result and any token refresh, so the button stays
        // disabled through the refresh.
        busy = false
    }
}
