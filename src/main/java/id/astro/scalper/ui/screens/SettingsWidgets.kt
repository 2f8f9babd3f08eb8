/*
 * Provides the small building blocks the settings screen and its modals are made from: dialog
 * buttons, a masked text field, a modal card, a section heading and a gradient button. Each one is
 * stateless: its text or value comes in as a parameter and any action leaves through the given
 * callback. Sizes, corner radii and colours are fixed here, so every settings dialog looks the
 * same.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.theme.AstroColors

/** A dialog button; the primary one is the confirming action. */
@Composable
fun DialogButton(text: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so a width or weight from the caller is combined with the
    // fixed 38 dp height and rounded corners.
    Box(
        modifier.height(38.dp).clip(RoundedCornerShape(8.dp))
            .background(if (primary) AstroColors.Gold else AstroColors.CardSoft)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Black text is used on the gold primary fill, and the strong text colour on the muted
        // secondary fill.
        Text(text, color = if (primary) Color.Black else AstroColors.TextStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** A labelled field whose text is masked. */
@Composable
fun SecureField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Password,
    placeholder: String = "",
) {
    // Emits label, field and trailing spacer straight into the caller's layout, so it must be
    // called inside a column.
    Text(label, color = AstroColors.muted, fontSize = 11.sp)
    Spacer(Modifier.height(3.dp))
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(AstroColors.Input)
            .border(1.dp, AstroColors.BorderSoft, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        // The placeholder is drawn in the same Box underneath the text field, and only while the
        // value is empty, so it disappears with the first character typed.
        if (value.isEmpty()) Text(placeholder, color = AstroColors.mutedDim, fontSize = 12.sp)
        // The text is masked whatever keyboardType is passed; keyboardType only changes which
        // keyboard appears, for example a number pad for a PIN.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = AstroColors.TextStrong, fontSize = 12.sp),
            cursorBrush = SolidColor(AstroColors.Gold),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // This trailing gap means consecutive secure fields need no spacer between them.
    Spacer(Modifier.height(8.dp))
}

/** A rounded card inside the settings modal. */
@Composable
fun ModalCard(bg: Color = AstroColors.Card, border: Color = AstroColors.BorderSoft, content: @Composable ColumnScope.() -> Unit) =
    AstroCard(padding = 12.dp, border = border, color = bg, cornerRadius = 10.dp, content = content)

/** A small capitalised heading inside a card. */
@Composable
fun SectionLabel(text: String) {
    // Text is shown exactly as passed; the wide letter spacing is what sets it apart from body
    // text.
    Text(text, color = AstroColors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/** A full-width button filled with a gradient. */
@Composable
fun GradientButton(label: String, onClick: () -> Unit) {
    // The gradient runs left to right from red to purple across the full width.
    Box(
        Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(9.dp))
            .background(Brush.horizontalGradient(listOf(AstroColors.Red, AstroColors.Purple)))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
