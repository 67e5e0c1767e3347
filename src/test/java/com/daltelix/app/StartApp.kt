package com.daltelix.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test

/**
 * The README's start of the app: the stand-in server, then MainActivity launched from the manifest's
 * launcher entry in its host (Robolectric); waits for the first screen and prints what it shows.
 * Its name matches no test pattern, so the test command leaves it out.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        println("Stand-in DalteLix service at ${server.baseUrl} (start account demo / Demo-Chart-2024)")
        launch()
        waitForText("Username")
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        println("First screen shows: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
    }
}
