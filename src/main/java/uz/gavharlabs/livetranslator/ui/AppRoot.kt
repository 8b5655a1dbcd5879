/*
 * Runs the app's navigation as a Compose back stack of Screen values, which starts at Live if
 * Prefs.introSeen is set and at Splash otherwise. push and pop change the stack and set the
 * direction flag that the AnimatedContent transition reads. Two effects watch LiveSession: a
 * finished meeting id pushes its detail screen, and the phase sets keep-screen-on on the hosting
 * view.
 */
package uz.gavharlabs.livetranslator.ui

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import uz.gavharlabs.livetranslator.LiveSession
import uz.gavharlabs.livetranslator.Phase
import uz.gavharlabs.livetranslator.Prefs

@Composable
fun AppRoot() {
    // Navigation back stack; `forward` records the direction of the last move
    // so the transition can slide the matching way.
    val stack = remember { mutableStateListOf<Screen>(if (Prefs.introSeen) Screen.Live else Screen.Splash) }
    val forward = remember { mutableStateOf(true) }
    val push: (Screen) -> Unit = remember { { forward.value = true; stack.add(it) } }
    // pop does nothing while one screen remains, so the stack is never empty; stack.last() below
    // would throw on an empty list.
    val pop: () -> Unit = remember { { if (stack.size > 1) { forward.value = false; stack.removeAt(stack.lastIndex) } } }

    // A finished call opens its detail screen, then the one-shot flag is cleared.
    val finished by LiveSession.finishedMeetingId.collectAsState()
    LaunchedEffect(finished) {
        // Resetting to null reruns the effect with a null key, which does nothing, so one id opens
        // its detail only once.
        finished?.let { push(Screen.Detail(it)); LiveSession.finishedMeetingId.value = null }
    }

    // Keep the screen on while a session is not idle.
    val phase by LiveSession.phase.collectAsState()
    val view: View = LocalView.current
    // Keyed on phase, so the flag is set again on each phase change; onDispose is empty, so the
    // last value stays.
    DisposableEffect(phase) {
        view.keepScreenOn = phase != Phase.IDLE
        onDispose {}
    }

    // Disabled at the root, so the system handles back there.
    BackHandler(enabled = stack.size > 1, onBack = { pop() })

    val c = G.c
    Surface(color = c.bg, contentColor = c.text, modifier = Modifier.fillMaxSize()) {
        // Offsets scale with width: at 1000 px, a forward move enters from +200 and the old screen
        // leaves toward -125; back moves mirror this.
        AnimatedContent(
            targetState = stack.last(),
            transitionSpec = {
                // Slide in the direction the user navigated.
                val dir = if (forward.value) 1 else -1
                (slideInHorizontally(tween(300)) { it * dir / 5 } +
                    fadeIn(tween(300))) togetherWith
                    (slideOutHorizontally(tween(240)) { -it * dir / 8 } +
                        fadeOut(tween(200)))
            },
            label = "nav",
        ) { screen ->
            when (screen) {
                // Clearing the stack means back from Live never returns to Splash.
                Screen.Splash -> SplashScreen(onStart = {
                    Prefs.introSeen = true
                    forward.value = true
                    stack.clear(); stack.add(Screen.Live)
                })
                Screen.Live -> LiveScreen(onHistory = { push(Screen.History) }, onSettings = { push(Screen.Settings) })
                Screen.History -> HistoryScreen(onBack = pop, onOpen = { push(Screen.Detail(it)) })
                Screen.Settings -> SettingsScreen(onBack = pop, onAbout = { push(Screen.About) })
                Screen.About -> AboutScreen(onBack = pop)
                is Screen.Detail -> DetailScreen(screen.id, onBack = pop)
            }
        }
    }
}
