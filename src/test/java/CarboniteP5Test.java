/*
 * Tests drive a CarboniteP5 sketch. The first test writes a 16-bit binary PGM, names it in the
 * kinect.depth system property and runs the sketch. It waits past capture, counts the faces in the
 * exported OBJ, records TIF frames, then disposes the sketch while catching stdout. The other
 * tests call key, mouse, depth and gradient methods on an unstarted sketch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

public class CarboniteP5Test {

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 1200 times, 100 ms apart (about two minutes), and returns quietly on
		// timeout, so a later assertion reports the failure.
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	static File[] recordedFrames(CarboniteP5 sketch) {
		// Matches the record_id, an underscore, four digits and .tif in the sketch folder.
		return new File(sketch.sketchPath()).listFiles((dir, name) -> name.matches(sketch.record_id + "_\\d{4}\\.tif"));
	}

	static void press(CarboniteP5 sketch, String keys) {
		for (char key : keys.toCharArray()) {
			// The key must be set before each keyPressed call, in string order.
			sketch.key = key;
			sketch.keyPressed();
		}
	}

	@Test
	public void capturesExportsRecordsAndQuits() throws Exception {
		// Depth 500, but 0 (not above minDepth) in columns 300 to 399 and 970 (not below maxDepth)
		// from row 400 on.
		ByteArrayOutputStream pgm = new ByteArrayOutputStream();
		pgm.write("P5\n640 480\n2047\n".getBytes());
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++) {
				// Rows 400 and below are 970 in every column; above them, only columns 300 to 399
				// are 0.
				int d = y >= 400 ? 970 : x >= 300 && x < 400 ? 0 : 500;
				// Big-endian: write keeps the low 8 bits, so 500 becomes 0x01 then 0xF4.
				pgm.write(d >> 8);
				pgm.write(d);
			}
		File depth = File.createTempFile("depth", ".pgm");
		PApplet.saveBytes(depth, pgm.toByteArray());
		// Set before the sketch starts, so every depth read finds the file.
		System.setProperty("kinect.depth", depth.getPath());
		CarboniteP5 sketch = new CarboniteP5();
		sketch.capture_seconds = 2;
		PApplet.runSketch(new String[] { "CarboniteP5" }, sketch);
		// Past the second where ttw is 0, and past the frame begun in it.
		waitFor(() -> sketch.frameCount > 0 && sketch.millis() - sketch.capture_start > 3000);
		// Waiting until frameCount passes the next frame number lets the frame in progress finish
		// writing.
		int exported = sketch.frameCount + 1;
		waitFor(() -> sketch.frameCount > exported);
		File obj = new File(sketch.sketchPath(sketch.record_id + ".obj"));
		int faces = 0;
		for (String line : PApplet.loadStrings(obj))
			faces += line.startsWith("f ") ? 1 : 0;

		sketch.record = true;
		waitFor(() -> recordedFrames(sketch).length > 0);
		sketch.record = false;
		int recorded = sketch.frameCount + 1;
		waitFor(() -> sketch.frameCount > recorded);
		File[] frames = recordedFrames(sketch);

		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush keeps dispose's output from sitting in a buffer when stdout is restored.
		System.setOut(new PrintStream(out, true));
		sketch.dispose();
		System.setOut(stdout);
		for (File file : frames)
			file.delete();
		obj.delete();
		depth.delete();
		// The slab's 12 triangles, and 2 for each cell whose four corners are in range: columns 191
		// to 298 and 400 to 429 (between cut_l and cut_r), rows 0 to 398.
		assertEquals(12 + 138 * 399 * 2, faces);
		assertTrue(frames.length > 0);
		assertTrue(out.toString().contains("Kinect stopped"));
	}

	static int[] tuning(CarboniteP5 sketch) {
		return new int[] { sketch.minDepth, sketch.maxDepth, sketch.cut_l, sketch.cut_r, sketch.move_z, sketch.model_z };
	}

	@Test
	public void keysTuneTheScene() {
		CarboniteP5 sketch = new CarboniteP5();
		press(sketch, "qwgb+e");
		assertArrayEquals(new int[] { 10, 980, 195, 435, 220, -240 }, tuning(sketch));
		// Each letter of "qwgb+e" raises, and of "asfv-d" lowers, one field by 10, in tuning's
		// order; minDepth may go negative.
		press(sketch, "asfv-dasfv-d");
		assertArrayEquals(new int[] { -10, 960, 185, 425, 200, -260 }, tuning(sketch));

		press(sketch, " ");
		assertTrue(sketch.record);
		press(sketch, " ");
		assertFalse(sketch.record);

		sketch.capture = false;
		// A negative start proves "c" resets capture_start rather than keeping it.
		sketch.capture_start = -10000;
		press(sketch, "c");
		assertTrue(sketch.capture && sketch.capture_start >= 0);
	}

	@Test
	public void mouseDragTurnsTheView() {
		CarboniteP5 sketch = new CarboniteP5();
		sketch.pmouseX = 100;
		sketch.mouseX = 150;
		sketch.pmouseY = 100;
		sketch.mouseY = 120;
		sketch.mouseDragged();
		// dx 50 adds 0.5 to rotX; 0.01 per pixel.
		assertEquals(sketch.init_rotX + 0.5f, sketch.rotX, 1e-5f);
		assertEquals(0.01f - 0.2f, sketch.rotY, 1e-5f);
	}

	@Test
	public void rawDepthToMeters() {
		CarboniteP5 sketch = new CarboniteP5();
		assertEquals(0.557f, sketch.rawDepthToMeters(500), 0.001f);
		assertEquals(0f, sketch.rawDepthToMeters(2047), 0f);
	}

	@Test
	public void gradientRunsTopToBottom() {
		PImage grad = new CarboniteP5().generateGradient(0xffffffff, 0xff646464, 960, 640);
		assertEquals(0xffffffff, grad.get(0, 0));
		// Row 320 is halfway, so blue is (255 + 100) / 2.
		assertEquals(177.5f, grad.get(5, 320) & 0xff, 1f);
		assertEquals(100f, grad.get(959, 639) & 0xff, 1f);
	}
}
