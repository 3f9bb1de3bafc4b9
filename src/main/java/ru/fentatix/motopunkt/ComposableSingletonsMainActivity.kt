/*
 * Holds reusable composable lambdas as singleton fields: the app root wrapped in MotoPunktTheme,
 * plus the labels and prompt for an exit confirmation dialog.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.fentatix.motopunkt.ui.MotoPunktTheme
import ru.fentatix.motopunkt.ui.mpAccent

internal object ComposableSingletonsMainActivity {
    @JvmField
    val root: @Composable () -> Unit = {
        Root()
    }

    /**
     * Calls root inside MotoPunktTheme, so Root renders with the theme applied.
     */
    @JvmField
    val themedRoot: @Composable () -> Unit = {
        MotoPunktTheme {
            root()
        }
    }

    /**
     * The RowScope receiver lets these labels fill button content slots; only the exit label uses
     * mpAccent.
     */
    @JvmField
    val exitButtonText: @Composable RowScope.() -> Unit = {
        Text("Выйти", color = mpAccent)
    }

    @JvmField
    val stayButtonText: @Composable RowScope.() -> Unit = {
        Text("Остаться")
    }

    @JvmField
    val exitDialogText: @Composable () -> Unit = {
        Text("Выйти из МотоПункта?")
    }
}
