/*
 * Records a scrolled canvas into a ".cap" file. startCapture writes a four-byte width/height
 * header, starts a FramePacker writer thread, and starts a daemon timer task that posts
 * captureFrame to the FX thread about every 190 ms. captureFrame snapshots the visible viewport,
 * reads its ARGB pixels and enqueues them with their elapsed time. The packer thread drains that
 * queue into a FrameWriter. The volatile recording flag is shared by the caller, the timer and the
 * packer threads; stopCapture clears it, waits for the packer to finish, then flushes and closes
 * the stream.
 */
package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.gluonhq.charm.glisten.control.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.BoundingBox;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.util.Pair;

public final class ScreenCapture {
	
	/**
	 * Read in the timer and packer loops and written by start/stop; volatile so both loops see a
	 * stop without locking.
	 */
	private volatile boolean recording = false;
	/**
	 * Passed to writeFrame with the frame being written, then reset to false after the first
	 * successful write that saw it set.
	 */
	private volatile boolean finishing;
	private FramePacker packer;
	private OutputStream output;
	private File captureFile = null;
	
	/**
	 * Base for frame timestamps, so each frame carries milliseconds since startCapture.
	 */
	private long startTime;
	
	public final void startCapture(String filename, AnchorPane canvas, ScrollPane scrollPane) {
		try {
			startTime = System.currentTimeMillis();
			recording = true;
	    	// Size taken once here for the header and for the packer's frame size.
	    	Pair<Pair<Integer, Integer>, BoundingBox> rs = computeSize(canvas, scrollPane);
	    	Integer newWidth = rs.getKey().getKey(); 
	    	Integer newHeight = rs.getKey().getValue();
	    	captureFile = new File(AnimationApplication.getRootDir(), filename + ".cap");
	    	if (captureFile.exists()) {
	    		// Any earlier capture with the same name is removed before the stream is opened.
	    		captureFile.delete();
	    	}
	    	output = new FileOutputStream(captureFile);
			// header: width and height, two bytes each, high byte first
			try {
				// Example: width 1230 is 0x04CE, so bytes 0x04 then 0xCE are written.
				output.write(newWidth >>> 8 & 0xff);
				output.write(newWidth & 0xff);
				output.write(newHeight >>> 8 & 0xff);
				output.write(newHeight & 0xff);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The packer starts its own thread in its constructor, so it is already draining
			// before the first frame is posted.
			packer = new FramePacker(output, newWidth * newHeight);
			Task<Void> task = new Task<Void>() {
				public Void call() throws Exception {
			    	long lastFrameTime = 0;
					while (recording) {
						long time = System.currentTimeMillis();
						// Sleeps in 10 ms steps until 190 ms have passed; lastFrameTime starts at
						// 0, so the first frame is posted at once.
						while (time - lastFrameTime < 190) {
							try {
								Thread.sleep(10);
							}
							catch (Exception e) {
							}
							time = System.currentTimeMillis();
						}
						lastFrameTime = time;
						// Snapshots must run on the FX application thread, so the frame is posted
						// there and the timer does not wait for it.
						Platform.runLater(() -> captureFrame(canvas, scrollPane));
					}
					
					return null;
				}
			};
			
			Thread t = new Thread(task);
			// Daemon so the timer loop cannot keep the JVM running.
			t.setDaemon(true);
			t.start();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Clearing the flag ends any loop already started before the failure.
			recording = false;
			new Toast(e.getMessage()).show();
		}
	}
	
	public final void stopCapture() {
		recording = false;
		// Null means startCapture never opened a stream, so there is nothing to close.
		if (output == null) {
			return;
		}
		try {
			// The packer returns only once its queue is empty and recording is false, or after a
			// write error, so queued frames are written before the stream closes.
			packer.thread.join();
			output.flush();
			output.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final String getCapturePath() {
		if (captureFile == null || !captureFile.exists())
			return null;
		return captureFile.getAbsolutePath();
	}
	
	/**
	 * Runs on the FX thread; the size is recomputed from the current scroll position on every
	 * frame.
	 */
	private synchronized Image captureFrame(AnchorPane canvas, ScrollPane scrollPane) {
    	Pair<Pair<Integer, Integer>, BoundingBox> rs = computeSize(canvas, scrollPane);
    	Integer newWidth = rs.getKey().getKey(); 
    	Integer newHeight = rs.getKey().getValue();
    	BoundingBox viewBounds = rs.getValue();
		SnapshotParameters spa = new SnapshotParameters();
		spa.setViewport(
				new Rectangle2D(viewBounds.getMinX(), viewBounds.getMinY(), newWidth, newHeight));
		WritableImage image = new WritableImage(newWidth, newHeight);
		canvas.snapshot(spa, image);
        PixelReader pr = image.getPixelReader();
        // Without a reader the frame is skipped and nothing is queued.
        if (pr == null) {
        	System.out.println("pixelReader is null");
        	return null;
        }
        int iw = (int) image.getWidth();
        int ih = (int) image.getHeight();
        int[] data = new int[iw * ih];
        // One ARGB int per pixel, row after row, with a row stride of iw.
        pr.getPixels(0, 0, iw, ih, PixelFormat.getIntArgbInstance(), data, 0, iw);
        final long frameTime = System.currentTimeMillis() - startTime;
        packer.enqueue(new CapturedFrame(data, frameTime));
        return image;
	} 
	
	private Pair<Pair<Integer, Integer>, BoundingBox> computeSize(AnchorPane canvas, ScrollPane scrollPane) {
		BoundingBox viewBounds = computeViewport(canvas, scrollPane);
    	int width = (int) viewBounds.getWidth();
    	int height = (int) viewBounds.getHeight();
    	
		// Rounds down to a multiple of ten: 1234 x 567 becomes 1230 x 560.
		int newWidth = width - width % 10;
		int newHeight = height - height % 10;
		return new Pair<Pair<Integer, Integer>, BoundingBox>(new Pair<Integer, Integer>(newWidth, newHeight), viewBounds);
	}

	/**
	 * Turns scroll values into the visible area's offset in canvas coordinates: content 2000 wide,
	 * viewport 800, hvalue 0.5 in [0, 1] gives hoffset 600.
	 */
	private static BoundingBox computeViewport(AnchorPane TheCanvas, ScrollPane scrollPane) {
	    double hmin = scrollPane.getHmin();
	    double hmax = scrollPane.getHmax();
	    double hvalue = scrollPane.getHvalue();
	    double contentWidth = TheCanvas.getLayoutBounds().getWidth();
	    double viewportWidth = scrollPane.getViewportBounds().getWidth();
	    // Math.max keeps the offset at 0 when the content is no wider than the viewport.
	    double hoffset = Math.max(0, contentWidth - viewportWidth) * (hvalue - hmin) / (hmax - hmin);

	    double vmin = scrollPane.getVmin();
	    double vmax = scrollPane.getVmax();
	    double vvalue = scrollPane.getVvalue();
	    double contentHeight = TheCanvas.getLayoutBounds().getHeight();
	    double viewportHeight = scrollPane.getViewportBounds().getHeight();
	    double voffset = Math.max(0, contentHeight - viewportHeight) * (vvalue - vmin) / (vmax - vmin);
	    return new BoundingBox(hoffset, voffset, viewportWidth, viewportHeight);
	}

	// Writes queued frames to the stream on its own thread while recording.
	final class FramePacker implements Runnable {
		/**
		 * A concurrent queue because the FX thread adds frames while the packer thread polls them.
		 */
		private Queue<CapturedFrame> queue;
		private FrameWriter writer;
		private Thread thread;

		public FramePacker(OutputStream oStream, int frameSize) {
			queue = new ConcurrentLinkedQueue<>();
			writer = new FrameWriter(oStream, frameSize);
			thread = new Thread(this, "Stream Packer");
			thread.start();
		}

		public final void enqueue(CapturedFrame pack) {
			// Frames are added only while the size is at most 2, so no more than three wait at
			// once.
			if (queue.size() > 2) { // 写入跟不上时丢弃此帧，不阻塞界面线程
				return;
			}
			queue.add(pack);
		}

		@Override
		public final void run() {
			while (true) {
				while (!queue.isEmpty()) {
					CapturedFrame pack = queue.poll();
					try {
						writer.writeFrame(pack.pixels, pack.frameTime, finishing);
						if (finishing) {
							finishing = false;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						try {
							output.close();
						}
						catch (Exception ex) {
						}
						return;
					}
				}
				// Idles in 50 ms steps and returns only when the queue is empty and recording is
				// off.
				while (queue.isEmpty()) {
					if (!recording) {
						return;
					}
					try {
						Thread.sleep(50);
					}
					catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * One frame's ARGB pixels paired with its offset in milliseconds from the start of recording.
	 */
	final class CapturedFrame 
	{
		public CapturedFrame(int[] newData, long frameTime) {
			pixels = newData;
			this.frameTime = frameTime;
		}

		public int[] pixels;
		public long frameTime;
	}

}
