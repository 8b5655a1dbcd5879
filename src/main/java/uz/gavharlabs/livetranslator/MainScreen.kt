package uz.gavharlabs.livetranslator

import androidx.compose.runtime.Composable
import uz.gavharlabs.livetranslator.ui.AppRoot
import uz.gavharlabs.livetranslator.ui.AppTheme

/** The activity's whole content: the themed navigation root. */
@Composable
fun MainScreen() = AppTheme { AppRoot() }
