/*
 * Names the three main tabs: risk, strategy and backtest.
 */
package id.astro.scalper.data

enum class MainTab { RISK, STRATEGY, BACKTEST }
