package id.astro.scalper

fun DirectStatusUpdate(viewModel: MainViewModel, status: String, message: String) {
                // directLive is true only for the exact, case-sensitive status "live".
                viewModel.state = viewModel.state.copy(directStatus = status, directMessage = message, directLive = status == "live")
}
