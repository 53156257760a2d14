package com.cynera.secure.media.source

import kotlin.annotation.AnnotationRetention

/**
 * Kept only in source, so it cannot be read at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class State
