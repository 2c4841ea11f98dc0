package com.altatix.bugreview.test.capture

import java.nio.file.Path

/**
 * Result of encoding a trimmed clip. [clip] is the clip file, [poster] an
 * optional poster image, [durationMs] the kept runtime.
 */
data class TrimmedClip(
    val clip: Path,
    val poster: Path?,
    val durationMs: Long,
)
