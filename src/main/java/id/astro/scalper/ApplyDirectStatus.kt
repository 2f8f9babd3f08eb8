/*
 * Records the direct feed's status text and message, leaving everything else unchanged.
 */
package id.astro.scalper

fun applyDirectStatus(viewModel: MainViewModel, status: String, message: String) {
    viewModel.state = viewModel.state.copy(directStatus = status, directMessage = message)
}
