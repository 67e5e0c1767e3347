/*
 * Robolectric-run checks of the data layer's rules. ApiClient.errorOf turns a status, a body and a
 * Retry-After value into ApiResult.Err. ApiClient.extractSignupToken reads the token from the
 * sign-up form HTML. PersistentCookieJar over a MemoryCookieStore is tested across a restart and a
 * logout. LocalStore is tested through its recent and watch list flows. Robolectric supplies the
 * application context that LocalStore needs.
 */
package com.daltelix.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the data layer's jobs rest on: error mapping, sign-up token, session cookies, lists. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {

    @Test
    fun errorOfKeepsStatusServerCodeRetryAfterAndFeedback() {
        // The third argument is the Retry-After text. "7" becomes retryAfterS = 7 and appears in
        // the message.
        val busy = ApiClient.errorOf(429, "", "7")
        assertEquals(ApiResult.Err(429, "Busy - try again in 7", retryAfterS = 7), busy)
        // With no Retry-After and an empty JSON body, the message says 5 and retryAfterS keeps its
        // default.
        assertEquals(ApiResult.Err(429, "Busy - try again in 5"), ApiClient.errorOf(429, "{}"))

        // The body's detail becomes the message and its code becomes errCode.
        val auth = ApiClient.errorOf(401, """{"detail":"Wrong username or password","code":"AUTH"}""")
        assertEquals(ApiResult.Err(401, "Wrong username or password", errCode = "AUTH"), auth)

        // A list-shaped detail is reduced to the field named in loc, without the body prefix.
        val invalid = ApiClient.errorOf(422, """{"detail":[{"loc":["body","email"],"msg":"bad"}]}""")
        assertEquals("Please check the fields: email", invalid.message)
        // A body that is not JSON falls back to "HTTP" followed by the status.
        assertEquals("HTTP 502", ApiClient.errorOf(502, "<html>bad gateway</html>").message)

        // The feedback object becomes a PasswordFeedback, and the unknown key "extra" is ignored.
        val weak = ApiClient.errorOf(400,
            """{"detail":"Password too weak","code":"WEAK_PASSWORD","feedback":{"score":1,"warning":"Too common","suggestions":["Add a word"],"extra":0}}""")
        assertEquals("WEAK_PASSWORD", weak.errCode)
        assertEquals(PasswordFeedback(1, "Too common", listOf("Add a word")), weak.feedback)
    }

    @Test
    fun signupTokenIsReadInAnyAttributeOrderButNotBlankOrPlaceholder() {
        // The input is found whatever the order of its attributes.
        assertEquals("abc", ApiClient.extractSignupToken("""<form><input type="hidden" name="token" value="abc"></form>"""))
        assertEquals("xyz", ApiClient.extractSignupToken("""<input value="xyz" type="hidden" name="token" />"""))
        // An empty value, an unfilled template marker, or an input with another name all give null
        // instead of a token.
        assertNull(ApiClient.extractSignupToken("""<input type="hidden" name="token" value="">"""))
        assertNull(ApiClient.extractSignupToken("""<input type="hidden" name="token" value="__FORM_TOKEN__">"""))
        assertNull(ApiClient.extractSignupToken("""<input type="text" name="username" value="abc">"""))
    }

    @Test
    fun sessionCookieSurvivesARestartAndLogoutClearsIt() = runBlocking {
        // Nothing listens on port 1 at localhost, so the logout below is sure to fail at the
        // network level.
        val url = "http://localhost:1/auth/login".toHttpUrl()
        val store = MemoryCookieStore()
        val jar = PersistentCookieJar(store)
        assertFalse(jar.hasSession())
        // The value itself contains '='. The jar splits each stored pair at its first '=', so the
        // value comes back whole.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "dlx_session=s3cr=t; Path=/; HttpOnly")!!))
        assertTrue(jar.hasSession())

        // A new jar over the same store, as after a restart, sends the saved cookie.
        val restored = PersistentCookieJar(store)
        assertTrue(restored.hasSession())
        val sent = restored.loadForRequest("http://localhost:1/api/meta".toHttpUrl()).single()
        assertEquals("dlx_session" to "s3cr=t", sent.name to sent.value)

        // Logout clears the cookies even when the server cannot be reached.
        val r = ApiClient("http://localhost:1", restored).logout()
        assertTrue(r is ApiResult.Err)
        assertFalse(restored.hasSession())
        assertFalse(PersistentCookieJar(store).hasSession())
    }

    @Test
    fun recentAndWatchListsThroughTheStoreFlows() = runBlocking {
        // clearAll runs first because the store's data can outlast a single test.
        val store = LocalStore(ApplicationProvider.getApplicationContext())
        store.clearAll()
        // The repeated AAPL moves back to the front instead of being listed twice.
        for (t in listOf("AAPL", "MSFT", "AAPL")) store.addRecent(t)
        assertEquals(listOf("AAPL", "MSFT"), store.recent.first())
        store.clearRecent()
        assertEquals(emptyList<String>(), store.recent.first())

        // Toggling SPY twice adds it and then removes it, leaving only QQQ.
        for (t in listOf("SPY", "QQQ", "SPY")) store.toggleWatch(t)
        assertEquals(listOf("QQQ"), store.watchlist.first())
    }
}
