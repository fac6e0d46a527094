// Small working replacement for the superCAD library's ObjFile: a raw renderer that writes the
// triangles it is handed as Wavefront OBJ text to its path.
package superCAD;

import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PGraphics;

public class ObjFile extends PGraphics {

	PrintWriter writer;
	int vertexCount;

	public boolean is3D() {
		return true;
	}

	public void beginDraw() {
		writer = PApplet.createWriter(parent.saveFile(path));
		vertexCount = 0;
	}

	// Only TRIANGLES are handed on, so every third vertex closes a face.
	public void vertex(float x, float y, float z) {
		writer.println("v " + x + " " + y + " " + z);
		if (++vertexCount % 3 == 0)
			writer.println("f " + (vertexCount - 2) + " " + (vertexCount - 1) + " " + vertexCount);
	}

	public void endDraw() {
		writer.close();
	}
}
