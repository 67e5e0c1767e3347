package com.daltelix.app.ui

/**
 * Validates the sign-up input locally before the request, so the user
 * immediately sees what is wrong. Returns the first error message or
 * null when everything is OK.
 */
object SignupRules {
    /**
     * Checked against the trimmed name: 3 to 32 of letters, digits, underscore, dot or hyphen.
     */
    private val USER = Regex("^[A-Za-z0-9_.\\-]{3,32}$")
    private val MAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun check(u: String, e: String, p: String, p2: String, terms: Boolean): String? = when {
        !USER.matches(u.trim()) -> "Username: 3-32 characters a-z 0-9 _ . -"
        // Length limit uses the untrimmed string, so surrounding spaces count toward 254.
        !MAIL.matches(e.trim()) || e.length > 254 -> "Please enter a valid e-mail address"
        p.length < 10 -> "Password: at least 10 characters"
        p != p2 -> "The passwords do not match"
        !terms -> "Please accept the terms to create an account"
        else -> null
    }
}
