/*
 * Encodes frames for a stream. Each call XORs the new pixels against the copy kept in previous,
 * keeps only the low 24 colour bits, and writes a one-byte flag after the time. Unchanged frames
 * end there, while changed or reset frames carry a length-prefixed GZIP block of run-length pairs.
 * Calls must come in frame order, since each delta depends on the frame written before it.
 */
package com.jalderel.animation.slide;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

// Writes the frames of a .cap recording: time, changed flag, GZIP of the run-length-encoded RGB delta to the last frame.
final class FrameWriter {

	private final DataOutputStream output;
	private final int[] previous;
	private final int[] delta;

	FrameWriter(OutputStream out, int pixelsPerFrame) {
		output = new DataOutputStream(out);
		previous = new int[pixelsPerFrame];
		delta = new int[pixelsPerFrame];
	}

	void writeFrame(int[] argb, long frameTimeMs, boolean reset) throws IOException {
		output.writeInt((int) frameTimeMs);
		boolean changed = reset;
		for (int i = 0; i < previous.length; i++) {
			delta[i] = (argb[i] ^ previous[i]) & 0xFFFFFF;
			if (delta[i] != 0) {
				changed = true;
			}
			previous[i] = argb[i];
		}
		if (!changed) {
			output.writeByte(0);
			output.flush();
			return;
		}
		output.writeByte(1);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DataOutputStream rle = new DataOutputStream(new GZIPOutputStream(packed))) {
			int i = 0;
			while (i < delta.length) {
				int count = 1;
				// Example: delta 5,5,5,0 gives the runs (3, 0x000005) then (1, 0).
				while (i + count < delta.length && delta[i + count] == delta[i]) {
					count++;
				}
				rle.writeInt(count);
				rle.writeByte(delta[i] >> 16);
				rle.writeByte(delta[i] >> 8);
				rle.writeByte(delta[i]);
				i += count;
			}
		}
		output.writeInt(packed.size());
		packed.writeTo(output);
		output.flush();
	}
}
