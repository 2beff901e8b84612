/*
 * Starts the Compose UI: onCreate takes the AppContainer held by the BebshaApplication instance,
 * then sets the content to the navigation graph built over that container, wrapped in
 * EvraBexTheme.
 */
package com.evrabex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evrabex.app.ui.navigation.BebshaAppNavigation
import com.evrabex.app.ui.theme.EvraBexTheme

/**
 * The launcher activity: the app's navigation graph, themed, over the Application's AppContainer.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appContainer = (application as BebshaApplication).appContainer
        setContent {
            EvraBexTheme { BebshaAppNavigation(appContainer) }
        }
    }
}
