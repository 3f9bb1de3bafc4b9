package ru.fentatix.motopunkt

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ru.fentatix.motopunkt.ui.ThemeState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Session and theme load before setContent so the first composition already sees them.
        MpApi.loadSession(this)
        ThemeState.load(this)
        setContent { MpRootScreen() }
    }

    // Переприменить тему при изменении конфигурации
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Theme is re-applied after super, using the new configuration.
        ThemeState.apply(applicationContext)
    }
}
