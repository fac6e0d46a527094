// Stand-in for the Kinect device (Open Kinect for Processing): depth frames come from a file.
package org.openkinect.processing;

import processing.core.PApplet;

public class Kinect {

	PApplet parent;

	public Kinect(PApplet parent) {
		this.parent = parent;
	}

	public void start() {
	}

	public void enableDepth(boolean enable) {
	}

	public void processDepthImage(boolean process) {
	}

	// A new 640x480 frame of raw depth (x + y * 640), read afresh from the 16-bit binary PGM named
	// by the system property kinect.depth; zeros without it.
	public int[] getRawDepth() {
		int[] depth = new int[640 * 480];
		String file = System.getProperty("kinect.depth");
		if (file == null)
			return depth;
		byte[] b = parent.loadBytes(file);
		// The header's four fields (P5, width, height, maxval) each end in one whitespace byte.
		int p = 1;
		for (int fields = 0; fields < 4; p++)
			if (b[p] <= ' ' && b[p - 1] > ' ')
				fields++;
		for (int i = 0; i < depth.length; i++)
			depth[i] = (b[p + 2 * i] & 0xff) << 8 | (b[p + 2 * i + 1] & 0xff);
		return depth;
	}

	public void quit() {
		PApplet.println("Kinect stopped");
	}
}
