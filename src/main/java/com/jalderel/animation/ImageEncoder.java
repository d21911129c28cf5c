/*
 * Turns a JavaFX Image into PNG bytes by hand. encode reads every pixel as packed ARGB and lays
 * the pixels out as unfiltered scanlines in RGB or RGBA order. It then deflates them and wraps
 * header, data and end marker in chunks that writeChunk frames with a length and a CRC. Width and
 * height are truncated to whole pixels.
 */
package com.jalderel.animation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;

// PNG encoder without ImageIO (absent on mobile)
public final class ImageEncoder {

	private final Image image;
	private final boolean encodeAlpha;

	public ImageEncoder(Image image, boolean encodeAlpha) {
		this.image = image;
		this.encodeAlpha = encodeAlpha;
	}

	public byte[] encode() throws IOException {
		int width = (int) image.getWidth();
		int height = (int) image.getHeight();
		int[] argb = new int[width * height];
		image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), argb, 0, width);

		int bytesPerPixel = encodeAlpha ? 4 : 3;
		// Each row is one filter byte plus its pixels; a 2-pixel-wide RGBA row takes 1 + 2 * 4 = 9
		// bytes.
		byte[] raw = new byte[height * (1 + width * bytesPerPixel)];
		int p = 0;
		for (int y = 0; y < height; y++) {
			raw[p++] = 0; // filter: none
			for (int x = 0; x < width; x++) {
				int c = argb[y * width + x];
				// The shifts pick channels out of the packed int. For 0x80FF0000 the bytes written
				// are red 0xFF, green 0 and blue 0, then alpha 0x80 from the unsigned shift.
				raw[p++] = (byte) (c >> 16);
				raw[p++] = (byte) (c >> 8);
				raw[p++] = (byte) c;
				if (encodeAlpha) {
					raw[p++] = (byte) (c >>> 24);
				}
			}
		}
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		// Closing the deflater in try-with-resources finishes the zlib stream; reading compressed
		// before that would give truncated data.
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
			deflater.write(raw);
		}

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(width);
		ihdr.writeInt(height);
		// Bit depth 8, then colour type 6 for RGBA or 2 for RGB, then compression, filter and
		// interlace methods all 0.
		ihdr.writeByte(8);
		ihdr.writeByte(encodeAlpha ? 6 : 2);
		ihdr.writeByte(0);
		ihdr.writeByte(0);
		ihdr.writeByte(0);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		writeChunk(out, "IHDR", header.toByteArray());
		writeChunk(out, "IDAT", compressed.toByteArray());
		writeChunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		// The CRC covers type and data but not the length; the cast keeps its low 32 bits, which
		// writeInt stores big-endian.
		out.writeInt((int) crc.getValue());
	}
}
