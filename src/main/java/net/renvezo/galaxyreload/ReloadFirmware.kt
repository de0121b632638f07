/*
 * Accepts only Samsung devices on API level 36 or newer.
 */
package net.renvezo.galaxyreload

object ReloadFirmware {
    /**
     * A null manufacturer makes equals return false.
     */
    fun isCandidate(sdk: Int, manufacturer: String?) =
        sdk >= 36 && "samsung".equals(manufacturer, ignoreCase = true)
}
