package id.astro.scalper

import org.json.JSONObject

suspend fun WsTickUpdate(viewModel: MainViewModel, obj: JSONObject) {
                    // Passes the raw tick object to the view model unchanged.
                    viewModel.applyWsTick(obj)
}
