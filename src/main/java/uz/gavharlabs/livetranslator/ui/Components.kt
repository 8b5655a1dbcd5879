package uz.gavharlabs.livetranslator.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin
import uz.gavharlabs.livetranslator.I18n
import uz.gavharlabs.livetranslator.Lang
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.tr

// Shared building blocks of the glass look: background, glass surfaces, buttons, small controls.

// ─── Background ─────────────────────────────────────────────────────────────────────────────────

/** Blob colours; translucent so overlapping blobs mix. */
val blobIndigo = Color(0xD9818CF8)
val blobViolet = Color(0xCCC084FC)
val blobCyan = Color(0xA638DCF0)
val blobPink = Color(0xB3F472B6)
val blobRose = Color(0xBFFDA4AF)

/**
 * Fills with c.bg, then paints each blob as a soft circle fading out from its centre. A blob's x
 * and y are the top-left corner of its square, in dp, and size is the square's side. Dark mode
 * dims the blobs through c.blobAlpha.
 */
@Composable
fun GlassBackground(blobs: List<Blob>, modifier: Modifier = Modifier) {
    val c = G.c
    Canvas(modifier.fillMaxSize()) {
        drawRect(c.bg)
        for (b in blobs) {
            val r = b.size.dp.toPx() / 2f
            val center = Offset(b.x.dp.toPx() + r, b.y.dp.toPx() + r)
            val color = b.color.copy(alpha = b.color.alpha * c.blobAlpha)
            drawCircle(
                Brush.radialGradient(
                    0f to color, 0.45f to color.copy(alpha = color.alpha * 0.55f), 1f to Color.Transparent,
                    center = center, radius = r,
                ),
                radius = r, center = center,
            )
        }
    }
}

// ─── Glass surfaces ─────────────────────────────────────────────────────────────────────────────

/** A glass surface: clipped to [shape], filled, with a 1 dp rim shading from edgeTop to edgeBottom. */
fun Modifier.glass(shape: Shape, fill: Color, edgeTop: Color, edgeBottom: Color): Modifier =
    clip(shape)
        .background(fill, shape)
        .border(1.dp, Brush.verticalGradient(listOf(edgeTop, edgeBottom)), shape)

/**
 * The standard glass card. [opaque] uses the near-solid fill, for cards floating over other
 * content; [tint], when given, replaces the fill.
 */
@Composable
fun Modifier.glassCard(corner: Dp, opaque: Boolean = false, tint: Color? = null): Modifier {
    val c = G.c
    return glass(RoundedCornerShape(corner), tint ?: if (opaque) c.fillStrong else c.fill, c.edgeTop, c.edgeBottom)
}

/** Fill for a highlighted card (see [glassCard]'s tint). */
@Composable
fun accentTint(): Color = G.c.accentPill

/** Fades the content out over the top [height], so scrolled text melts away at the edge. */
fun Modifier.fadeTop(height: Dp): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            val h = height.toPx()
            drawRect(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black), startY = 0f, endY = h),
                size = Size(size.width, h), blendMode = BlendMode.DstIn,
            )
        }

/** Fades the content out over the bottom [height]. */
fun Modifier.fadeBottom(height: Dp): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            val h = height.toPx()
            val top = size.height - h
            drawRect(
                Brush.verticalGradient(listOf(Color.Black, Color.Transparent), startY = top, endY = size.height),
                topLeft = Offset(0f, top), size = Size(size.width, h), blendMode = BlendMode.DstIn,
            )
        }

// ─── Logo and icons ─────────────────────────────────────────────────────────────────────────────

/**
 * The app mark: a rounded square in the logo gradient with three white sound bars. When
 * [animated], the bars rise and fall gently, one after another.
 */
@Composable
fun LogoMark(size: Dp, modifier: Modifier = Modifier, animated: Boolean = true) {
    // The phase is read only while drawing, so the animation redraws without recomposing.
    val phase = if (animated) {
        rememberInfiniteTransition("logo").animateFloat(
            0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "bars",
        )
    } else null
    Canvas(modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(Brand.logo)) {
        val heights = listOf(0.34f, 0.56f, 0.42f)
        val bar = this.size.width * 0.11f
        val gap = this.size.width * 0.08f
        var x = (this.size.width - bar * 3 - gap * 2) / 2f
        heights.forEachIndexed { i, base ->
            val t = phase?.value ?: 0f
            // Each bar swings ±15% of its height, a third of a cycle behind its left neighbour.
            val h = this.size.height * base * (1f + 0.15f * sin(2f * PI.toFloat() * (t - i / 3f)))
            drawRoundRect(
                Color.White, topLeft = Offset(x, (this.size.height - h) / 2f),
                size = Size(bar, h), cornerRadius = CornerRadius(bar / 2f),
            )
            x += bar + gap
        }
    }
}

/** A drawable glyph tinted with one colour. */
@Composable
fun GIcon(id: Int, tint: Color, size: Dp, modifier: Modifier = Modifier, contentDescription: String? = null) {
    Image(
        painterResource(id), contentDescription, modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

/** A white icon on a gradient rounded square. */
@Composable
fun IconTile(icon: Int, size: Dp, corner: Dp, brush: Brush = Brand.accent, iconSize: Dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(corner)).background(brush),
        contentAlignment = Alignment.Center,
    ) {
        GIcon(icon, Color.White, iconSize)
    }
}

// ─── Buttons ────────────────────────────────────────────────────────────────────────────────────

/** A round glass icon button; [description] names the action for screen readers. */
@Composable
fun RoundGlassButton(icon: Int, description: String, onClick: () -> Unit, iconSize: Dp = 22.dp) {
    RoundGlass(icon, description, onClick, iconSize, Modifier)
}

// Shared body of RoundGlassButton and the header's back button, whose chevron is turned.
@Composable
private fun RoundGlass(icon: Int, description: String, onClick: () -> Unit, iconSize: Dp, iconModifier: Modifier) {
    val c = G.c
    Box(
        Modifier.size(50.dp)
            .glass(CircleShape, c.fill, c.edgeTop, c.edgeBottom)
            .clickable(role = Role.Button, onClickLabel = description, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        GIcon(icon, c.text, iconSize, iconModifier, contentDescription = description)
    }
}

/**
 * The main call-to-action: a pill in the accent gradient with white text. [glowY] is the elevation
 * of the indigo glow, which falls that far below the button. A forward arrow icon follows the
 * text; any other icon leads it.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 56.dp,
    glowY: Dp = 20.dp,
    iconRes: Int? = null,
    enabled: Boolean = true,
    textStyle: TextStyle = ts(17, 700),
) {
    val shape = RoundedCornerShape(50)
    Row(
        modifier.alpha(if (enabled) 1f else 0.5f)
            .height(height)
            .shadow(if (enabled) glowY else 0.dp, shape, ambientColor = Brand.Indigo, spotColor = Brand.Indigo)
            .clip(shape)
            .background(Brand.accent)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val trailing = iconRes == R.drawable.g_arrow_right
        if (iconRes != null && !trailing) {
            GIcon(iconRes, Color.White, 22.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, color = Color.White, style = textStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (iconRes != null && trailing) {
            Spacer(Modifier.width(10.dp))
            GIcon(iconRes, Color.White, 22.dp)
        }
    }
}

/**
 * The secondary button: a glass pill with text in the text colour and an optional leading icon.
 * [glowY] is the elevation of a faint shadow, as in [GradientButton].
 */
@Composable
fun GlassButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    glowY: Dp = 0.dp,
    icon: Int? = null,
) {
    val c = G.c
    val shape = RoundedCornerShape(50)
    Row(
        modifier.height(height)
            .shadow(glowY, shape, ambientColor = Color(0x1A3C328C), spotColor = Color(0x333C328C))
            .glass(shape, c.fillStrong, c.edgeTop, c.edgeBottom)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            GIcon(icon, c.text, 20.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, color = c.text, style = ts(17, 600), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// ─── Layout pieces ──────────────────────────────────────────────────────────────────────────────

/**
 * A screen's top bar: back button, title with an optional subtitle, and [actions] at the end.
 */
@Composable
fun ScreenHeader(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    titleStyle: TextStyle = ts(28, 800, 32, -0.6f),
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = G.c
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // There is no left chevron drawable, so the right one is turned around.
        RoundGlass(R.drawable.g_chev_right, tr.back, onBack, 22.dp, Modifier.rotate(180f))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title, Modifier.semantics { heading() }, color = c.text, style = titleStyle,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) Text(subtitle, color = c.muted, style = ts(15, 500))
        }
        Row(
            Modifier.padding(start = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = actions,
        )
    }
}

/** A glass card with an optional icon-and-title heading above its content. */
@Composable
fun SectionCard(title: String? = null, icon: Int? = null, content: @Composable ColumnScope.() -> Unit) {
    val c = G.c
    Column(
        Modifier.fillMaxWidth().glassCard(28.dp).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (title != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    IconTile(icon, 34.dp, 11.dp, iconSize = 18.dp)
                    Spacer(Modifier.width(12.dp))
                }
                Text(title, Modifier.semantics { heading() }, color = c.text, style = ts(19, 700))
            }
        }
        content()
    }
}

/** A red-tinted message box; screen readers announce it when it appears or changes. */
@Composable
fun ErrorBanner(text: String) {
    val c = G.c
    val shape = RoundedCornerShape(18.dp)
    Text(
        text,
        Modifier.fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite }
            .clip(shape)
            .background(Brand.RedA.copy(alpha = 0.12f))
            .border(1.dp, Brand.RedA.copy(alpha = 0.3f), shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = if (c.dark) Color(0xFFFFB4B4) else Brand.RedB,
        style = ts(15, 500, 21),
    )
}

/** A small filled circle; [glow] adds a soft halo of the same colour around it. */
@Composable
fun Dot(color: Color, size: Dp = 8.dp, glow: Boolean = false) {
    Box(
        Modifier.size(size)
            .then(
                if (glow) Modifier.drawBehind {
                    // The halo is twice the dot's diameter and spills outside its bounds.
                    val r = this.size.minDimension
                    drawCircle(Brush.radialGradient(listOf(color.copy(alpha = 0.5f), Color.Transparent), center, r), r)
                } else Modifier
            )
            .clip(CircleShape)
            .background(color)
    )
}

/** A small capsule label; [prominent] draws it in the accent colours. */
@Composable
fun Pill(text: String, prominent: Boolean = false, leading: (@Composable () -> Unit)? = null) {
    val c = G.c
    val shape = RoundedCornerShape(50)
    Row(
        Modifier.clip(shape)
            .background(if (prominent) c.accentPill else c.pill)
            .border(1.dp, if (prominent) Brand.Indigo.copy(alpha = 0.2f) else c.edgeTop, shape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Text(text, color = if (prominent) c.accentText else c.text, style = ts(14, 700))
    }
}

// ─── Choice controls ────────────────────────────────────────────────────────────────────────────

/** An on/off switch; [label] names it for screen readers. */
@Composable
fun GlassSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) {
    val c = G.c
    // The 26 dp thumb travels 20 dp: the 52 dp track less 3 dp padding on each side.
    val thumbX by animateDpAsState(if (checked) 20.dp else 0.dp, tween(200), label = "thumb")
    val on by animateFloatAsState(if (checked) 1f else 0f, tween(200), label = "track")
    Box(
        Modifier.size(52.dp, 32.dp)
            .clip(CircleShape)
            .background(c.inputBorder)
            .background(Brand.accent, CircleShape, alpha = on)
            .semantics { contentDescription = label }
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(3.dp),
    ) {
        Box(
            Modifier.offset(x = thumbX).size(26.dp)
                .shadow(3.dp, CircleShape)
                .background(Color.White, CircleShape)
        )
    }
}

/** A tick box followed by its label; the whole row toggles. */
@Composable
fun GlassCheck(checked: Boolean, label: String, onCheckedChange: (Boolean) -> Unit) {
    val c = G.c
    val box = RoundedCornerShape(8.dp)
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(26.dp).clip(box)
                .then(
                    if (checked) Modifier.background(Brand.accent)
                    else Modifier.background(c.input).border(1.5.dp, c.inputBorder, box)
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) GIcon(R.drawable.g_check, Color.White, 18.dp)
        }
        Spacer(Modifier.width(12.dp))
        Text(label, color = c.text, style = ts(16, 500, 22))
    }
}

/**
 * One-of-several choice in a glass capsule. Each option is (key, label); [selected] and [onSelect]
 * use the key.
 */
@Composable
fun SegmentedChoice(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    val c = G.c
    Row(
        Modifier.fillMaxWidth()
            .glass(RoundedCornerShape(50), c.fill, c.edgeTop, c.edgeBottom)
            .padding(5.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        options.forEach { (key, label) ->
            val active = key == selected
            val fade by animateFloatAsState(if (active) 1f else 0f, label = "seg_$key")
            Box(
                Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(50))
                    .selectable(active, role = Role.RadioButton) { onSelect(key) },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.matchParentSize().alpha(fade).background(Brand.accent))
                Text(
                    label, color = if (active) Color.White else c.text.copy(alpha = 0.75f),
                    style = ts(16, 700), maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** One result line of a check: a green tick or a red cross, then the text. */
@Composable
fun StatusRow(text: String, ok: Boolean) {
    val c = G.c
    val color = if (ok) Brand.Green else Brand.RedA
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(24.dp).clip(CircleShape).background(color.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            if (ok) GIcon(R.drawable.g_check, color, 15.dp)
            else Text("✕", color = color, style = ts(13, 800, 14))
        }
        Spacer(Modifier.width(10.dp))
        Text(text, Modifier.weight(1f), color = c.text, style = ts(15, 500, 21))
    }
}

/** Label for a destructive action, e.g. inside a dialog's TextButton. */
@Composable
fun danger(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = ts(16, 700))
}

/**
 * The app-language chooser: one chip per UI language, the current one highlighted. A tap switches
 * the interface language at once.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LanguageSelector() {
    val c = G.c
    val context = LocalContext.current
    val shape = RoundedCornerShape(50)
    FlowRow(
        Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        I18n.ALL.forEach { code ->
            val on = code == I18n.lang
            Text(
                Lang.label(code),
                Modifier.clip(shape)
                    .background(if (on) c.accentPill else c.pill)
                    .border(1.dp, if (on) Brand.Indigo.copy(alpha = 0.35f) else c.edgeTop, shape)
                    .selectable(on, role = Role.RadioButton) { I18n.set(context, code) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = if (on) c.accentText else c.text,
                style = ts(15, if (on) 700 else 600),
            )
        }
    }
}
