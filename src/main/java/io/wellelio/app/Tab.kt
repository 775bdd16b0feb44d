/*
 * Defines the five top-level tabs in declaration order, each pairing a display label with a filled
 * Material icon.
 */
package io.wellelio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

// Top-level tabs.
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Reordering these entries changes their ordinals and iteration order.
     */
    Wire("Wire", Icons.Filled.Home),
    Browse("Browse", Icons.Filled.List),
    Search("Search", Icons.Filled.Search),
    Saved("Saved", Icons.Filled.Star),
    You("You", Icons.Filled.Person),
}
