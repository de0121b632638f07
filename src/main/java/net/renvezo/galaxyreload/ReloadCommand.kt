/*
 * Restarts the SystemUI process as root and prints one status word, exiting 0 for success statuses
 * and 2 for everything else. main checks for uid 0 and builds a system Context through
 * ActivityThread reflection. It stores the boot count and the SystemUI package's uid and APK path
 * in a ReloadCommand, then dispatches to check, reload, reload-locked or install-cli. Both reload
 * paths take the same file lock in SystemUI's device-protected files directory, exchange
 * properties records there and send SIGTERM to the old SystemUI pid before polling for a new one.
 * The unlocked reload also serves a local socket that answers ALLOW to a new SystemUI process
 * presenting the ticket nonce.
 */
package net.renvezo.galaxyreload

import android.content.Context
import android.net.LocalServerSocket
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.os.UserManager
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.IOException
import java.lang.reflect.Method
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Properties
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

class ReloadCommand {

    private lateinit var context: Context
    /**
     * Boot count from settings global boot_count, or -1 when it could not be read; a negative
     * value makes unlocked() report LOCKED, and hasSupport compares its string form with the
     * support record.
     */
    private var boot = 0
    private var hostUid = 0
    private lateinit var hostApk: String
    /**
     * Caches the canSetUp result for the rest of the run; null means not yet computed, and a
     * failed check is cached as false.
     */
    private var setupCompatible: Boolean? = null

    /**
     * Runs the stages in order and returns the first failing one: firmware, user and lock state, a
     * SystemUI pid, a support record for that pid, then setup compatibility. For example, a locked
     * screen yields LOCKED before any pid lookup.
     */
    private fun check(): String {
        if (!firmwareSupported()) return "UNSUPPORTED"
        unlocked().takeIf { it != "OK" }?.let { return it }
        val pid = systemUiPid()
        if (pid <= 0) return "NO_SYSTEMUI"
        if (hasSupport(pid)) return "READY"
        if (canSetUp()) return "SETUP"
        return "CONTRACT_UNAVAILABLE"
    }

    /**
     * Unlike reload, this path does not need an unlocked device; LockedReloadPolicy decides
     * instead, and elapsedRealtime counts time spent asleep toward the 20-second deadline.
     */
    private fun reloadLocked(): String {
        if (!firmwareSupported()) return "UNSUPPORTED"
        lockedReloadRejection()?.let { return it }
        // tryLock returns BUSY at once instead of waiting; reload opens the same lock file, so the
        // two commands exclude each other across processes.
        FileChannel.open(
            HOST.resolve("galaxy-reload-operation.lock"),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE
        ).use { lockFile ->
            val lock = lockFile.tryLock() ?: return "BUSY"
            lock.use {
                val pid = systemUiPid()
                if (pid <= 0 || !isSystemUi(pid)) return "NO_SYSTEMUI"
                if (!hasSupport(pid) && !canSetUp()) return "CONTRACT_UNAVAILABLE"
                // Rejection is evaluated again now that the lock is held, since state may have
                // changed after the first check.
                lockedReloadRejection()?.let { return it }
                // Removes request, result and cancel records left from an earlier run before the
                // restart.
                listOf(
                    "galaxy-reload-v2-request.properties",
                    "galaxy-reload-v2-result.properties",
                    "galaxy-reload-v2-cancel.properties",
                ).forEach { Files.deleteIfExists(HOST.resolve(it)) }
                // The pid is checked once more right before signalling, because the process could
                // have exited and its pid been reused.
                if (!isSystemUi(pid)) return "STATE_CHANGED"
                // SystemUI is restarted by the system
                Process.sendSignal(pid, OsConstants.SIGTERM)
                val deadline = SystemClock.elapsedRealtime() + 20_000
                var stablePid = 0
                var stableSince = 0L
                // Wait until a new SystemUI process has stayed up for three seconds
                while (SystemClock.elapsedRealtime() < deadline) {
                    val next = systemUiPid()
                    val now = SystemClock.elapsedRealtime()
                    if (next > 0 && next != pid) {
                        if (next == stablePid) {
                            if (
                                now - stableSince >= 3_000 &&
                                lockedReloadRejection() == null
                            ) return "RELOADED_LOCKED"
                        } else {
                            stablePid = next
                            stableSince = now
                        }
                    } else {
                        // No pid, or the old pid still reported, resets the window.
                        stablePid = 0
                        stableSince = now
                    }
                    SystemClock.sleep(100)
                }
                return "LOCKED_RELOAD_TIMEOUT"
            }
        }
    }

    /**
     * Collects the current user, unlock state (forced false when boot is negative), screen
     * interactivity and keyguard state, then lets LockedReloadPolicy decide; null means allowed.
     * Here the keyguard counts as locked only when the window and trust services both report it,
     * while unlocked() accepts either one.
     */
    private fun lockedReloadRejection(): String? {
        val user = (invokeStatic(Class.forName("android.app.ActivityManager"), "getCurrentUser") as Number).toInt()
        val unlocked = boot >= 0 &&
            context.getSystemService(UserManager::class.java).isUserUnlocked
        val interactive = context.getSystemService(PowerManager::class.java).isInteractive
        val window = service("window", "android.view.IWindowManager\$Stub")
        val trust = service("trust", "android.app.trust.ITrustManager\$Stub")
        val keyguard = invoke(window, "isKeyguardLocked") == true &&
            invoke(trust, "isDeviceLocked", 0, 0) == true
        return LockedReloadPolicy.rejection(user, unlocked, interactive, keyguard)
    }

    /**
     * Writes a ticket request, sends SIGTERM to SystemUI, then polls for a result record carrying
     * the same nonce, phase "resumed" and a new SystemUI pid, while a handover thread answers the
     * new process over a local socket.
     */
    private fun reload(): String {
        val status = check()
        if (status != "READY" && status != "SETUP") return status
        FileChannel.open(
            HOST.resolve("galaxy-reload-operation.lock"),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE
        ).use { lockFile ->
            val lock = lockFile.tryLock() ?: return "BUSY"
            lock.use {
                val oldPid = systemUiPid()
                if (oldPid <= 0 || !isSystemUi(oldPid)) return "NO_SYSTEMUI"
                unlocked().takeIf { it != "OK" }?.let { return it }
                if (!hasSupport(oldPid) && !canSetUp()) return "CONTRACT_UNAVAILABLE"
                // The nonce is a random UUID string of 36 characters; with its newline that makes
                // the 37 bytes authorize reads.
                val ticket = ReloadTicket(
                    boot,
                    0,
                    SystemClock.uptimeMillis(),
                    UUID.randomUUID().toString(),
                )
                // Shared with the handover thread; clearing it makes authorize refuse further
                // connections.
                val authorized = AtomicBoolean(true)
                // The abstract socket name embeds the nonce, so each run listens under its own
                // name.
                LocalServerSocket("galaxy-reload-" + ticket.nonce()).use { server ->
                    val handover = Thread(
                        { authorize(server, ticket, oldPid, authorized) },
                        "reload-handover",
                    )
                    // A daemon thread blocked in accept does not hold the JVM open.
                    handover.isDaemon = true
                    handover.start()
                    try {
                        // Old cancel and result records are removed before the new request is
                        // written.
                        Files.deleteIfExists(HOST.resolve("galaxy-reload-v2-cancel.properties"))
                        Files.deleteIfExists(HOST.resolve("galaxy-reload-v2-result.properties"))
                        write("galaxy-reload-v2-request.properties", ticket.properties())
                        // State is checked again after the request is on disk; on any change the
                        // request is withdrawn rather than left behind.
                        if (
                            unlocked() != "OK" ||
                            !isSystemUi(oldPid) ||
                            (!hasSupport(oldPid) && !canSetUp())
                        ) {
                            Files.deleteIfExists(HOST.resolve("galaxy-reload-v2-request.properties"))
                            return "STATE_CHANGED"
                        }
                        // SystemUI is restarted by the system
                        Process.sendSignal(oldPid, OsConstants.SIGTERM)
                        val deadline = SystemClock.uptimeMillis() + 10_000
                        while (SystemClock.uptimeMillis() < deadline) {
                            val power = context.getSystemService(PowerManager::class.java)
                            // If the screen turns off mid-reload, authorization is withdrawn first
                            // so the handover refuses, then a cancel record with the same ticket
                            // is written and the request removed.
                            if (power == null || !power.isInteractive) {
                                authorized.set(false)
                                write("galaxy-reload-v2-cancel.properties", ticket.properties())
                                Files.deleteIfExists(HOST.resolve("galaxy-reload-v2-request.properties"))
                                return "SCREEN_OFF"
                            }
                            val result = read(HOST.resolve("galaxy-reload-v2-result.properties"))
                            if (
                                ticket.nonce() == result.getProperty("nonce") &&
                                "resumed" == result.getProperty("phase")
                            ) {
                                // A missing pid defaults to "0", which isSystemUi rejects;
                                // non-numeric text throws NumberFormatException, which main
                                // reports as FAILED.
                                val pid = result.getProperty("pid", "0").toInt()
                                // Success needs a pid other than the old one that /proc confirms
                                // is SystemUI, with the device still unlocked.
                                if (pid != oldPid && isSystemUi(pid) && unlocked() == "OK") {
                                    return "RELOADED"
                                }
                            }
                            SystemClock.sleep(50)
                        }
                        // On timeout authorization is withdrawn, then the run is cancelled and the
                        // request withdrawn. The result is reported as UNLOCK_NEEDED.
                        authorized.set(false)
                        write("galaxy-reload-v2-cancel.properties", ticket.properties())
                        Files.deleteIfExists(HOST.resolve("galaxy-reload-v2-request.properties"))
                        return "UNLOCK_NEEDED"
                    } finally {
                        // Runs on every exit, including RELOADED and exceptions, so the handover
                        // never grants after reload returns.
                        authorized.set(false)
                    }
                }
            }
        }
    }

    // Answers the restarted SystemUI process that presents the ticket nonce
    private fun authorize(
        server: LocalServerSocket,
        ticket: ReloadTicket,
        oldPid: Int,
        authorized: AtomicBoolean,
    ) {
        // Accepts connections one at a time while authorized; a rejected peer is closed and the
        // next one accepted. The loop ends after one ALLOW, and any IOException, including a read
        // timeout, ends the thread.
        while (authorized.get()) {
            val accepted = try {
                server.accept()
            } catch (_: IOException) {
                return
            }
            val done = try {
                accepted.use {
                    accepted.soTimeout = 1_000
                    // Kernel-supplied peer credentials must show SystemUI's uid and a pid other
                    // than the killed process, and /proc must identify that pid as SystemUI.
                    val peer = accepted.peerCredentials
                    if (
                        peer.uid != hostUid ||
                        peer.pid == oldPid ||
                        !isSystemUi(peer.pid)
                    ) return@use false
                    // readNBytes returns fewer bytes at end of stream, which then fails the
                    // comparison; the one-second soTimeout limits how long a peer can stall.
                    val received = accepted.inputStream.readNBytes(37)
                    val expected = "${ticket.nonce()}\n"
                    if (
                        String(received, StandardCharsets.US_ASCII) != expected ||
                        !authorized.get()
                    ) return@use false
                    val power = context.getSystemService(PowerManager::class.java)
                    if (power == null || !power.isInteractive) return@use false
                    accepted.outputStream.write("ALLOW\n".toByteArray(StandardCharsets.US_ASCII))
                    true
                }
            } catch (_: IOException) {
                return
            }
            if (done) return
        }
    }

    /**
     * Returns the first failing condition: user other than 0 (matching the user-0 path in HOST),
     * unknown boot count, user still locked, screen off, then keyguard or trust reporting the
     * device as locked.
     */
    private fun unlocked(): String {
        val user = (invokeStatic(
            Class.forName("android.app.ActivityManager"),
            "getCurrentUser",
        ) as Number).toInt()
        if (user != 0) return "UNSUPPORTED_USER"
        if (boot < 0) return "LOCKED"
        val users = context.getSystemService(UserManager::class.java)
        if (users == null || !users.isUserUnlocked) return "LOCKED"
        val power = context.getSystemService(PowerManager::class.java)
        if (power == null || !power.isInteractive) return "SCREEN_OFF"
        val window = service("window", "android.view.IWindowManager\$Stub")
        val trust = service("trust", "android.app.trust.ITrustManager\$Stub")
        return if (
            invoke(window, "isKeyguardLocked") == true ||
            invoke(trust, "isDeviceLocked", 0, 0) == true
        ) "LOCKED" else "OK"
    }

    /**
     * Compares the app's own ApplicationInfo with the SystemUI APK path via
     * ReloadContract.matchesApk; any exception is logged and counts as incompatible.
     */
    private fun canSetUp(): Boolean {
        setupCompatible?.let { return it }
        val compatible = runCatching {
            val app = context.packageManager.getApplicationInfo("net.renvezo.galaxyreload", 0)
            ReloadContract.matchesApk(app, hostApk)
        }.onFailure {
            Log.w("GalaxyReload", "Could not verify the SystemUI APK", it)
        }.getOrDefault(false)
        setupCompatible = compatible
        return compatible
    }

    /**
     * All five fields must match: protocol 2, the current boot count, this exact pid, the running
     * SDK and module version 15. A missing record yields empty Properties, so the result is false.
     */
    private fun hasSupport(pid: Int): Boolean {
        val support = read(HOST.resolve("galaxy-reload-v2-support.properties"))
        return "2" == support.getProperty("protocol") &&
            boot.toString() == support.getProperty("boot") &&
            pid.toString() == support.getProperty("pid") &&
            Build.VERSION.SDK_INT.toString() == support.getProperty("sdk") &&
            "15" == support.getProperty("moduleVersion")
    }

    /**
     * pidof output listing several pids separated by spaces fails the regex and gives 0, as does a
     * run longer than two seconds. The nine-digit limit keeps toInt within Int range.
     */
    private fun systemUiPid(): Int {
        val process = ProcessBuilder("/system/bin/pidof", "com.android.systemui").start()
        try {
            if (!process.waitFor(2, TimeUnit.SECONDS)) return 0
            val value = String(process.inputStream.readNBytes(128), StandardCharsets.US_ASCII)
                .trim { it <= ' ' }
            val pid = if (Regex("[1-9][0-9]{0,8}").matches(value)) value.toInt() else 0
            return if (pid > 0 && isSystemUi(pid)) pid else 0
        } finally {
            process.destroyForcibly()
        }
    }

    /**
     * The cmdline name up to the first NUL must be exactly com.android.systemui, and the status
     * Uid line must show hostUid for all four uid columns. A vanished process throws IOException
     * and yields false.
     */
    private fun isSystemUi(pid: Int): Boolean {
        if (pid <= 0) return false
        return try {
            val path = Path.of("/proc", pid.toString(), "cmdline")
            Files.newInputStream(path).use { stream ->
                val data = stream.readNBytes(128)
                // The process name ends at the first NUL byte
                var terminator = 0
                while (terminator < data.size && data[terminator] != 0.toByte()) terminator++
                val name = String(data, 0, terminator, StandardCharsets.UTF_8)
                name == "com.android.systemui" && Files.readAllLines(Path.of("/proc", pid.toString(), "status"))
                    .any { it.matches(Regex("Uid:\\s+$hostUid\\s+$hostUid\\s+$hostUid\\s+$hostUid\\s*")) }
            }
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Stores to a temporary sibling, hands it to the SystemUI uid with mode 384 (octal 0600), then
     * renames it atomically, so readers never see a partly written record.
     */
    private fun write(name: String, properties: Properties) {
        val temp = HOST.resolve("$name.root-tmp")
        Files.newOutputStream(temp).use { properties.store(it, "Galaxy Reload") }
        Os.chown(temp.toString(), hostUid, hostUid)
        Os.chmod(temp.toString(), 384)
        Files.move(
            temp,
            HOST.resolve(name),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    companion object {
        private val HOST: Path = Path.of("/data/user_de/0/com.android.systemui/files")
        private val CLI: Path = Path.of("/data/local/tmp/galaxy-reload")

        private fun firmwareSupported(): Boolean =
            ReloadFirmware.isCandidate(Build.VERSION.SDK_INT, Build.MANUFACTURER)

        /**
         * Returns -1 on a timeout over three seconds, a nonzero exit, or output that is not one to
         * nine digits, such as a non-numeric value.
         */
        private fun readBootCount(): Int {
            val process = ProcessBuilder(
                "/system/bin/settings",
                "get",
                "global",
                "boot_count",
            ).start()
            try {
                if (!process.waitFor(3, TimeUnit.SECONDS) || process.exitValue() != 0) {
                    return -1
                }
                val value = String(process.inputStream.readNBytes(64), StandardCharsets.US_ASCII)
                    .trim { it <= ' ' }
                return if (Regex("[0-9]{1,9}").matches(value)) value.toInt() else -1
            } finally {
                process.destroyForcibly()
            }
        }

        /**
         * A missing path, a symlink or a non-regular file yields empty Properties; a file over
         * 2048 bytes throws, which main reports as FAILED.
         */
        private fun read(path: Path): Properties {
            val properties = Properties()
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return properties
            if (Files.size(path) > 2_048) throw IOException("Oversized reload record")
            Files.newInputStream(path).use { properties.load(it) }
            return properties
        }

        /**
         * An existing CLI path is replaced only when it is a regular file of at most 4096 bytes
         * that contains the WRAPPER marker line; otherwise CLI_CONFLICT. The new script is created
         * under a random name, made executable with mode 493 (octal 0755) and renamed into place
         * atomically.
         */
        private fun installCli(): String {
            if (Files.exists(CLI, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(CLI) || Files.size(CLI) > 4_096) return "CLI_CONFLICT"
                val text = String(Files.readAllBytes(CLI), StandardCharsets.UTF_8)
                if (!text.contains("# Galaxy Reload CLI protocol 1")) return "CLI_CONFLICT"
            }
            val prepared = CLI.resolveSibling(".galaxy-reload-${UUID.randomUUID()}")
            Files.write(prepared, WRAPPER.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW)
            Os.chmod(prepared.toString(), 493)
            Files.move(
                prepared,
                CLI,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            return "INSTALLED"
        }

        /**
         * Looks up the named binder in ServiceManager, throwing IOException when it is absent, and
         * wraps it with the Stub's asInterface.
         */
        private fun service(name: String, stub: String): Any {
            val binder = invokeStatic(
                Class.forName("android.os.ServiceManager"),
                "getService",
                name,
            ) ?: throw IOException("Service unavailable")
            return requireNotNull(invokeStatic(Class.forName(stub), "asInterface", binder))
        }

        /**
         * Methods are matched by name and argument count only, so among overloads of equal arity
         * the first one found is used.
         */
        private fun invokeStatic(type: Class<*>, name: String, vararg arguments: Any?): Any? =
            method(type, name, arguments.size).invoke(null, *arguments)

        private fun invoke(target: Any, name: String, vararg arguments: Any?): Any? =
            method(target.javaClass, name, arguments.size).invoke(target, *arguments)

        // Searches the class and its superclasses, including non-public methods
        private fun method(type: Class<*>, name: String, count: Int): Method =
            generateSequence(type) { it.superclass }.flatMap { it.declaredMethods.asSequence() }
                .firstOrNull { it.name == name && it.parameterCount == count }
                ?.apply { isAccessible = true }
                ?: throw NoSuchMethodException(name)

        @JvmStatic
        fun main(arguments: Array<String>) {
            val status = try {
                if (Process.myUid() != 0) {
                    "ROOT_REQUIRED"
                } else {
                    // A main Looper must exist before ActivityThread.systemMain is called.
                    if (Looper.myLooper() == null) Looper.prepareMainLooper()
                    val command = ReloadCommand()
                    val thread = requireNotNull(invokeStatic(Class.forName("android.app.ActivityThread"), "systemMain"))
                    command.context = invoke(thread, "getSystemContext") as Context
                    command.boot = readBootCount()
                    val host = command.context.packageManager
                        .getApplicationInfo("com.android.systemui", 0)
                    // SystemUI must be a system app whose uid lies in 1000..99999; for example,
                    // uid 10050 passes, while any uid of 100000 or more is rejected as an
                    // unexpected host.
                    if (
                        (host.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0 ||
                        host.uid !in 1_000 until 100_000
                    ) {
                        throw SecurityException("Unexpected host")
                    }
                    command.hostUid = host.uid
                    command.hostApk = host.sourceDir
                    // More than one argument becomes "invalid", which falls through to
                    // UNKNOWN_COMMAND.
                    val requested = if (arguments.size > 1) {
                        "invalid"
                    } else if (arguments.isEmpty()) {
                        "help"
                    } else {
                        arguments[0]
                    }
                    when (requested) {
                        "check" -> command.check()
                        "reload" -> command.reload()
                        "reload-locked" -> command.reloadLocked()
                        "install-cli" -> installCli()
                        "help" -> "USAGE: galaxy-reload check | reload | reload-locked | install-cli"
                        else -> "UNKNOWN_COMMAND"
                    }
                }
            } catch (error: Exception) {
                // Any Exception, including failed reflection, oversized records or the host check,
                // is logged and reported as FAILED.
                Log.e("GalaxyReload", "Command failed", error)
                "FAILED"
            }
            println(status)
            System.out.flush()
            // Exit code 0 for the success statuses and the usage text, 2 otherwise; for example,
            // READY exits 0 and CONTRACT_UNAVAILABLE exits 2.
            exitProcess(
                if (
                    status in setOf("READY", "SETUP", "RELOADED", "RELOADED_LOCKED", "INSTALLED") ||
                    status.startsWith("USAGE:")
                ) 0 else 2
            )
        }

        /**
         * Shell script that finds this app's APK with pm path and runs this class through
         * app_process with the APK as CLASSPATH; ${'$'} yields a literal dollar sign, and the
         * second line is the marker installCli looks for.
         */
        private val WRAPPER = """
            #!/system/bin/sh
            # Galaxy Reload CLI protocol 1
            app_apk=${'$'}(pm path net.renvezo.galaxyreload | sed -n 's/^package://p' | head -n 1)
            [ -n "${'$'}app_apk" ] || { echo APP_NOT_INSTALLED; exit 2; }
            export CLASSPATH="${'$'}app_apk"
            exec /system/bin/app_process / net.renvezo.galaxyreload.ReloadCommand "${'$'}@"
        """.trimIndent() + "\n"
    }
}
