/*
 * Carries the config directory and mod version into common initialization.
 */
package dev.calnerix.cobblemonbetternpc.platform

import java.nio.file.Path

data class PlatformContext(
    val configDir: Path,
    val modVersion: String,
)
