/*
 * Names the eight display states a strategy can be shown in, from scanning to disabled.
 */
package id.astro.scalper.ui.screens

internal enum class StrategyVisual {
    SCANNING,
    WAITING,
    WAITING_NEAR,
    READY,
    IN_POSITION,
    STOPPED,
    CLOSED,
    DISABLED,
}
