package com.syrovex.mapper.ui.zone

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect result that does nothing on dispose.
 */
internal class EmptyDisposable : DisposableEffectResult {
    /**
     * There is nothing to release, but the effect still needs a result.
     */
    override fun dispose() {}
}
