/*
 * When a fresh request fails, the fix it receives has no position, so callers should check isGood.
 */
package com.sollaren.position;

/**
 * Receives the answer to PositionManagerService.requestPosition, on the main thread. cached is
 * true when the fix was already held (not newly measured for this request).
 */
public interface PositionListener
{
	void onPosition(PositionFix fix, boolean cached);
}
