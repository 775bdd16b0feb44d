/*
 * On creation, enables edge-to-edge drawing, builds an AppState from the application context and
 * passes it to the WelleLioApp Compose root.
 */
package io.wellelio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import io.wellelio.app.data.AppState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val state = AppState(applicationContext)
        setContent { WelleLioApp(state) }
    }
}
