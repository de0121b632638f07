/*
 * Turns the user, unlock, screen and keyguard state into null for a permitted locked reload, or
 * into the status of the first check that fails.
 */
package net.renvezo.galaxyreload

object LockedReloadPolicy {
    /**
     * Null lets a locked reload go ahead; otherwise the status that main prints. Only user 0 is
     * supported, the user must be unlocked since boot, and the keyguard must be showing: an
     * unlocked phone in use is for reload, and an unlocked one with the screen off is not locked yet.
     */
    fun rejection(user: Int, unlocked: Boolean, interactive: Boolean, keyguard: Boolean): String? = when {
        // The order settles ties: user 10 that is also still locked gets UNSUPPORTED_USER, not
        // LOCKED.
        user != 0 -> "UNSUPPORTED_USER"
        !unlocked -> "LOCKED"
        !keyguard -> if (interactive) "UNLOCKED" else "SCREEN_OFF"
        else -> null
    }
}
