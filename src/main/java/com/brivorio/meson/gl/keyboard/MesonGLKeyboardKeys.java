/*
 * Turns mouse positions on the drawn keyboard image into simulated key events. createKeyMap labels
 * each opaque region of a pixel image with a region number and computes a bounding rectangle per
 * region. setOffsets, called by the renderer on every frame, tells getKeyIndex where the image
 * sits on screen and how it is rotated. mousePressed and mouseReleased look up the region under
 * the pointer, map it through keyCodes and keyChars, and then either switch the keyboard mode or
 * forward press, type and release events to the applet. The pressed region is kept in
 * currentButton between press and release, so the highlight rectangle and the release event refer
 * to the same key.
 */
package com.brivorio.meson.gl.keyboard;

import com.brivorio.meson.gl.MesonGLApplet;

import java.applet.AudioClip;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MesonGLKeyboardKeys
{
    private MesonGLKeyboard keyboard;
    private MesonGLApplet applet;
    
    private int mapWidth, mapHeight;
    /**
     * Region number for each pixel of the key image, row-major with mapWidth columns; 0 means no
     * key, and 1 and up identify a key.
     */
    private int[] keyMap;
    private int regionCount = 0;
    private int offsetX, offsetY;
    private int twistedWidth, twistedHeight;
    /**
     * Only the sign is used: positive and negative select the two quarter-turn orientations, and
     * zero means unrotated.
     */
    private double twist;
    /**
     * 1 between a hit on a key and the next release, otherwise 0.
     */
    private int pressed = 0;
    
    private AudioClip audioClip;
    /**
     * Shared by all instances and opened once in the static block; if opening fails it stays null
     * and presses write nothing.
     */
    private static FileOutputStream chirpStream = null; 

    /**
     * Characters indexed first by a mode constant of MesonGLKeyboardTextures and then by region
     * number minus one.
     */
    private static char[][] keyChars = { 
	{ },
	new char [0], 
	{ },
	new char [0], 
	{ },
	new char [0], 
	new char [0], 
	new char [0], 
	{ },
	new char [0]
    };
    
    private static int[] keyCodes = { };

    static {
	// These length checks only print to standard error; class loading continues either way.
	if(keyChars[0].length != 51) {
	    System.err.println("MesonGLKeyboardKey wrong keyChar[0] array");
	}
	if(keyChars[2].length != 51) {
	    System.err.println("MesonGLKeyboardKey wrong keyChar[2] array");
	}
	if(keyChars[4].length != 51) {
	    System.err.println("MesonGLKeyboardKey wrong keyCha[4] array");
	}
	if(keyChars[8].length != 51) {
	    System.err.println("MesonGLKeyboardKey wrong keyChar[8] array");
	}
	// Entry 6 is always rebuilt as the upper-case form of entry 8, replacing whatever it held
	// before.
	keyChars[6] = new char[keyChars[8].length];
	for(int j = 0; j < keyChars[8].length; j++) { 
	    keyChars[6][j] = Character.toUpperCase(keyChars[8][j]);
	}
	// Any failure to open a fixed file path is ignored, which leaves chirpStream null.
	try {
	    chirpStream = new FileOutputStream(new File("/tmp/chirp"));
	} catch(Exception e) {
	}
    }

    public MesonGLKeyboardKeys(MesonGLKeyboard keyboard, MesonGLApplet applet) {
	this.keyboard = keyboard;
	this.applet = applet;
    }

    public void setOffsets(int offsetX, int offsetY, int twistedWidth, int twistedHeight, double twist) {
	this.offsetX = offsetX;
	this.offsetY = offsetY;
	this.twistedWidth = twistedWidth;
	this.twistedHeight = twistedHeight;
	this.twist = twist;
    }

    public int isMousePressed() { 
	return this.pressed;
    }
    
    /**
     * Returns -1 when the point lies outside the drawn image; otherwise it returns the region
     * number at that point, which is 0 in a gap between keys.
     */
    public int getKeyIndex(int x, int y) {
	// correct x and y to keyMap coordinates

	if (x < offsetX) return -1;
	if (x >= offsetX + twistedWidth) return -1;
	if (y < offsetY) return -1;
	if (y >= offsetY + twistedHeight) return -1;
	
	x -= offsetX; y -= offsetY; 

	// Rotates the point back into image coordinates. With twistedHeight 100, a local point (10,
	// 40) becomes x = 100 - 1 - 40 = 59 and y = 10.
	if (twist > 0) {
	    int t = y; 
	    y = x;
	    x = twistedHeight - 1 - t;
	}


	// With twistedWidth 30, a local point (10, 40) becomes y = 30 - 1 - 10 = 19 and x = 40.
	if (twist < 0) {
	    int t = y;
	    y = twistedWidth - 1 - x;
	    x = t; 
	}

	return keyMap[y * mapWidth + x];
    }
    
    /**
     * pix holds ARGB pixels, w by h. Single-pass labelling: a pixel with alpha 255 takes the label
     * of its left neighbour, or else the label of the pixel above, or else the label 5 or 10
     * columns to the right in the row above, and failing all of these it gets a new label.
     */
    public void createKeyMap(int[] pix, int w, int h) {
	keyMap = new int[pix.length];
	mapWidth = w;
	mapHeight = h;

	boolean emptyRow = false;
	
	// After a row with no opaque pixel, the next row is skipped and its keyMap entries stay 0.
	for(int y = 0; y < h; y+=(emptyRow ? 2 : 1)) {
	    emptyRow = true; 
	    for(int x = 0; x < w; x++) {
		int p = pix[y * w + x];
		int a = p >>> 24;
		if (a == 255) {
		    emptyRow = false;
		    // The left neighbour is checked first, so a horizontal run of opaque pixels stays one
		    // region.
		    if ((x > 0) && (keyMap[y * w + (x-1)])  != 0) { 
			keyMap[y * w + x] = keyMap[y * w + x-1];
			continue; 
		    }
		    if (y > 0) {
			// Continue a region from the row above, also looking a little to the right
			int k0 = keyMap[(y-1) * w + x];
			if (k0 != 0) {
			    keyMap[y * w + x] = k0;
			    continue; 
			}
			int k1 = keyMap[(y-1) * w + x + 5];
			if (k1 != 0) {
			    keyMap[y * w + x] = k1;
			    continue; 
			}
			int k2 = keyMap[(y-1) * w + x + 10];
			if (k2 != 0) {
			    keyMap[y * w + x] = k2;
			    continue; 
			}
		    }
		    // Labels start at 1 because 0 marks a pixel that belongs to no key.
		    regionCount++;
		    keyMap[y * w + x] = regionCount;
		}
	    }
	}
	// Bounding boxes need the finished map, so they are computed last.
	computeButtonRects();
    }


    private Rectangle buttonRects[];
    /**
     * Arrays get keyCodes.length + 1 entries so that region numbers index them directly. Min
     * values start at MAX_VALUE and max values at MIN_VALUE + 1, so the first pixel of a region
     * replaces both.
     */
    private void computeButtonRects() {
        int x0[] = new int[keyCodes.length + 1];
        int y0[] = new int[keyCodes.length + 1];
	int x1[] = new int[keyCodes.length + 1];
	int y1[] = new int[keyCodes.length + 1];
	
	for (int j = 0; j < x0.length; j++) { 
	    x0[j] = Integer.MAX_VALUE;
	    x1[j] = Integer.MIN_VALUE + 1;
	    y0[j] = Integer.MAX_VALUE;
	    y1[j] = Integer.MIN_VALUE + 1; }

	for (int y = 0; y < mapHeight; y++)
	    for (int x = 0; x < mapWidth; x++) {
		int k = keyMap[y * mapWidth + x];
		if (k > 0) {
		    if (x < x0[k]) x0[k] = x;
		    if (x > x1[k]) x1[k] = x; 
		    if (y < y0[k]) y0[k] = y;
		    if (y > y1[k]) y1[k] = y; }
	    }
	
	buttonRects = new Rectangle[x0.length];
	for (int j = 0; j < x0.length; j++) { 
	    // Each rectangle starts 2 pixels left of and above the region and ends on its last pixel:
	    // for x0 = 10 and x1 = 19 it gives x 8 and width 12, covering columns 8 to 19.
	    buttonRects[j] = new Rectangle(x0[j] - 2, y0[j] - 2, 
					   x1[j] - x0[j] + 3, y1[j] - y0[j] + 3);
	}
    }

    private int currentButton;
    public Rectangle getCurrentButtonRect() {
	// null when no key is held; mousePressed sets currentButton and mouseReleased clears it.
	if (currentButton == 0) { return null; }
	return buttonRects[currentButton]; 
    }
    
    public void mousePressed(int x, int y) {
	// One zero byte is written for each press, before any hit test.
	if (chirpStream != null) {
	    try { chirpStream.write(0); } catch(IOException e) { e.printStackTrace(System.err); }
	}
	int index = getKeyIndex(x, y);
	// Clicks outside the image or in gaps change nothing.
	if (index <= 0) {  return; }
	currentButton = index;
	pressed = 1;

	int code = keyCodes[index - 1];
	int mode = keyboard.getMode();
	// Codes -3, -1 and -2 only switch modes and send no key event. -3 flips the case in plain or
	// euro mode and returns from punctuation to lower case. -1 toggles punctuation. -2 toggles
	// euro, keeps the case, and goes from punctuation to euro lower case.
	if (code == -3) {
	    if (mode == MesonGLKeyboardTextures.UPPER_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.LOWER_OFF); 
	    } else if (mode == MesonGLKeyboardTextures.LOWER_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.UPPER_OFF); 
	    } else if (mode == MesonGLKeyboardTextures.EURO_UPPER_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.EURO_LOWER_OFF);
	    } else if (mode == MesonGLKeyboardTextures.EURO_LOWER_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.EURO_UPPER_OFF);
	    } else if (mode == MesonGLKeyboardTextures.PUNCT_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.LOWER_OFF);
	    }
	    return;
	}
	if (code == -1) {
	    if (mode == MesonGLKeyboardTextures.PUNCT_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.LOWER_OFF);
	    } else {
		keyboard.setMode(MesonGLKeyboardTextures.PUNCT_OFF);
	    }
	    return;
	}
	if (code == -2) {
	    if (mode == MesonGLKeyboardTextures.UPPER_OFF) { 
	        keyboard.setMode(MesonGLKeyboardTextures.EURO_UPPER_OFF); 
	    } else if (mode == MesonGLKeyboardTextures.LOWER_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.EURO_LOWER_OFF); 
	    } else if (mode == MesonGLKeyboardTextures.EURO_UPPER_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.UPPER_OFF); 
	    } else if (mode == MesonGLKeyboardTextures.EURO_LOWER_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.LOWER_OFF); 
	    } else if (mode == MesonGLKeyboardTextures.PUNCT_OFF) {
		keyboard.setMode(MesonGLKeyboardTextures.EURO_LOWER_OFF);
	    }
	    return;
	}
	
	// Positive codes are pressed with '?' as the character. Zero and any other non-positive code
	// reach the else branch, which sends the character for the current mode both as a press and as
	// a typed key.
	if (code > 0) {
	    applet.simulateKeyPressed(code, '?');
	} else {
	    applet.simulateKeyPressed(code, keyChars[mode][index - 1]);
	    applet.simulateKeyTyped(keyChars[mode][index - 1]);
	}
	return;
    }

    public void mouseReleased(int x, int y) {
	pressed = 0;
	
	int index = getKeyIndex(x, y);
	// If the pointer has slid off the pressed key, the release goes to the key that was pressed,
	// so every press gets a matching release.
	if ((currentButton != 0) && (index != currentButton)) { index = currentButton; }
	if (index <= 0) { return; }
	currentButton = 0;

	int mode = keyboard.getMode();
	// Mode keys are not filtered here, so their release is forwarded with their negative code.
	int code = keyCodes[index - 1];
	if (code > 0) {
	    applet.simulateKeyReleased(code, '?');
	} else {
	    applet.simulateKeyReleased(code, keyChars[mode][index - 1]);
	}
    }
}
