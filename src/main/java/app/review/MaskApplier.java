/*
 * Applies mask rectangles to PNG bytes, returning the resulting bytes.
 */
package app.review;

import com.altatix.client.request.MaskRectRequest;

import java.util.List;

public interface MaskApplier {
    byte[] applyMasks(byte[] pngBytes, List<MaskRectRequest> masks);
}
