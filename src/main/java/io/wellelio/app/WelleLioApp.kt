/*
 * Chooses a TV layout or a phone/tablet layout at the app root, and wraps either one in the theme
 * and animated background set by the user's accent and motion settings. The mobile shell keeps a
 * selected tab and a stack of routes pushed on top of it. While the stack has entries, its top
 * route is drawn instead of the tab screen, and the system back gesture pops it. Screens push
 * routes through callbacks such as openThread. One shared body function renders the content inside
 * either a side rail (at least 720 dp wide) or a bottom-bar scaffold.
 */
package io.wellelio.app

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import io.wellelio.app.data.AppState
import io.wellelio.app.ui.AuroraBackground
import io.wellelio.app.ui.AskScreen
import io.wellelio.app.ui.BriefScreen
import io.wellelio.app.ui.BrowseScreen
import io.wellelio.app.ui.DetailScreen
import io.wellelio.app.ui.SavedScreen
import io.wellelio.app.ui.SearchScreen
import io.wellelio.app.ui.SettingsScreen
import io.wellelio.app.ui.TopicScreen
import io.wellelio.app.ui.TvShell
import io.wellelio.app.ui.WireScreen
import io.wellelio.app.ui.WelleLioTheme
import io.wellelio.app.ui.accentColor
import io.wellelio.app.ui.gwInkDim
import io.wellelio.app.ui.gwPanel

/**
 * Returns true if the UI mode service reports television mode. Otherwise it falls back to whether
 * the package manager declares the leanback feature, and a null service from the safe cast goes
 * straight to that feature check.
 */
fun isTelevision(context: Context): Boolean {
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}

@Composable
fun WelleLioApp(state: AppState) {
    val context = LocalContext.current
    // remember runs the device check only on first composition, so the chosen shell stays fixed
    // while this composition lives.
    val tv = remember { isTelevision(context) }
    val accent = accentColor(state.settings.accent)
    WelleLioTheme(state.settings.accent) {
        // Ambient animation runs only when the ambient setting is on and reduced motion is off.
        AuroraBackground(accent, ambient = state.settings.ambient && !state.settings.reducedMotion) {
            if (tv) TvShell(state) else MobileShell(state)
        }
    }
}

@Composable
fun MobileShell(state: AppState) {
    val accent = accentColor(state.settings.accent)
    val config = LocalConfiguration.current
    // For example, an 800 dp wide window gets the rail layout and a 411 dp one gets the bottom
    // bar; a configuration change such as rotation can flip this.
    val wide = config.screenWidthDp >= 720

    var tab by remember { mutableStateOf(Tab.Wire) }
    // Back stack of routes opened on top of the current tab
    val stack = remember { mutableStateListOf<Route>() }
    // The handler is enabled only while routes are stacked, so an empty stack lets back fall
    // through to default handling and removeLast is never called on an empty list.
    BackHandler(enabled = stack.isNotEmpty()) { stack.removeLast() }
    // This one callback is handed to several screens, so any of them can push a thread detail by
    // id over whatever is showing.
    val openThread: (String) -> Unit = { id -> stack.add(Route.Thread(id)) }

    @Composable
    fun body(modifier: Modifier = Modifier) {
        // Only the top route is drawn, and lower entries stay put so popping returns to them in
        // order.
        val r = stack.lastOrNull()
        if (r != null) {
            when (r) {
                is Route.Thread -> DetailScreen(r.id, state, accent, { stack.removeLast() }, modifier)
                is Route.Topic -> TopicScreen(state, accent, r.title, r.tag, r.maker, openThread, { stack.removeLast() }, modifier)
                // Brief and Ask get no close callback here, so they are left only through the
                // system back handler.
                Route.Brief -> BriefScreen(state, accent, openThread, modifier)
                Route.Ask -> AskScreen(state, accent, modifier)
            }
        } else {
            when (tab) {
                Tab.Wire -> WireScreen(state, accent, wide, openThread, modifier)
                // A tag tap opens a topic titled with the tag text. A maker tap looks up the
                // publisher with a matching slug for its display name and falls back to the raw
                // slug, so slug "x" with no match gets the title "x".
                Tab.Browse -> BrowseScreen(
                    state, accent,
                    onOpenTag = { stack.add(Route.Topic(title = it)) },
                    onOpenMaker = { slug -> stack.add(Route.Topic(title = state.publishers.firstOrNull { it.slug == slug }?.display ?: slug, maker = slug)) },
                    modifier,
                )
                Tab.Search -> SearchScreen(state, accent, openThread, modifier)
                // From an empty saved list the user can jump straight to the Browse tab.
                Tab.Saved -> SavedScreen(state, accent, openThread, onBrowse = { tab = Tab.Browse }, modifier)
                Tab.You -> SettingsScreen(state, accent, modifier, onOpenBrief = { stack.add(Route.Brief) }, onOpenAsk = { stack.add(Route.Ask) })
            }
        }
    }

    if (wide) {
        // two-pane: rail + content
        Row(Modifier.fillMaxSize()) {
            NavigationRail(containerColor = gwPanel.copy(alpha = 0.92f)) {
                Tab.entries.forEach { t ->
                    NavigationRailItem(
                        selected = tab == t,
                        onClick = { stack.clear(); tab = t },
                        icon = { Icon(t.icon, contentDescription = t.label) },
                        label = { Text(t.label, style = MaterialTheme.typography.labelSmall) },
                        colors = NavigationRailItemDefaults.colors(
                            selectedIconColor = accent, selectedTextColor = accent,
                            indicatorColor = accent.copy(alpha = 0.16f),
                            unselectedIconColor = gwInkDim, unselectedTextColor = gwInkDim,
                        ),
                    )
                }
            }
            // weight(1f) gives the content all the width the rail leaves.
            Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                body()
            }
        }
    } else {
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                if (stack.isEmpty()) {
                    // The bar exists only while the stack is empty, so a tab click can't happen
                    // with a route open, which is why these clicks don't clear the stack.
                    NavigationBar(containerColor = gwPanel.copy(alpha = 0.96f)) {
                        Tab.entries.forEach { t ->
                            NavigationBarItem(
                                selected = tab == t,
                                onClick = { tab = t },
                                icon = { Icon(t.icon, contentDescription = t.label) },
                                label = { Text(t.label, style = MaterialTheme.typography.labelSmall) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = accent, selectedTextColor = accent,
                                    indicatorColor = accent.copy(alpha = 0.16f),
                                    unselectedIconColor = gwInkDim, unselectedTextColor = gwInkDim,
                                ),
                            )
                        }
                    }
                }
            },
        ) { inner ->
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
                // padding(inner) keeps the content clear of the bottom bar that Scaffold reserves
                // space for.
                body()
            }
        }
    }
}
