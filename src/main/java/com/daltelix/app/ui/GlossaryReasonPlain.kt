/*
 * Wraps Glossary.plainReason as a String-to-CharSequence function object.
 */
package com.daltelix.app.ui

import com.daltelix.app.domain.Glossary

internal class GlossaryReasonPlain : (String) -> CharSequence {
    override fun invoke(c: String): CharSequence = Glossary.plainReason(c)
}
