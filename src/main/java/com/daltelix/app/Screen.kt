package com.daltelix.app

/** Top-level navigation screens. */
enum class Screen { Splash, Login, Signup, Chart, Watchlist, Settings }
