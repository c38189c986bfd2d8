package com.zensavio.app.ui

/**
 * Stateless singleton used where a Function0 callback must do nothing.
 */
internal object NoOpAction : Function0<Unit> {
    override fun invoke() {
    }
}
