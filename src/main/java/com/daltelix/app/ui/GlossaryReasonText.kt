/*
 * Same mapping as GlossaryReasonPlain: each string goes straight to Glossary.plainReason.
 */
package com.daltelix.app.ui

import com.daltelix.app.domain.Glossary

internal class GlossaryReasonText : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = Glossary.plainReason(it)
}
