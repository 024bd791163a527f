/*
 * Three Compose screens that read from and drive the shared SipEngine object: a header showing the
 * registration state from SipEngine.reg, a call-history list filtered by login from
 * SipEngine.history, and a dial pad that builds a number in local state. The history rows and the
 * dial pad both place calls through SipEngine.call, passing the number string unchanged. The
 * header and the history list recompose whenever the flow they collect emits. The dial pad's typed
 * text lives only in remembered state and is cleared after a call is started.
 */
package kz.quaratec.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------- Top bar ----------

@Composable
fun TopBar(title: String, subtitle: String? = null) {
    // Collecting the flow makes the header recompose on every registration change, so the dot and
    // label follow the engine without any callback.
    val reg = SipEngine.reg.collectAsState().value
    // Because this when is used as a value and has no else branch, it must name every Reg case, so
    // a new Reg value needs its own label and colour here before the code compiles.
    val (statusText, statusColor) = when (reg) {
        Reg.OK -> "на связи" to WaGreen
        Reg.CONNECTING -> "подключение…" to Color(0xFFE09B00)
        Reg.FAILED -> "нет регистрации" to Red
        Reg.OFF -> "выключен" to Color.Gray
    }
    // SpaceBetween pushes the title column to the start and the status indicator to the end, and
    // statusBarsPadding keeps both below the system status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = BrandNavy, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // When subtitle is null no second line is drawn and the bar gets shorter. maxLines = 1
            // keeps a long subtitle from growing it.
            subtitle?.let {
                Text(it, color = BrandGray, fontSize = 13.sp, maxLines = 1)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 9 dp circle filled with the colour chosen above forms the status dot next to the
            // label.
            Box(
                Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(statusColor),
            )
            Spacer(Modifier.width(6.dp))
            Text(statusText, color = BrandGray, fontSize = 13.sp)
        }
    }
}

// ---------- History ----------

@Composable
fun HistoryScreen(login: String) {
    // The delegated read recomposes this screen each time SipEngine.history emits a new list.
    val history by SipEngine.history.collectAsState()
    // An empty line field means the entry is not bound to an account, so it is shown under every
    // login. Any other entry is shown only for the matching login.
    val list = history.filter { it.line.isEmpty() || it.line == login }
    // This branch also runs when entries exist but all belong to other logins. The return leaves
    // the composable early, so no LazyColumn is emitted.
    if (list.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Звонков пока нет", color = BrandGray)
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Rows keep the order in which the engine holds the list, because nothing here sorts them.
        items(list) { e ->
            val miss = e.missed
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Colour and icon answer different questions. Colour shows missed or not, and the
                // arrow shows direction, so a missed incoming call shows a received arrow tinted
                // red.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(if (miss) Red.copy(alpha = 0.15f) else WaGreen.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (!e.incoming) Icons.Filled.CallMade else Icons.Filled.CallReceived,
                        contentDescription = if (miss) "Пропущен" else "Вызов",
                        tint = if (miss) Red else WaGreen,
                        modifier = Modifier.size(20.dp),
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(e.number, color = BrandNavy, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    // Direction text and the formatted start time share one grey line under the
                    // number.
                    Text(
                        "${if (!e.incoming) "Исходящий" else "Входящий"} · ${whenText(e.startMs)}",
                        color = BrandGray,
                        fontSize = 13.sp,
                    )
                }
                // Calling back starts the call at once with e.number, the same path as the dial
                // pad's call button, and asks for no confirmation.
                IconButton(onClick = { SipEngine.call(e.number) }) {
                    Icon(
                        Icons.Filled.Call,
                        contentDescription = "Позвонить обратно",
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // The divider starts 74 dp in: 16 dp of row padding, plus the 44 dp icon circle, plus
            // the 14 dp spacer, equals 74. That lines it up with the text column rather than the
            // icon.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 74.dp)
                    .height(1.dp)
                    .background(BrandSep),
            )
        }
    }
}

// ---------- Dialpad ----------

@Composable
fun DialerScreen(onBack: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    // Remember keeps the typed text across recompositions, but it is lost once DialerScreen leaves
    // composition.
    var input by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top row: back arrow on the left, title.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button only invokes onBack. The typed text is neither cleared nor handed
            // back.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Назад", tint = BrandNavy)
            }
            Spacer(Modifier.width(8.dp))
            Text("Набрать номер", color = BrandNavy, fontSize = 20.sp, fontWeight = FontWeight.Medium)
        }

        // This weighted spacer and the one at the bottom split the leftover height equally, which
        // centres the display, keypad and call button vertically.
        Spacer(Modifier.weight(1f))

        // Number display + backspace
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A single space stands in for empty input so the text line keeps its height and the
            // layout does not jump when the first digit is typed.
            Text(
                if (input.isEmpty()) " " else input,
                modifier = Modifier.weight(1f),
                color = BrandNavy,
                fontSize = 34.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // Backspace appears only when there is something to delete. A tap drops the last
            // character, so "+7701" becomes "+770", and a long press clears everything.
            if (input.isNotEmpty()) {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .combinedClickable(
                            onClick = { input = input.dropLast(1) },
                            onLongClick = { input = "" },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Backspace,
                        contentDescription = "Стереть",
                        tint = BrandGray,
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // Keys
        val rows = listOf(
            listOf('1', '2', '3'),
            listOf('4', '5', '6'),
            listOf('7', '8', '9'),
            listOf('*', '0', '#'),
        )
        // Each row holds three 76 dp keys with two 20 dp gaps, which makes it 268 dp wide.
        rows.forEach { row ->
            Row(
                Modifier.padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                row.forEach { c ->
                    Box(
                        Modifier
                            .size(76.dp)
                            .clip(CircleShape)
                            .background(BrandKey)
                            .combinedClickable(
                                onClick = { input += c },
                                onLongClick = if (c == '0') {
                                    {
                                        // Only the 0 key has a long-press action. It gives haptic
                                        // feedback and appends "+" instead of a digit, for example
                                        // turning "" into "+".
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        input += "+"
                                    }
                                } else {
                                    // A null handler gives every other key no long-press action of
                                    // its own.
                                    null
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label is the same character that onClick appends to input.
                        Text(c.toString(), color = BrandNavy, fontSize = 28.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The call button ignores taps while input is empty. Otherwise it hands the raw string,
        // which may contain "*", "#" or "+", straight to SipEngine.call without any validation.
        Box(
            Modifier
                .size(68.dp)
                .clip(CircleShape)
                .background(WaGreen)
                .clickable {
                    if (input.isNotEmpty()) {
                        SipEngine.call(input)
                        // Clearing right after the call request resets the display, and a second
                        // tap then does nothing instead of dialling the same number again.
                        input = ""
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Call,
                contentDescription = "Вызов",
                modifier = Modifier.size(32.dp),
                tint = Color.White,
            )
        }

        // This pairs with the spacer above the number display to keep the dial pad centred.
        Spacer(Modifier.weight(1f))
    }
}
