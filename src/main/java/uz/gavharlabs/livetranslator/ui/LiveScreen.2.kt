package uz.gavharlabs.livetranslator.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import uz.gavharlabs.livetranslator.LiveSession
import uz.gavharlabs.livetranslator.Phase
import uz.gavharlabs.livetranslator.Prefs
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.tr

private fun sourceLang(s: MutableState<String>) = s.value

private fun targetLang(s: MutableState<String>) = s.value

private fun onLangSelected(
    src: MutableState<String>, dst: MutableState<String>, newSrc: String, newDst: String,
) {
    setSourceLang(src, newSrc)
    setTargetLang(dst, newDst)
    // The on-screen state changes first, then both languages are saved, so the pair is always
    // stored together.
    Prefs.sourceLang = newSrc
    Prefs.targetLang = newDst
}

private fun onPermissionResult(context: Context, result: Map<String, Boolean>) {
    // The result map is ignored and only the microphone is re-checked, so a denied notification
    // permission still lets recording start.
    val granted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    if (granted) startRecording(context) else LiveSession.error.value = tr.micPermission
}

private fun onRecordClick(
    launchSetup: () -> Unit,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    phase: State<Phase>,
) {
    // Only IDLE starts and only RECORDING stops; a click in any other phase does nothing.
    when (phaseOf(phase)) {
        Phase.IDLE -> {
            // A blank API key sends the user to setup instead of recording, even when permissions
            // are already granted.
            if (Prefs.apiKey.isBlank()) launchSetup()
            else {
                val needed = mutableListOf(Manifest.permission.RECORD_AUDIO)
                // Notifications need a runtime permission from Android 13 on.
                if (Build.VERSION.SDK_INT >= 33)
                    needed += Manifest.permission.POST_NOTIFICATIONS
                // Only permissions not yet granted are requested, and the launcher is skipped
                // entirely when none are missing.
                val missing = needed.filter {
                    ContextCompat.checkSelfPermission(context, it) !=
                        PackageManager.PERMISSION_GRANTED
                }
                if (missing.isEmpty()) startRecording(context)
                else permissionLauncher.launch(missing.toTypedArray())
            }
        }
        Phase.RECORDING -> LiveSession.stop()
        else -> Unit
    }
}

// ─── Error banner ───────────────────────────────────────────────────────────

@Composable
private fun AnimatedVisibilityScope.errorBannerContent(
    error: State<String?>,
) {
    // A null error shows as empty text instead of skipping the banner.
    ErrorBanner(errorText(error) ?: "")
}

private fun toggleSpeak(speak: State<Boolean>) =
    LiveSession.setSpeak(!isSpeakOn(speak))

// ─── Key setup banner ───────────────────────────────────────────────────────

@Composable
private fun KeyBanner(onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    val base = Brand.indigo
    val accent = Brand.violet
    // The shadow is drawn before the clip so it falls outside the rounded shape, and the click
    // comes after the clip so its ripple stays inside it.
    Row(
        Modifier.fillMaxWidth()
            .shadow(14.dp, shape, ambientColor = base, spotColor = base)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(base.copy(alpha = 0.95f), accent.copy(alpha = 0.90f))))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center,
        ) { GIcon(R.drawable.g_key, Color(0xFF15132B), 22.dp) }
        Spacer(Modifier.width(14.dp))
        // The weight makes the text take the remaining width, which keeps the arrow at the
        // trailing edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(tr.addKey, style = ts(18, 700), color = Color.White)
            Text(tr.addKeySub, style = ts(15, 500),
                color = Color.White.copy(alpha = 0.85f))
        }
        GIcon(R.drawable.g_arrow_right, Color.White, 22.dp)
    }
}
