/*
 * Asynchronous iOS operations: obtaining an environment, starting and stopping recordings, running
 * flows, fetching logs and downloading stored bytes. Each takes a Kotlin continuation and returns
 * Object, the suspend-function shape. The handle from startRecording is what stopRecording later
 * takes to yield a Path.
 */
package app.review;

import com.altatix.bugreview.test.ios.IosEnvironment;
import com.altatix.bugreview.test.ios.IosFlowOutcome;
import com.altatix.bugreview.test.ios.IosLogsResult;
import com.altatix.bugreview.test.ios.IosRecordingHandle;

import java.nio.file.Path;

public interface IosEnvironmentProvider {
    Object environment(Path workspace, String bundleId, kotlin.coroutines.Continuation<? super IosEnvironment> continuation);

    // Applies the default argument (bundleId = null) when bit 2 of the mask is set
    static Object environmentWithDefaults(IosEnvironmentProvider provider, Path path, String bundleId, kotlin.coroutines.Continuation continuation, int defaultMask, Object superCall) {
        // Only a null superCall is handled; any other value throws before the provider is reached.
        if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: environment");
        }
        // With defaultMask 2 or 3, a caller-supplied bundleId is replaced by null; with 0 or 1 it
        // passes through unchanged.
        if ((defaultMask & 2) != 0) {
            bundleId = null;
        }
        return provider.environment(path, bundleId, continuation);
    }

    Object startRecording(String deviceId, Path outputFile, kotlin.coroutines.Continuation<? super IosRecordingHandle> continuation);

    Object stopRecording(IosRecordingHandle handle, kotlin.coroutines.Continuation<? super Path> continuation);

    Object runFlow(Path workspace, String deviceId, String flow, String yaml, kotlin.coroutines.Continuation<? super IosFlowOutcome> continuation);

    Object fetchLogs(String deviceId, String bundleId, long sinceMillis, kotlin.coroutines.Continuation<? super IosLogsResult> continuation);

    /**
     * The bytes stored under storageKey; IosRunState asks for {@code <udid>/screen.png}, a PNG of that simulator's screen now.
     */
    Object downloadArtifact(String storageKey, kotlin.coroutines.Continuation<? super byte[]> continuation);
}
