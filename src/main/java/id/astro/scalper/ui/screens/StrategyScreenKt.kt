/*
 * Wraps Compose state reads and writes for a strategy editor and sends save and reset requests to
 * the backend. Both actions raise the shared busy flag, launch a coroutine on the given scope and
 * clear the flag in finally, whatever the outcome. They report results through the notice text and
 * its error flag, which setNotice always writes together. Save turns the form map into a typed
 * JSON patch, and reset replaces the form with the defaults the server returns.
 */
package id.astro.scalper.ui.screens

import androidx.compose.runtime.MutableState
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.StrategyItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State accessors for the strategy editor card, and the save and reset actions that
// send configuration to the backend.

private fun formValue(form: MutableState<Map<String, String>>) = form.value

private fun setForm(form: MutableState<Map<String, String>>, v: Map<String, String>) { form.value = v }

private fun busyValue(busy: MutableState<Boolean>) = busy.value

private fun setBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }

private fun noticeValue(notice: MutableState<String>) = notice.value

private fun setNoticeText(notice: MutableState<String>, v: String) { notice.value = v }

private fun noticeErrorValue(noticeError: MutableState<Boolean>) = noticeError.value

private fun setNoticeError(noticeError: MutableState<Boolean>, v: Boolean) { noticeError.value = v }

private fun confirmResetValue(confirmReset: MutableState<Boolean>) = confirmReset.value

private fun setConfirmReset(confirmReset: MutableState<Boolean>, v: Boolean) { confirmReset.value = v }

private fun setNotice(notice: MutableState<String>, noticeError: MutableState<Boolean>, msg: String, error: Boolean) {
    notice.value = msg; noticeError.value = error
}

/**
 * Sends only form keys that also exist in strategy.config; any other key is skipped by the
 * continue below.
 */
private fun doSave(strategy: StrategyItem, scope: CoroutineScope, form: MutableState<Map<String, String>>, notice: MutableState<String>, noticeError: MutableState<Boolean>, busy: MutableState<Boolean>, api: AstroApi) {
    val patch = JSONObject()
    for ((k, v) in form.value) {
        val orig = strategy.config.firstOrNull { it.first == k }?.second ?: continue
        // Each edited value is typed after the original config value: boolean, number or text.
        val typed: Any = when {
            isBoolValue(orig) -> v.equals("true", true)
            // A numeric original takes an Int when the input is a plain integer and a Double
            // otherwise: with original "1.5", input "3" gives 3 and "2.5" gives 2.5. Input "abc"
            // gives null, so the notice is set and the return exits doSave with nothing sent and
            // busy untouched.
            orig.toDoubleOrNull() != null -> (if (v.matches(Regex("-?\\d+"))) v.toIntOrNull() else v.toDoubleOrNull())
                ?: run { setNotice(notice, noticeError, "Nilai $k tidak valid.", true); return }
            else -> v
        }
        patch.put(k, typed)
    }
    // Reached when no form key matched the original config, so an empty patch is never posted.
    if (patch.length() == 0) { setNotice(notice, noticeError, "Tidak ada parameter yang bisa diubah.", true); return }
    // Busy is set before launch so it is already true when this function returns.
    busy.value = true
    scope.launch {
        try {
            val r = api.postJson("/api/strategies/config", JSONObject().put("name", strategy.backendKey).put("config", patch))
            // A null response or an ok field that is missing or false counts as failure.
            if (r != null && r.optBoolean("ok", false)) setNotice(notice, noticeError, "Parameter strategi tersimpan.", false)
            else setNotice(notice, noticeError, "Gagal menyimpan parameter.", true)
        } catch (_: Exception) {
            setNotice(notice, noticeError, "Gagal menyimpan parameter.", true)
        } finally { busy.value = false }
    }
}

private fun doReset(scope: CoroutineScope, confirmReset: MutableState<Boolean>, busy: MutableState<Boolean>, api: AstroApi, strategy: StrategyItem, form: MutableState<Map<String, String>>, notice: MutableState<String>, noticeError: MutableState<Boolean>) {
    // The confirmation closes as soon as the reset starts, before the request finishes.
    confirmReset.value = false
    busy.value = true
    scope.launch {
        try {
            val r = api.postJson("/api/strategies/reset", JSONObject().put("name", strategy.backendKey))
            if (r != null && r.optBoolean("ok", false)) {
                val defaults = jsonToStringMap(r.optJSONObject("config"))
                // Only the first two groups are kept, so fields in the third group drop out of the
                // form entirely.
                val (g, s, _) = categorizeStrategyFields(defaults.toList(), inertKeysFor(strategy.backendKey))
                form.value = (g + s).toMap()
                setNotice(notice, noticeError, "Parameter sudah kembali ke setelan pabrik.", false)
            } else setNotice(notice, noticeError, "Gagal mereset parameter.", true)
        } catch (_: Exception) {
            setNotice(notice, noticeError, "Gagal mereset parameter.", true)
        } finally { busy.value = false }
    }
}
