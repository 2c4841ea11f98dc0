/*
 * Trims a source clip using a work directory, delivering a TrimmedClip through a Kotlin
 * continuation.
 */
package app.review;

import com.altatix.bugreview.test.capture.TrimmedClip;

import java.nio.file.Path;

public interface ClipTrimmer {
    Object trimClip(Path sourceClip, Path workDir, kotlin.coroutines.Continuation<? super TrimmedClip> continuation);
}
