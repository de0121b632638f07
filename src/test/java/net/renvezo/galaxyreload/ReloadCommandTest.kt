/*
 * Drives the galaxy-reload command end to end through the shell scripts under stubs/device. Each
 * test checks a subcommand's printed status and exit code and, for reloads, whether the
 * com.android.systemui process was replaced. Every test first runs start, and the class ends with
 * stop.
 */
package net.renvezo.galaxyreload

import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test

// Each test runs the real start, ReloadCommand.main, through the launcher in a JVM of its own on the
// stand-in phone (stubs/device).
class ReloadCommandTest {
    private fun run(command: String, vararg arguments: String, environment: Map<String, String> = emptyMap()): Pair<String, Int> {
        // Stderr is discarded, so only stdout is compared; reading it to the end before waitFor
        // keeps a child that fills the pipe from blocking.
        val process = ProcessBuilder("stubs/device/$command", *arguments)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment().putAll(environment) }
            .start()
        val output = process.inputStream.readAllBytes().decodeToString().trim()
        return output to process.waitFor()
    }

    /**
     * KEYGUARD reaches the launched JVM, where the window and trust manager shadows report the
     * keyguard locked only for the value "locked".
     */
    private fun galaxyReload(vararg arguments: String, keyguard: String = "unlocked") =
        run("galaxy-reload", *arguments, environment = mapOf("KEYGUARD" to keyguard))

    private fun systemUiPid() = ProcessBuilder("pidof", "com.android.systemui").start()
        .inputStream.readAllBytes().decodeToString().trim()

    @Before
    fun startPhone() {
        run("start")
    }

    @Test
    fun usage() {
        assertEquals("USAGE: galaxy-reload check | reload | reload-locked | install-cli" to 0, galaxyReload())
        assertEquals("UNKNOWN_COMMAND" to 2, galaxyReload("check", "reload"))
    }

    @Test
    fun check() {
        assertEquals("READY" to 0, galaxyReload("check"))
        // MODULE=off still leaves SystemUI running, so check answers SETUP with exit 0 rather than
        // failing.
        run("start", environment = mapOf("MODULE" to "off"))
        assertEquals("SETUP" to 0, galaxyReload("check"))
        run("stop")
        assertEquals("NO_SYSTEMUI" to 2, galaxyReload("check"))
    }

    @Test
    fun installCli() {
        val cli = File("/data/local/tmp/galaxy-reload")
        cli.delete()
        assertEquals("INSTALLED" to 0, galaxyReload("install-cli"))
        cli.writeText("#!/system/bin/sh\necho another tool\n")
        assertEquals("CLI_CONFLICT" to 2, galaxyReload("install-cli"))
        cli.delete()
    }

    @Test
    fun reload() {
        val pid = systemUiPid()
        assertEquals("RELOADED" to 0, galaxyReload("reload"))
        // A new pid shows that the reload restarted SystemUI.
        assertNotEquals(pid, systemUiPid())
    }

    @Test
    fun reloadLocked() {
        var pid = systemUiPid()
        assertEquals("RELOADED_LOCKED" to 0, galaxyReload("reload-locked", keyguard = "locked"))
        assertNotEquals(pid, systemUiPid())
        pid = systemUiPid()
        // With the default KEYGUARD=unlocked and the screen on, LockedReloadPolicy gives UNLOCKED,
        // and the unchanged pid below shows nothing was restarted.
        assertEquals("UNLOCKED" to 2, galaxyReload("reload-locked"))
        assertEquals(pid, systemUiPid())
    }

    companion object {
        @AfterClass
        @JvmStatic
        fun stopPhone() {
            ProcessBuilder("stubs/device/stop").start().waitFor()
        }
    }
}
