package id.astro.scalper

import org.json.JSONObject

suspend fun handleWsMessage(viewModel: MainViewModel, message: JSONObject) {
    // Passes the raw message object to the view model unchanged.
    viewModel.applyWsMessage(message)
}
