/*
 * Exposes Glossary.plainReason as a function value mapping reason strings to display text.
 */
package com.daltelix.app.ui

import com.daltelix.app.domain.Glossary

private object PlainReasonMapper : (String) -> CharSequence {
    /**
     * plainReason must return a CharSequence subtype for this override to compile.
     */
    override fun invoke(reason: String) = Glossary.plainReason(reason)
}
