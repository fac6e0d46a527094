/*
 * Shows a live Kinect depth capture as a point cloud beside a loaded OBJ model, on a gradient
 * background, and exports one frame of that scene as an OBJ file. setup starts the depth stream,
 * loads the model and starts a countdown; each draw call refreshes the depth array only while the
 * countdown runs. When it hits zero the depth array is frozen, the raw OBJ export runs, and the
 * scene then keeps spinning. Keys tune the depth window, column crop and offsets, and mouse drags
 * tilt the view during capture.
 */
import org.openkinect.processing.Kinect;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

import saito.objloader.OBJModel;

public class CarboniteP5 extends PApplet {

	Kinect kinect;
	
	float spinAngle = 0f;
	
	int w = 640;
	int h = 480;
	int minDepth = 0;
	int maxDepth = 970;
	int cut_l = 190;
	int cut_r = 430;
	float init_rotX = -0.54999983f;
	float rotX = init_rotX;
	float rotY = 0.010000015f;
	int move_z = 210;
	int model_z = -250;
	PImage grad;
	PFont ocr;
	boolean record;
	String record_id;
	OBJModel model;
	
	int[] depth;
	
	boolean capture;
	int capture_start;
	int capture_seconds = 10;
	
	public void settings() {
		size(960, 640, P3D);
	}

	public void setup() {
		kinect = new Kinect(this);
		kinect.start();
		kinect.enableDepth(true);
		kinect.processDepthImage(false);
		
		// Fills depth before the first draw, because draw reads it on every frame even when no new
		// capture is taken.
		depth = kinect.getRawDepth();
		ocr = loadFont("OCRAStd-100.vlw");
		textFont(ocr, 100);
		

		model = new OBJModel(this, "carbonite.obj", "absolute", TRIANGLES);
		model.scale(5);
		model.translateToCenter();
		model.disableMaterial();
		
		grad = generateGradient(color(255,255,255), color(100,100,100), width, height);
		
		// Fields are joined without zero padding, so this id names both the exported .obj and any
		// saved TIFF frames.
		record_id = year() + "" + month() + "" + day() + "_" + hour() + "" + minute() + "" + second();
		
		capture = true;
		capture_start = millis();
		
	}

	public void draw() {
		
		background(grad);
		fill(255);
		// Whole seconds left, truncated. With capture_seconds 10: after 3.5 s, (int)3.5 is 3, so
		// ttw is 7; after 10.2 s, ttw is 0; after that it goes negative.
		int ttw = capture_seconds - (int)((millis() - capture_start)/1000f);
		if(ttw>0){
			capture = true;		
		} else if(ttw==0) {
			capture = false;
			spinAngle = init_rotX;
			beginRaw("superCAD.ObjFile", record_id + ".obj"); 
		}
		
		if(capture){		
			depth = kinect.getRawDepth();
			text(ttw, 10, 100);
		}
		
		int step=1;
		// position and rotate the scene
		translate(width / 2, height / 2, move_z+model_z);

		if(capture){
			rotateX(rotY);
			rotateY(rotX);
			
		} else {
			rotateY(sin(spinAngle));
		}
		
		// Undoes the model_z part of the first translate, so rotation pivots around the model's
		// depth.
		translate(0,0,-model_z);

		noStroke();
		fill(150, 150, 160);
	
		pushMatrix();
		translate(0, 0, model_z);
		spotLight(255, 255, 255, 0, -100, 800, 0, 0, -1, PI / 4, 20);
		rotateZ(1.57f);
		model.draw();
		popMatrix();

		// draw points
		int mD=10000,MD=0;
				translate(-w/2,-h/2,700);
				// Bounds stop one short of w and h because each cell also reads the pixel at
				// x+step and y+step. Without that margin the index would run past the w*h array.
				for (int x=0; x<w-step; x+=step){
		for (int y=0; y<h-step; y+=step){
			// Only columns strictly between cut_l and cut_r are drawn. With 190 and 430, x runs
			// from 191 to 429.
			if(x > cut_l && x < cut_r){
				pushMatrix();
				noStroke();
				fill(120, 120, 130);
				translate(x, y, 0);
				beginShape();
				int d = depth[x + (y * w)];
				if (d > MD) {
					MD = d;
				}
				if (d < mD) {
					mD = d;
				}
				// Samples outside the open range (minDepth, maxDepth) add no vertex, so a cell can
				// emit zero to four points.
				if (d > minDepth && d < maxDepth) {
					vertex(-step / 2f, -step / 2f, -d);
				}
				d = depth[(x + step) + (y * w)];

				if (d > minDepth && d < maxDepth) {
					vertex(step / 2f, -step / 2f, -d);
				}
				d = depth[(x + step) + ((y + step) * w)];
				if (d > minDepth && d < maxDepth) {
					vertex(step / 2f, step / 2f, -d);
				}
				d = depth[x + ((y + step) * w)];
				if (d > minDepth && d < maxDepth) {
					vertex(-step / 2f, step / 2f, -d);
				}
				endShape(POINTS);
				popMatrix();
			}
		}
	
				}
		if(record)
			saveFrame(record_id + "_####.tif");
		if(ttw==0)
			endRaw();
				spinAngle-=0.05f;
	}

	public float rawDepthToMeters(int depthValue) {
		if (depthValue < 2047) {
			// Valid only for raw values below 2047; any other value maps to 0.
			return (float) (1.0 / (depthValue * -0.003071101615205407 + 3.330949544906616));
		}
		return 0.0f;
	}

	public void dispose() {
		kinect.quit();
		super.dispose();
	}
	public void keyPressed() {
		if (key == 'q') {
			minDepth += 10;
		} else if (key == 'a') {
			minDepth -= 10;
		} else if (key == 'w'){
			maxDepth+=10;
		} else if (key == 's'){
			maxDepth-=10;
		} else if (key == 'f'){
			cut_l-=5;
		} else if (key == 'g'){
			cut_l+=5;
		} else if (key == 'v'){
			cut_r-=5;
		} else if (key == 'b'){
			cut_r+=5;
		} else if (key == '+'){
			move_z+=10;
			println("move_z: " + move_z);
		} else if (key == '-'){
			move_z-=10;
			println("move_z: " + move_z);
		} else if (key == 'e'){
			model_z+=10;
			println("model_z: " + model_z);
		} else if (key == 'd'){
			model_z-=10;
			println("model_z: " + model_z);
		} else if (key == ' '){
			if(record)record = false;
			else record = true;
			println("record: " + record);
		} else if (key == 'c'){
			capture = true;
			capture_start = millis();
		}
	}
	
	public void mouseDragged(){
		rotX +=((mouseX - pmouseX)*0.01f);
		rotY -=((mouseY - pmouseY)*0.01f);
		println("rotX: " + rotX + " / rotY: " + rotY);
	}
	
	public PImage generateGradient(int colorStart, int colorEnd, int imgWidth, int imgHeight){
	
		int r1 = (colorStart >> 16) & 0xff;
	    int g1 = (colorStart >> 8) & 0xff;
	    int b1 = colorStart & 0xff;
	 
	    int r2 = (colorEnd >> 16) & 0xff;
	    int g2 = (colorEnd >> 8) & 0xff;
	    int b2 = colorEnd & 0xff;

		PImage grad = createImage(imgWidth, imgHeight, RGB);
		grad.loadPixels();
		for (int ia = 0; ia < grad.pixels.length; ia++) {
			// ia / grad.width is the integer row, so t grows by row from 0 at the top. On a
			// 640-pixel-high image, row 320 gives t 0.5, so red is lerp(255, 100, 0.5) = 177.5.
			float t = (float)(ia / grad.width) / grad.height;
			grad.pixels[ia] = color(lerp(r1, r2, t), lerp(g1, g2, t), lerp(b1, b2, t),255);
		}
		grad.updatePixels();

		return grad;
	}
	
	static public void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "CarboniteP5" });
	}
}
