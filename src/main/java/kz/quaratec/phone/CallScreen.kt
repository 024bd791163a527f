/*
 * Draws a full-screen call interface from a CallUi snapshot and hands call actions to SipEngine.
 * CallScreen recolors the system bars once, runs a one-second clock to format talk time, and keeps
 * local toggles for the keypad and the transfer row. Which controls the bottom panel shows depends
 * on call.phase. The screen never changes call state itself: speaker, mute, hold and phase are
 * read from call, and they change only when the caller passes a new CallUi. RoundBtn is the
 * circular button with an optional caption that every panel control uses.
 */
package kz.quaratec.phone

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneForwarded
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay

// Цвета экрана звонка.
val CallBg = Color(0xFF0F1F33)       // фон экрана
/**
 * Used by the bottom panel, the transfer row and the navigation bar, so the three read as one
 * surface.
 */
val CallPanel = Color(0xFF1A2D47)    // нижняя панель кнопок
val CallBtn = Color(0xFF2A4466)      // круглые кнопки
val WaGreen = Color(0xFF25D366)      // зелёная (ответить)
val WaRed = Color(0xFFF15C6D)        // красная (сброс)

/**
 * Reads phase, name, number, connectedAtMs, speaker and muted from call and redraws whenever a new
 * CallUi arrives.
 */
@Composable
fun CallScreen(call: CallUi) {
    // Красим статус- и навигационную панели в цвета экрана звонка.
    val activity = LocalContext.current as? Activity
    // Keyed on Unit, so the bars are recolored once, when the screen enters composition; the
    // dispose block does nothing.
    DisposableEffect(Unit) {
        val window = activity?.window
        // The safe cast leaves activity null when the context is not an Activity, and then nothing
        // is recolored.
        if (window != null) {
            @Suppress("DEPRECATION")
            window.statusBarColor = CallBg.toArgb()
            @Suppress("DEPRECATION")
            window.navigationBarColor = CallPanel.toArgb()
            // Turning the light appearance off gives light bar icons, which stay readable on the
            // dark colors set above.
            val c = WindowCompat.getInsetsController(window, window.decorView)
            c.isAppearanceLightStatusBars = false
            c.isAppearanceLightNavigationBars = false
        }
        onDispose { }
    }

    // Тикающий таймер с момента разговора.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on phase, so each phase change restarts the loop and refreshes now at once. The loop
    // also ticks in phases that show no timer, and it stops only when the key changes or the
    // screen leaves composition.
    LaunchedEffect(call.phase) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    // These toggles and the typed transfer number survive recomposition but reset when CallScreen
    // leaves composition.
    var showDialpad by remember { mutableStateOf(false) }
    var showTransfer by remember { mutableStateOf(false) }
    var transferNumber by remember { mutableStateOf("") }

    // Only ACTIVE and HELD count as a live call; this gates the keypad, the transfer row and the
    // hold, keypad and transfer buttons.
    val inCall = call.phase == Phase.ACTIVE || call.phase == Phase.HELD

    val status = when (call.phase) {
        Phase.INCOMING -> "Входящий звонок"
        Phase.OUTGOING -> "Соединение…"
        Phase.RINGING -> "Вызов…"
        Phase.ACTIVE, Phase.HELD -> {
            // Whole seconds since connection. For example, 125000 ms gives 125 s, shown as
            // "02:05". Minutes do not roll into hours, so 3725 s shows as "62:05". The clamp keeps
            // the value from going negative when connectedAtMs is later than now.
            val secs = ((now - call.connectedAtMs) / 1000).coerceAtLeast(0)
            val f = "%02d:%02d".format(secs / 60, secs % 60)
            // While held, the same time gets a hold prefix, so the timer keeps counting from
            // connection.
            if (call.phase == Phase.HELD) "На удержании · $f" else f
        }
        Phase.ENDED -> "Завершён"
    }

    Column(Modifier.fillMaxSize().background(CallBg)) {
        // === Узор + статус ===
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(start = 16.dp, top = 28.dp, end = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // знак QUARATEC
            Icon(
                painter = painterResource(R.drawable.ic_b2b_mark),
                contentDescription = "QUARATEC",
                modifier = Modifier.size(width = 38.dp, height = 19.dp),
                tint = Color(0xFF8FA6C4),
            )
            Spacer(Modifier.height(16.dp))
            // With a blank name, the number becomes the title, and the second line below is
            // skipped so the number does not appear twice.
            Text(
                text = call.name.ifBlank { call.number },
                color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
                maxLines = 2,
            )
            if (call.name.isNotBlank()) {
                Text(text = call.number, color = Color(0xFF8FA6C4), fontSize = 15.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(text = status, color = Color(0xFFB7C6DC), fontSize = 16.sp)

            // The keypad replaces the avatar only during a live call; if the flag is still on
            // after the call, the avatar returns but the flag stays set.
            if (showDialpad && inCall) {
                Spacer(Modifier.height(20.dp))
                // Four strings of three characters lay out the 3×4 phone keypad; each tapped
                // character goes to SipEngine.sendDtmf as it is.
                val rows = listOf("123", "456", "789", "*0#")
                for (row in rows) {
                    Row(
                        modifier = Modifier.padding(vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (ch in row) {
                            Box(
                                modifier = Modifier.size(60.dp).clip(CircleShape).background(CallBtn)
                                    .clickable { SipEngine.sendDtmf(ch) },
                                contentAlignment = Alignment.Center,
                            ) { Text(ch.toString(), color = Color.White, fontSize = 22.sp) }
                        }
                    }
                }
            } else {
                // Two equal weighted spacers center the avatar vertically in the space left above
                // the panel.
                Spacer(Modifier.weight(1f))
                // аватар-заглушка
                Box(
                    Modifier.size(150.dp).clip(CircleShape).background(Color(0xFF223A5C)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Person, null, Modifier.size(96.dp), tint = Color(0xFF8CA3C4)) }
                Spacer(Modifier.weight(1f))
            }
        }

        // === Перевод (появляется над панелью) ===
        if (showTransfer && inCall) {
            // The row sits between the upper area and the panel, so showing it shrinks the
            // weighted upper column instead of covering it.
            Row(
                modifier = Modifier.fillMaxWidth().background(CallPanel)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = transferNumber, onValueChange = { transferNumber = it },
                    modifier = Modifier.weight(1f), label = { Text("Номер") }, singleLine = true,
                )
                // Passes the typed text to SipEngine.transfer and hides the row; the text is not
                // cleared, so it is still there the next time the row opens.
                RoundBtn(Icons.Filled.PhoneForwarded, null, BrandBlue, Color.White, 52.dp) {
                    SipEngine.transfer(transferNumber); showTransfer = false
                }
            }
        }

        // === Нижняя панель ===
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(CallPanel)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The when above covers INCOMING, OUTGOING, RINGING, ACTIVE, HELD and ENDED, so the
            // else-if matches only ENDED. INCOMING gets reject and answer, ENDED gets a single end
            // button, and the other four phases get the full control set.
            if (call.phase == Phase.INCOMING) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    RoundBtn(Icons.Filled.CallEnd, "Отклонить", WaRed, Color.White, 72.dp) { SipEngine.hangup() }
                    RoundBtn(Icons.Filled.Call, "Ответить", WaGreen, Color.White, 72.dp) { SipEngine.answer() }
                }
            } else if (!inCall && call.phase != Phase.OUTGOING && call.phase != Phase.RINGING) {
                // Hangup stays reachable after the call ends.
                RoundBtn(Icons.Filled.CallEnd, "Завершить", WaRed, Color.White, 72.dp) { SipEngine.hangup() }
            } else {
                // ряд 1: клавиатура · перевод
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keypad and transfer are dimmed and unclickable while OUTGOING or RINGING;
                    // when toggled on, they invert to a white circle with a black icon.
                    RoundBtn(
                        Icons.Filled.Dialpad, "Клавиатура",
                        if (showDialpad) Color.White else CallBtn, if (showDialpad) Color.Black else Color.White,
                        56.dp, enabled = inCall,
                    ) { showDialpad = !showDialpad }
                    RoundBtn(
                        Icons.Filled.PhoneForwarded, "Перевод",
                        if (showTransfer) Color.White else CallBtn, if (showTransfer) Color.Black else Color.White,
                        56.dp, enabled = inCall,
                    ) { showTransfer = !showTransfer }
                }
                // ряд 2: динамик · пауза · микрофон · сброс
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Speaker and mute have no enabled gate, so they work before the call
                    // connects; the highlight follows call.speaker, not a local flag.
                    RoundBtn(
                        Icons.Filled.VolumeUp, "Динамик",
                        if (call.speaker) Color.White else CallBtn, if (call.speaker) Color.Black else Color.White,
                        56.dp,
                    ) { SipEngine.toggleSpeaker() }
                    // While held, the icon switches to play, so the same button both holds and
                    // resumes through SipEngine.toggleHold.
                    RoundBtn(
                        if (call.phase == Phase.HELD) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                        "Пауза",
                        if (call.phase == Phase.HELD) Color.White else CallBtn,
                        if (call.phase == Phase.HELD) Color.Black else Color.White,
                        56.dp, enabled = inCall,
                    ) { SipEngine.toggleHold() }
                    // The highlight and icon follow call.muted from the snapshot, so the button
                    // changes only once a new CallUi reports the new state.
                    RoundBtn(
                        if (call.muted) Icons.Filled.MicOff else Icons.Filled.Mic, "Микрофон",
                        if (call.muted) Color.White else CallBtn, if (call.muted) Color.Black else Color.White,
                        56.dp,
                    ) { SipEngine.toggleMute() }
                    // Uses 56 dp here instead of the 72 dp single-button layouts, so four buttons
                    // fit in the row.
                    RoundBtn(Icons.Filled.CallEnd, "Завершить", WaRed, Color.White, 56.dp) { SipEngine.hangup() }
                }
            }
        }
    }
}

/** Круглая кнопка: иконка в круге + подпись под ней. */
@Composable
fun RoundBtn(
    icon: ImageVector,
    label: String?,
    bg: Color,
    fg: Color,
    size: Dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The column is at least 64 dp wide, so captions under 56 dp buttons have room, while 72 dp
    // buttons set their own width. A disabled button is drawn at 0.35 alpha.
    Column(
        modifier = Modifier.width(maxOf(size, 64.dp)).alpha(if (enabled) 1f else 0.35f),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(size).clip(CircleShape).background(bg)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, label, Modifier.size(size * 0.46f), tint = fg) }
        // A null label drops the caption and its spacer, so the button is only the circle, as on
        // the transfer row.
        if (label != null) {
            Spacer(Modifier.height(6.dp))
            Text(label, color = Color(0xFFB7C6DC), fontSize = 11.sp, maxLines = 1)
        }
    }
}
