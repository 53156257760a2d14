/*
 * Holds app-wide constants: a media type enum, request codes for the storage permission and for
 * activity results, the key strings AppSharedPreference uses for its settings, and the available
 * lock types.
 */
package com.cynera.secure.helper

object Constants {

    enum class MediaType {
        IMAGE,
        VIDEO,
        AUDIO,
        DOCUMENT
    }

    /**
     * The three request codes have different values, so permission and activity results can be
     * told apart.
     */
    const val READ_AND_WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE = 43543

    const val GALLERY_ACTIVITY_REQUEST_RESULT_CODE = 6432

    const val DOCUMENTS_REQUEST_RESULT_CODE = 5643

    // Shared Preferences
    const val SHARED_PREFERENCE_IS_APP_MUST_LOCK = "isAppMustLock"
    const val SHARED_PREFERENCE_APP_LOCK_TYPE = "appLock"
    const val SHARED_PREFERENCE_LOCK_SCREEN_BLUR = "lockScreenBlur"
    const val SHARED_PREFERENCE_MUST_DELETE_FILE = "mustDeleteFile"
    const val SHARED_PREFERENCE_IS_CALCULATOR_VIEW_ENABLED = "isCalculatorViewEnabled"
    const val SHARED_PREFERENCE_NUMBER_OF_FAILED_ATTEMPTS = "numberOfFailedAttempts"
    const val SHARED_PREFERENCE_TRY_AGAIN_AFTER = "tryAgainAfter"
    const val SHARED_PREFERENCE_LAST_TIME_OF_FAILED_ATTEMPTS = "lastTimeOfFailedAttempts"
    const val SHARED_PREFERENCE_NIGHT_MODE_ENABLED = "nightModeEnabled"

    /**
     * AppSharedPreference uses the PATTERN and PIN names directly as preference keys.
     */
    enum class LockType {
        BIOMETRIC,
        PATTERN,
        PIN
    }
}
