/*
 * Compose widgets shared by the screens, styled from AstroColors. Selection is not held here:
 * callers pass in the selected index, label or tab and get changes back through callbacks, so a
 * widget highlights only what the caller says. The one piece of local state is the picker field's
 * flag for whether its drop-down is open. Selected items are always drawn either in gold or on
 * gold.
 */
package id.astro.scalper.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.NavTab
import id.astro.scalper.data.PeriodOption
import id.astro.scalper.ui.theme.AstroColors

/** Title and subtitle of a tab; with [onPower], a power button at the right. */
@Composable
fun PageHeader(title: String, subtitle: String, onPower: (() -> Unit)? = null) {
    // weight(1f) on the text column pushes the optional power button to the right edge.
    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = AstroColors.textStrong, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = AstroColors.muted, fontSize = 11.sp)
        }
        if (onPower != null) {
            // Clip before background draws the round grey button. The padding comes after
            // clickable, so the icon shrinks inside the 34 dp circle while the whole circle stays
            // tappable.
            Icon(
                Icons.Filled.PowerSettingsNew, contentDescription = "Power",
                tint = AstroColors.gold,
                modifier = Modifier.size(34.dp).clip(CircleShape).background(AstroColors.CardSoft)
                    .clickable(onClick = onPower).padding(7.dp),
            )
        }
    }
}

/** Account mode, connection label and the broker/local clocks. */
@Composable
fun StatusRow(mode: String, label: String, brokerTime: String, wibTime: String, connected: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The connection dot is green when connected and red otherwise.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (connected) AstroColors.green else AstroColors.red))
        Spacer(Modifier.width(6.dp))
        // A blank mode leaves out both the text and its spacer, so the label sits right after the
        // dot.
        if (mode.isNotBlank()) {
            Text(mode, color = AstroColors.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
        }
        // weight(1f) lets the label take the free space, which keeps the clocks at the right edge.
        Text(label, color = AstroColors.text, fontSize = 11.sp, modifier = Modifier.weight(1f))
        // Both clock strings are shown as given, joined by a middle dot, e.g. "14:05 · 18:05".
        Text("$brokerTime · $wibTime", color = AstroColors.muted, fontSize = 11.sp)
    }
}

/**
 * Index 0 is Monday, so activeDay must use the same Monday-first numbering.
 */
private val weekDays = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

/** The seven days, Monday (0) to Sunday (6), with [activeDay] highlighted. */
@Composable
fun WeekStrip(activeDay: Int) {
    Row(Modifier.fillMaxWidth()) {
        // An activeDay outside 0..6 matches no index and highlights no day.
        weekDays.forEachIndexed { i, day ->
            val active = i == activeDay
            // The outer 2 dp padding sits before clip and background, leaving a gap between cells.
            // The inner vertical padding pads the text within the coloured cell.
            Text(
                day,
                color = if (active) Color.Black else AstroColors.muted,
                fontSize = 11.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.weight(1f).padding(2.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (active) AstroColors.gold else AstroColors.Card).padding(vertical = 4.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Rounded card; [padH] and [padV] default to [padding]. */
@Composable
fun AstroCard(
    modifier: Modifier = Modifier,
    padding: Dp = 12.dp,
    padH: Dp = padding,
    padV: Dp = padding,
    border: Color = AstroColors.BorderSoft,
    color: Color = AstroColors.card,
    cornerRadius: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape both clips the background and draws the 1 dp border, so the corners match.
    val shape = RoundedCornerShape(cornerRadius)
    // The caller's modifier is applied first and fillMaxWidth after it, so the card always spans
    // the available width.
    Column(
        modifier.fillMaxWidth().clip(shape).background(color).border(BorderStroke(1.dp, border), shape)
            .padding(horizontal = padH, vertical = padV),
        content = content,
    )
}

/** A row of tabs. */
@Composable
fun SegmentedTabs(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    height: Dp = 36.dp,
    textSize: Float = 11f,
) {
    // The 3 dp inner padding insets every segment from the rounded track.
    Row(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(9.dp)).background(AstroColors.Card).padding(3.dp)) {
        // Each label gets an equal share of the width. A selected value outside the indices
        // highlights no segment.
        labels.forEachIndexed { i, label ->
            Box(
                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(7.dp))
                    .background(if (i == selected) AstroColors.CardSoft else Color.Transparent)
                    .clickable { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label, fontSize = textSize.sp,
                    color = if (i == selected) AstroColors.gold else AstroColors.muted,
                    fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/** The periods the journal and the evaluation can be asked for. */
val periodOptions = listOf(
    PeriodOption("today", "Hari Ini"),
    PeriodOption("week", "Minggu Ini"),
    PeriodOption("month", "Bulan Ini"),
    PeriodOption("all", "Semua"),
)

/** Chips of [periodOptions]; the chip whose label is [selectedLabel] is highlighted. */
@Composable
fun PeriodSelector(selectedLabel: String = "", onPeriodSelected: (PeriodOption) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // Matching is by label, not value. A label that isn't one of these four, such as the
        // default empty string, highlights no chip.
        periodOptions.forEach { option ->
            val on = option.label == selectedLabel
            // clickable sits between two paddings: the outer 2 dp is a gap outside the tap area,
            // and the 6 dp inside it enlarges the tap target.
            Text(
                option.label,
                color = if (on) Color.Black else AstroColors.muted,
                fontSize = 11.sp,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).padding(2.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (on) AstroColors.gold else AstroColors.Card)
                    .clickable { onPeriodSelected(option) }.padding(vertical = 6.dp),
            )
        }
    }
}

/** A small label over an editable text value. */
@Composable
fun LabeledValueField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    fieldHeight: Dp = 34.dp,
    labelSize: Float = 10f,
    valueSize: Float = 12f,
) {
    Column(modifier) {
        Text(label, color = AstroColors.muted, fontSize = labelSize.sp, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        // onValueChange receives the raw text, so any trimming or number parsing is up to the
        // caller.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = AstroColors.textStrong, fontSize = valueSize.sp),
            modifier = Modifier.fillMaxWidth().height(fieldHeight).clip(RoundedCornerShape(7.dp))
                .background(AstroColors.Input).padding(horizontal = 8.dp, vertical = 8.dp),
        )
    }
}

/** A small label over a value picked from [options] in a drop-down. */
@Composable
fun LabeledPickerField(
    label: String,
    value: String,
    options: List<String>,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit = {},
) {
    // Only whether the drop-down is open is kept here. remember keeps it across recompositions but
    // not across activity recreation.
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(label, color = AstroColors.muted, fontSize = 10.sp, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        // The Box anchors the drop-down menu to the value text.
        Box {
            // The value is shown as given, even when it is not one of the options.
            Text(
                "$value ▾", color = AstroColors.textStrong, fontSize = 12.sp, maxLines = 1,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp)).background(AstroColors.Input)
                    .clickable { open = true }.padding(horizontal = 8.dp, vertical = 9.dp),
            )
            // Dismissing by tapping outside closes the menu without calling onSelect.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = AstroColors.CardSoft) {
                // Choosing an item closes the menu before reporting it. onSelect does nothing by
                // default.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option, color = AstroColors.text) },
                        onClick = { open = false; onSelect(option) },
                    )
                }
            }
        }
    }
}

/**
 * A Material switch recoloured: a green track when on and an input-coloured track when off.
 */
@Composable
fun AstroToggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = AstroColors.green,
            uncheckedThumbColor = AstroColors.muted, uncheckedTrackColor = AstroColors.Input,
        ),
    )
}

/** A green square with a tick when [checked], an empty outlined square otherwise. */
@Composable
fun CheckBoxGreen(checked: Boolean) {
    // One shape clips the fill and draws the border. When checked, both are green, so the border
    // merges with the fill.
    val shape = RoundedCornerShape(4.dp)
    Box(
        Modifier.size(18.dp).clip(shape).background(if (checked) AstroColors.green else Color.Transparent)
            .border(1.5.dp, if (checked) AstroColors.green else AstroColors.muted, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Text("✓", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * RoundedCornerShape(50) means 50 percent, which gives the badge fully round ends.
 */
@Composable
fun ActivePill() {
    Text(
        "ACTIVE", color = AstroColors.green, fontSize = 9.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(AstroColors.GreenSoft)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/**
 * BottomNav looks labels up with getValue, which throws for a tab missing from this map, so every
 * NavTab needs an entry.
 */
private val navLabels = mapOf(
    NavTab.DASHBOARD to "Dashboard",
    NavTab.JOURNAL to "Jurnal",
    NavTab.EVALUATION to "Evaluasi",
    NavTab.STRATEGY to "Strategi",
    NavTab.SETTINGS to "Settings",
)

/** The five tabs at the bottom of the app. */
@Composable
fun BottomNav(selectedTab: NavTab, onSelect: (NavTab) -> Unit) {
    Row(Modifier.fillMaxWidth().background(AstroColors.NavBg).padding(vertical = 8.dp)) {
        // Tabs appear in enum declaration order, each in an equal-width cell.
        NavTab.values().forEach { tab ->
            val on = tab == selectedTab
            Text(
                navLabels.getValue(tab),
                color = if (on) AstroColors.gold else AstroColors.muted,
                fontSize = 11.sp,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).clickable { onSelect(tab) }.padding(vertical = 8.dp),
            )
        }
    }
}
