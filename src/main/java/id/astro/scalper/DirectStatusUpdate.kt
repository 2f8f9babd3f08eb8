package id.astro.scalper

fun DirectStatusUpdate(viewModel: MainViewModel, status: String, message: String) {
                viewModel.state = viewModel.state.copy(directStatus = status, directMessage = message)
}
