/*
 * A single shared callback object that does nothing when invoked.
 */
package com.zensavio.app.ui

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
