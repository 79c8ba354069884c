/*
 * Renders the collector form, the snapped-cap thumbnails and the two action buttons as one item of
 * a lazy list. Every field reads a hoisted state holder and writes edits straight back to it, so
 * this class keeps no state of its own. Typing a name also sends it to the model as a suggestion
 * query, and picking a suggestion fills both name and phone. The model owns the list of shots, and
 * the two buttons hand off to the outside: one raises the shooting flag, the other passes all raw
 * field strings to the model's finalize.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import ng.com.cannysoft.capstore.data.CustomerEntity

/** Body of the receive screen: collector details, snapped-cap thumbnails and the snap/finish actions.
 *  Screen state is hoisted from [ReceiveScreen]. */
internal class ReceiveScreenItem(
    private val model: ReceiveViewModel,
    private val onBack: () -> Unit,
    private val onFinalized: (String) -> Unit,
    private val nameState: MutableState<String>,
    private val suggestionsState: State<List<CustomerEntity>>,
    private val phoneState: MutableState<String>,
    private val countState: MutableState<String>,
    private val depositState: MutableState<String>,
    private val chargeState: MutableState<String>,
    private val messageState: State<String?>,
    private val shootingState: MutableState<Boolean>,
) {
    /**
     * Declared as an extension operator on LazyItemScope, so a lazy list can emit the whole form
     * by invoking the instance inside an item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column {
            // The back action calls the model's discard before onBack, so discard runs first and
            // the caller navigates away only after it.
            PageTitle("Receive caps", { model.discard(); onBack() })

            Text("Write who brought the caps, then photograph each one.", color = Muted)

            // Name field with matching customer suggestions beneath it.
            val nameValue = nameState.value
            // Each keystroke updates the name and also passes the new text to model.suggest, which
            // is the only input to the suggestion list below.
            OutlinedTextField(
                value = nameValue, onValueChange = { nameState.value = it; model.suggest(it) },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp), label = { Text("Collector name *") },
                singleLine = true,
            )
            // At most the first four suggestions are shown. Tapping one copies that customer's
            // name and phone into the form, then sends an empty query to the model.
            suggestionsState.value.take(4).forEach { c ->
                TextButton(onClick = { nameState.value = c.name; phoneState.value = c.phone; model.suggest("") }) {
                    SuggestionLabel(c)
                }
            }

            val phoneValue = phoneState.value
            OutlinedTextField(
                value = phoneValue, onValueChange = { phoneState.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Phone") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            val countValue = countState.value
            // Non-digits are dropped and only the first two digits are kept, so the field holds ""
            // or a value from 0 to 99. For example, a paste of "1a23" filters to "123" and is cut
            // to "12".
            OutlinedTextField(
                value = countValue, onValueChange = { s -> countState.value = s.filter(Char::isDigit).take(2) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Expected caps") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )

            val depositValue = depositState.value
            // Deposit and service charge stay as entered strings, and finalize receives them
            // unparsed.
            NairaAmountField(depositValue, { depositState.value = it }, "Deposit", Modifier.fillMaxWidth())
            val chargeValue = chargeState.value
            NairaAmountField(chargeValue, { chargeState.value = it }, "Service charge", Modifier.fillMaxWidth())

            // The message line appears only while the model-backed message state is non-null.
            messageState.value?.let { Text(it, color = Danger) }

            // The header and thumbnail row are omitted entirely while no shot has been taken.
            if (model.shots.isNotEmpty()) {
                Text("Snapped pictures (${model.shots.size})", color = Muted, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
                // Horizontally scrollable thumbnail row; the badge on each picture deletes it.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    model.shots.forEach { file ->
                        Box(modifier = Modifier.size(84.dp), contentAlignment = Alignment.TopStart) {
                            AsyncImage(
                                model = file, contentDescription = "Snapped cap",
                                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop,
                            )
                            // The remove badge deletes the file first and then drops the same
                            // entry from model.shots. The count in the header and the snap
                            // button's label follow that list.
                            Box(
                                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                                    .clip(CircleShape).background(DangerFill)
                                    .clickable { file.delete(); model.shots.remove(file) },
                                contentAlignment = Alignment.Center,
                            ) { Icon(Lucide.X, contentDescription = "Remove cap", tint = Color.White, modifier = Modifier.size(14.dp)) }
                        }
                    }
                }
            }

            // The enabled flag uses the name read at composition, while the click rechecks the
            // current name before setting the shared shooting flag. Nothing in this class ever
            // clears that flag.
            Button(
                onClick = { if (nameState.value.isNotBlank()) shootingState.value = true },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp), enabled = nameValue.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Brand, contentColor = Color.White),
            ) { LabeledIcon(Lucide.Camera, if (model.shots.isEmpty()) "Snap first cap" else "Snap next cap") }

            // Like the snap button, this is enabled only for a non-blank name. It forwards all
            // five field strings plus onFinalized, whose String argument is supplied by the model.
            Button(
                onClick = { model.finalize(nameState.value, phoneState.value, countState.value, depositState.value, chargeState.value, onFinalized) },
                modifier = Modifier.fillMaxWidth(), enabled = nameValue.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = BrandGold, contentColor = Color.White),
            ) { LabeledIcon(Lucide.CheckCheck, "I am done receiving, print ticket") }
        }
    }
}
