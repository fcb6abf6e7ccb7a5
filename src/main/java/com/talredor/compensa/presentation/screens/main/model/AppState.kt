package com.talredor.compensa.presentation.screens.main.model

/**
 * Where the app stands in its lifecycle, as BaseActivity tracks it.
 */
enum class AppState {
    ACTIVE,
    INACTIVE,
    BACKGROUND
}
