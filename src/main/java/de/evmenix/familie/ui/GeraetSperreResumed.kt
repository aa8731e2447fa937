/*
 * Wraps a show action as a no-argument function that just calls it.
 */
package de.evmenix.familie.ui

private class GeraetSperreResumed(private val zeigen: () -> Unit) : () -> Unit {
    override fun invoke() = zeigen()
}
