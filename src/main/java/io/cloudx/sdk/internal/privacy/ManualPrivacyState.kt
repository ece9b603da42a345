package io.cloudx.sdk.internal.privacy

/**
 * Consent and do-not-sell as the publisher set them through the public API (null: not set). These
 * are the fallback when no IAB string gives an answer.
 */
internal object ManualPrivacyState {

    /** Called after a value actually changes. */
    @Volatile
    var onChanged: (() -> Unit)? = null

    @Volatile
    var hasUserConsent: Boolean? = null
        set(value) {
            val changed = field != value
            field = value
            if (changed) onChanged?.invoke()
        }

    @Volatile
    var isDoNotSell: Boolean? = null
        set(value) {
            val changed = field != value
            field = value
            if (changed) onChanged?.invoke()
        }
}
