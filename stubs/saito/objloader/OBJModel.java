// Small working replacement for the OBJ Loader library's OBJModel: vertices and faces of an OBJ file.
package saito.objloader;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class OBJModel {

	PApplet parent;
	int drawMode;
	ArrayList<PVector> vertices = new ArrayList<PVector>();
	ArrayList<int[]> faces = new ArrayList<int[]>();

	// loadStrings finds a name in the data folder or on the classpath and an absolute path alike.
	public OBJModel(PApplet parent, String filename, String pathMode, int drawMode) {
		this.parent = parent;
		this.drawMode = drawMode;
		for (String line : parent.loadStrings(filename)) {
			String[] t = PApplet.splitTokens(line);
			if (t.length > 3 && t[0].equals("v")) {
				vertices.add(new PVector(PApplet.parseFloat(t[1]), PApplet.parseFloat(t[2]), PApplet.parseFloat(t[3])));
			} else if (t.length > 1 && t[0].equals("f")) {
				int[] face = new int[t.length - 1];
				for (int i = 0; i < face.length; i++)
					face[i] = PApplet.parseInt(PApplet.split(t[i + 1], '/')[0]) - 1;
				faces.add(face);
			}
		}
	}

	public void scale(float s) {
		for (PVector v : vertices)
			v.mult(s);
	}

	public void translateToCenter() {
		PVector min = vertices.get(0).copy(), max = min.copy();
		for (PVector v : vertices) {
			min.set(PApplet.min(min.x, v.x), PApplet.min(min.y, v.y), PApplet.min(min.z, v.z));
			max.set(PApplet.max(max.x, v.x), PApplet.max(max.y, v.y), PApplet.max(max.z, v.z));
		}
		PVector centre = PVector.add(min, max).div(2);
		for (PVector v : vertices)
			v.sub(centre);
	}

	// No .mtl materials are loaded, so the sketch's own fill always applies.
	public void disableMaterial() {
	}

	public void draw() {
		parent.beginShape(drawMode);
		for (int[] face : faces) {
			if (drawMode == PApplet.TRIANGLES) {
				// A face of more than three corners is split as a fan (0, i, i+1).
				for (int i = 1; i + 1 < face.length; i++) {
					vertex(face[0]);
					vertex(face[i]);
					vertex(face[i + 1]);
				}
			} else {
				for (int i : face)
					vertex(i);
			}
		}
		parent.endShape();
	}

	void vertex(int i) {
		PVector v = vertices.get(i);
		parent.vertex(v.x, v.y, v.z);
	}
}
