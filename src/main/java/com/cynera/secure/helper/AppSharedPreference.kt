/*
 * Holds the app's lock and display settings in a private SharedPreferences file named after the
 * app_name string. getInstance must run before any property is used, because it opens the file.
 * Each property reads its own key and falls back to a fixed default when the key is unset or the
 * file was never opened. Each setter writes one key. mustRefreshMainActivity is the only property
 * kept in memory alone.
 */
package com.cynera.secure.helper

import android.content.Context
import android.content.SharedPreferences
import com.cynera.secure.R

class AppSharedPreference private constructor() {

    companion object {
        private var instance: AppSharedPreference? = null
        private var sharedPreference: SharedPreferences? = null

        /**
         * The first call creates the instance and opens the preferences file with that call's
         * context. Later calls ignore their context and return the same instance.
         */
        fun getInstance(context: Context): AppSharedPreference {
            instance ?: run {
                instance = AppSharedPreference()

                sharedPreference = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
            }

            return instance!!
        }


    }

    var isAppMustLock: Boolean
        get() = sharedPreference?.getBoolean(Constants.SHARED_PREFERENCE_IS_APP_MUST_LOCK, false) ?: false
        set(value) {
            sharedPreference?.edit()?.apply {
                putBoolean(Constants.SHARED_PREFERENCE_IS_APP_MUST_LOCK, value)
                // commit writes to disk before the setter returns, so a read right after sees the
                // new value.
                commit()
                apply()
            }
        }

    /**
     * Stays null until a lock type is chosen.
     */
    var appLockType: String?
        get() = sharedPreference?.getString(Constants.SHARED_PREFERENCE_APP_LOCK_TYPE, null)
        set(value) {
            sharedPreference?.edit()?.apply {
                putString(Constants.SHARED_PREFERENCE_APP_LOCK_TYPE, value)
                commit();
                apply()
            }
        }

    /**
     * The key is the enum name "PATTERN", so renaming LockType.PATTERN would orphan a stored
     * pattern.
     */
    var pattern: String?
        get() = sharedPreference?.getString(Constants.LockType.PATTERN.name, null)
        set(value) {
            sharedPreference?.edit()?.apply {
                putString(Constants.LockType.PATTERN.name, value)
                commit();
                apply()
            }
        }

    /**
     * Stored under the enum name "PIN", in the same way as pattern.
     */
    var pin: String?
        get() = sharedPreference?.getString(Constants.LockType.PIN.name, null)
        set(value) {
            sharedPreference?.edit()?.apply {
                putString(Constants.LockType.PIN.name, value)
                commit();
                apply()
            }
        }

    /**
     * Defaults to 25 when no value has been stored.
     */
    var lockScreenBlur: Int
        get() = sharedPreference?.getInt(Constants.SHARED_PREFERENCE_LOCK_SCREEN_BLUR, 25) ?: 25
        set(value) {
            sharedPreference?.edit()?.apply {
                putInt(Constants.SHARED_PREFERENCE_LOCK_SCREEN_BLUR, value)
                commit();
                apply()
            }
        }

    /**
     * Returns null only if the file was never opened; otherwise it returns the stored value or
     * false. A null assignment is saved as false.
     */
    var mustDeleteFile: Boolean?
        get() = sharedPreference?.getBoolean(Constants.SHARED_PREFERENCE_MUST_DELETE_FILE, false)
        set(value) {
            sharedPreference?.edit()?.apply {
                putBoolean(Constants.SHARED_PREFERENCE_MUST_DELETE_FILE, value?:false)
                commit();
                apply()
            }
        }

    var isCalculatorViewEnabled: Boolean
        get() = sharedPreference?.getBoolean(Constants.SHARED_PREFERENCE_IS_CALCULATOR_VIEW_ENABLED, false) ?: false
        set(value) {
            sharedPreference?.edit()?.apply {
                putBoolean(Constants.SHARED_PREFERENCE_IS_CALCULATOR_VIEW_ENABLED, value)
                commit()
                apply()
            }
        }

    /**
     * Defaults to 3 when unset.
     */
    var numberOfFailedAttempts: Int
        get() = sharedPreference?.getInt(Constants.SHARED_PREFERENCE_NUMBER_OF_FAILED_ATTEMPTS, 3) ?: 3
        set(value) {
            sharedPreference?.edit()?.apply {
                putInt(Constants.SHARED_PREFERENCE_NUMBER_OF_FAILED_ATTEMPTS, value)
                commit();
                apply()
            }
        }

    /**
     * Defaults to 5 when unset.
     */
    var tryAgainAfter: Int
        get() = sharedPreference?.getInt(Constants.SHARED_PREFERENCE_TRY_AGAIN_AFTER, 5) ?: 5
        set(value) {
            sharedPreference?.edit()?.apply {
                putInt(Constants.SHARED_PREFERENCE_TRY_AGAIN_AFTER, value)
                commit();
                apply()
            }
        }

    /**
     * Defaults to 0 when unset, so a fresh install reads as having no recorded failure time.
     */
    var lastTimeOfFailedAttempts: Long
        get() = sharedPreference?.getLong(Constants.SHARED_PREFERENCE_LAST_TIME_OF_FAILED_ATTEMPTS, 0) ?: 0
        set(value) {
            sharedPreference?.edit()?.apply {
                putLong(Constants.SHARED_PREFERENCE_LAST_TIME_OF_FAILED_ATTEMPTS, value)
                commit();
                apply()
            }
        }

    /**
     * Not saved to the preferences file: it lives on the singleton and is false again after the
     * process restarts.
     */
    var mustRefreshMainActivity: Boolean = false

    var nightModeEnabled: Boolean
        get() = sharedPreference?.getBoolean(Constants.SHARED_PREFERENCE_NIGHT_MODE_ENABLED, false) ?: false
        set(value) {
            sharedPreference?.edit()?.apply {
                putBoolean(Constants.SHARED_PREFERENCE_NIGHT_MODE_ENABLED, value)
                commit();
                apply()
            }
        }


}
