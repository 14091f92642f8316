/*
 * Holds a keyframed sequence that drives objects, lights or the scene itself, and computes their
 * state at a named key or at a time position. Per-key data live in flat arrays indexed by key *
 * objectCount + target. init stores these arrays and allocates per-target current arrays only for
 * the channels that were given, and init2 adds the scroll channel. setCurrentID and setCurrentP
 * pick one key or a pair of keys and call blendKeys. blendKeys fills the current arrays, pushes
 * them to the targets and notifies the scene; reset clears everything so the instance can be
 * initialised again.
 */
package com.brivorio.master.runtime;

public final class SequenceRuntime {
	public SceneRuntime scene;
	public String id;
	public int keyCount;
	public int objectCount;
	/**
	 * Parallel to lights, one slot per target: at most one of objects[i] and lights[i] is set, and
	 * when both are null the scene is the target.
	 */
	public ObjectRuntime[] objects;
	public LightRuntime[] lights;
	/**
	 * Length keyCount; setCurrentP relies on these times being in ascending order.
	 */
	public float[] keyTimes;
	public String[] keyIds;
	/**
	 * One entry per key and target (keyCount * objectCount), read with the bit meanings listed
	 * above blendKeys; a bit may be set only if that channel's key arrays were passed to init or
	 * init2.
	 */
	public int[] keyFlags;
	public float[] keyPosX;
	public float[] keyPosY;
	public float[] keyPosZ;
	public float[] keyOrientX;
	public float[] keyOrientY;
	public float[] keyOrientZ;
	public float[] keyPivotX;
	public float[] keyPivotY;
	public float[] keyPivotZ;
	public float[] keyScrollU;
	public float[] keyScrollV;
	public float[] keyAlpha;
	public MaterialRuntime[][] keyMaterials;
	public int[][] keyPalettes;
	public float[] keyBlend;
	public MaterialRuntime[][] keyTextureMaterials;
	public String[][] keyTextures;
	/**
	 * Negative infinity until the first blend; afterwards it holds the last requested time, even
	 * one past the last key.
	 */
	public float currentP = Float.NEGATIVE_INFINITY;
	public String currentID;
	public int[] currentFlags;
	public float[] currentPosX;
	public float[] currentPosY;
	public float[] currentPosZ;
	public float[] currentOrientX;
	public float[] currentOrientY;
	public float[] currentOrientZ;
	public float[] currentPivotX;
	public float[] currentPivotY;
	public float[] currentPivotZ;
	public float[] currentScrollU;
	public float[] currentScrollV;
	public float[] currentAlpha;
	public MaterialRuntime[][] currentMaterials;
	public int[][] currentPalettes;
	/**
	 * Per-target 256-entry scratch palettes, created lazily in blendKeys and reused, so
	 * currentPalettes[i] may point either here or straight at a key palette.
	 */
	public int[][] paletteBuffers;
	public float[] currentBlend;
	public MaterialRuntime[][] currentTextureMaterials;
	public String[][] currentTextures;
	
	/**
	 * Drops every reference and zeroes the counts; init must run again before any setCurrent call.
	 */
	public void reset() {
		scene = null;
		id = null;
		objectCount = 0;
		keyCount = 0;
		objects = null;
		lights = null;
		keyTimes = null;
		keyIds = null;
		keyFlags = null;
		keyPosX = null;
		keyPosY = null;
		keyPosZ = null;
		keyOrientX = null;
		keyOrientY = null;
		keyOrientZ = null;
		keyPivotX = null;
		keyPivotY = null;
		keyPivotZ = null;
		keyScrollU = null;
		keyScrollV = null;
		keyAlpha = null;
		keyMaterials = null;
		keyPalettes = null;
		keyBlend = null;
		keyTextureMaterials = null;
		keyTextures = null;
		currentP = Float.NEGATIVE_INFINITY;
		currentID = null;
		currentFlags = null;
		currentPosX = null;
		currentPosY = null;
		currentPosZ = null;
		currentOrientX = null;
		currentOrientY = null;
		currentOrientZ = null;
		currentPivotX = null;
		currentPivotY = null;
		currentPivotZ = null;
		currentScrollU = null;
		currentScrollV = null;
		currentAlpha = null;
		currentMaterials = null;
		currentPalettes = null;
		paletteBuffers = null;
		currentBlend = null;
		currentTextureMaterials = null;
		currentTextures = null;
	}
	
	/**
	 * objectCount comes from targets.length and keyCount from times.length. The key arrays are
	 * kept as given, not copied, so callers must not change them afterwards.
	 */
	public void init(String id, SceneRuntime scene, Object[] targets, float[] times, String[] ids, int[] flags, float[] posX, float[] posY, float[] posZ, float[] orientX, float[] orientY, float[] orientZ, float[] pivotX, float[] pivotY, float[] pivotZ, float[] alpha, MaterialRuntime[][] materials, int[][] palettes, float[] blend, MaterialRuntime[][] textureMaterials, String[][] textures) {
		this.id = id;
		this.scene = scene;
		objectCount = targets.length;
		keyCount = times.length;
		objects = new ObjectRuntime[targets.length];
		lights = new LightRuntime[targets.length];
		for (int i = 0; i < targets.length; i++) {
			Object obj = targets[i];
			// Null targets and targets of any other type leave both slots null, so that index
			// drives the scene.
			if (obj != null) {
				if (obj instanceof ObjectRuntime) {
					objects[i] = (ObjectRuntime) obj;
				} else if (obj instanceof LightRuntime) {
					lights[i] = (LightRuntime) obj;
				}
			}
		}
		keyTimes = times;
		keyIds = ids;
		keyFlags = flags;
		keyPosX = posX;
		keyPosY = posY;
		keyPosZ = posZ;
		keyOrientX = orientX;
		keyOrientY = orientY;
		keyOrientZ = orientZ;
		keyPivotX = pivotX;
		keyPivotY = pivotY;
		keyPivotZ = pivotZ;
		keyAlpha = alpha;
		keyMaterials = materials;
		keyPalettes = palettes;
		keyBlend = blend;
		keyTextureMaterials = textureMaterials;
		keyTextures = textures;
		currentFlags = new int[objectCount];
		// Only the X array is checked, so Y and Z must be supplied whenever X is.
		if (keyPosX != null) {
			currentPosX = new float[objectCount];
			currentPosY = new float[objectCount];
			currentPosZ = new float[objectCount];
		} 
		if (keyOrientX != null) {
			currentOrientX = new float[objectCount];
			currentOrientY = new float[objectCount];
			currentOrientZ = new float[objectCount];
		} 
		if (keyPivotX != null) {
			currentPivotX = new float[objectCount];
			currentPivotY = new float[objectCount];
			currentPivotZ = new float[objectCount];
		} 
		if (keyAlpha != null) {
			currentAlpha = new float[objectCount];
		} 
		// A non-null materials array also allocates the palette, buffer and blend arrays, so
		// palettes and blend must come with it.
		if (keyMaterials != null) {
			currentMaterials = new MaterialRuntime[objectCount][];
			currentPalettes = new int[objectCount][];
			paletteBuffers = new int[objectCount][];
			currentBlend = new float[objectCount];
		} 
		if (keyTextureMaterials != null) {
			currentTextureMaterials = new MaterialRuntime[objectCount][];
			currentTextures = new String[objectCount][];
		} 
	}
	
	/**
	 * Must follow init, because the scroll arrays are sized by objectCount; a null scrollU leaves
	 * scroll unallocated.
	 */
	public void init2(float[] scrollU, float[] scrollV) {
		keyScrollU = scrollU;
		keyScrollV = scrollV;
		if (keyScrollU != null) {
			currentScrollU = new float[objectCount];
			currentScrollV = new float[objectCount];
		} 
	}
	
	/**
	 * Uses the first key whose id matches and applies it exactly at that key's time. A null or
	 * empty id, or no match, returns false and leaves the state unchanged.
	 */
	public boolean setCurrentID(String keyId) {
		if (keyId == null || keyId.length() == 0)
			return false;
		for (int i = 0; i < keyCount; i++)
			if (keyId.equals(keyIds[i])) {
				blendKeys(i, i, keyTimes[i]);
				return true;
			} 
		return false;
	}
	
	/**
	 * With no keys this does nothing, and currentP keeps its old value.
	 */
	public void setCurrentP(float position) {
		if (keyCount == 0)
			return;
		int i;
		// find the first key whose time is not before the requested position
		for (i = 0; i < keyCount; i++)
			if (!(position > keyTimes[i]))
				break; 
		int j;
		// An exact hit, a position before the first key or one past the last key uses a single key
		// (j = 1); otherwise key i-1 is blended into key i. Keys must be in ascending time order.
		// With times {0, 1, 3} and position 2, i is 2 and keys 1 and 2 are blended with x = 0.5.
		if (i == 0 || i >= keyCount || keyTimes[i] == position) {
			j = 1;
		} else {
			j = 0;
		} 
		// Past the end the last key is held, but currentP still records the requested position.
		if (i >= keyCount) 
			i = keyCount - 1;
		blendKeys((j != 0) ? i : (i - 1), i, position);
	}
	
	// flag bits: 0x1 position, 0x2 pivot, 0x4 orientation, 0x8 alpha, 0x10 palette/blend, 0x20 texture, 0x40 scroll
	private void blendKeys(int from, int to, float time) {
		boolean atKey;
		boolean skipConstants;
		// Equal times also count as a single key, which keeps the division below from dividing by
		// zero.
		if (from == to || keyTimes[from] == keyTimes[to]) {
			atKey = true;
		} else {
			atKey = false;
		} 
		skipConstants = atKey;
		currentP = time;
		if (skipConstants) {
			// The id is only published when the state sits exactly on a key; between keys it is
			// null.
			currentID = keyIds[from];
		} else {
			currentID = null;
		} 
		for (int i = 0; i < objectCount; i++) {
			int idx = from * objectCount + i;
			// Channel bits come from the from key only; the to key's flags are never read, so both
			// keys should set the same bits.
			currentFlags[i] = keyFlags[idx];
			if ((keyFlags[idx] & 0x1) != 0) {
				currentPosX[i] = keyPosX[idx];
				currentPosY[i] = keyPosY[idx];
				currentPosZ[i] = keyPosZ[idx];
			} 
			if ((keyFlags[idx] & 0x4) != 0) {
				currentOrientX[i] = keyOrientX[idx];
				currentOrientY[i] = keyOrientY[idx];
				currentOrientZ[i] = keyOrientZ[idx];
			} 
			if ((keyFlags[idx] & 0x2) != 0) {
				currentPivotX[i] = keyPivotX[idx];
				currentPivotY[i] = keyPivotY[idx];
				currentPivotZ[i] = keyPivotZ[idx];
			} 
			if ((keyFlags[idx] & 0x40) != 0) {
				currentScrollU[i] = keyScrollU[idx];
				currentScrollV[i] = keyScrollV[idx];
			} 
			if ((keyFlags[idx] & 0x8) != 0) {
				currentAlpha[i] = keyAlpha[idx];
			} 
			if ((keyFlags[idx] & 0x10) != 0) {
				currentMaterials[i] = keyMaterials[idx];
				currentPalettes[i] = keyPalettes[idx];
				currentBlend[i] = keyBlend[idx];
			} 
			if ((keyFlags[idx] & 0x20) != 0) {
				currentTextureMaterials[i] = keyTextureMaterials[idx];
				currentTextures[i] = keyTextures[idx];
			} 
			// Starting from the from-key value copied above, each channel adds x times the
			// difference to the to key.
			if (!skipConstants) {
				int idx2 = to * objectCount + i;
				// Fraction between the two keys: with times 1 and 3 and time 2, x = (2 - 1) / (3 -
				// 1) = 0.5.
				float x = (currentP - keyTimes[from]) / (keyTimes[to] - keyTimes[from]);
				if ((keyFlags[idx] & 0x1) != 0) {
					currentPosX[i] += x * (keyPosX[idx2] - keyPosX[idx]);
					currentPosY[i] += x * (keyPosY[idx2] - keyPosY[idx]);
					currentPosZ[i] += x * (keyPosZ[idx2] - keyPosZ[idx]);
				} 
				if ((keyFlags[idx] & 0x4) != 0) {
					float bx = keyOrientX[idx2] - keyOrientX[idx];
					float by = keyOrientY[idx2] - keyOrientY[idx];
					float bz = keyOrientZ[idx2] - keyOrientZ[idx];
					// A change on a single axis is interpolated linearly. Any other change goes to
					// MatMath.interpolateRotation, along with the output arrays and index
					// i.
					if (by == 0.0 && bz == 0.0) {
						currentOrientX[i] += x * bx;
					} else if (bx == 0.0 && bz == 0.0) {
						currentOrientY[i] += x * by;
					} else if (bx == 0.0 && by == 0.0) {
						currentOrientZ[i] += x * bz;
					} else {
						MatMath.interpolateRotation(keyOrientX[idx], keyOrientY[idx], keyOrientZ[idx], keyOrientX[idx2], keyOrientY[idx2], keyOrientZ[idx2], currentOrientX, currentOrientY, currentOrientZ, i, x);
					} 
				} 
				if ((keyFlags[idx] & 0x2) != 0) {
					currentPivotX[i] += x * (keyPivotX[idx2] - keyPivotX[idx]);
					currentPivotY[i] += x * (keyPivotY[idx2] - keyPivotY[idx]);
					currentPivotZ[i] += x * (keyPivotZ[idx2] - keyPivotZ[idx]);
				} 
				if ((keyFlags[idx] & 0x40) != 0) {
					currentScrollU[i] += x * (keyScrollU[idx2] - keyScrollU[idx]);
					currentScrollV[i] += x * (keyScrollV[idx2] - keyScrollV[idx]);
				} 
				if ((keyFlags[idx] & 0x8) != 0) {
					currentAlpha[i] += x * (keyAlpha[idx2] - keyAlpha[idx]);
				} 
				if ((keyFlags[idx] & 0x10) != 0) {
					// Each of the low three bytes is mixed as old * (1 - x) + new * x + 0.5 and
					// truncated, which rounds to nearest. For example, 0x00 and 0xFF at x = 0.5
					// give 128 (0x80). The top byte of every entry is left at zero, and both
					// palettes must have at least 256 entries.
					int[] oldPalette = keyPalettes[idx];
					int[] newPalette = keyPalettes[idx2];
					if (oldPalette != null && newPalette != null) {
						if (paletteBuffers[i] == null)
							paletteBuffers[i] = new int[256];
						// The mixed palette goes into the reusable buffer, so key palettes are
						// never overwritten.
						int[] dstPalette = currentPalettes[i] = paletteBuffers[i];
						float x2 = 1.0F - x;
						for (int j = 0; j < 256; j++) {
							int old = oldPalette[j];
							int target = newPalette[j];
							dstPalette[j] = (int) ((old >> 0 & 0xFF) * x2 + (target >> 0 & 0xFF) * x + 0.5F) << 0 & 0xFF | (int) ((old >> 8 & 0xFF) * x2 + (target >> 8 & 0xFF) * x + 0.5F) << 8 & 0xFF00 | (int) ((old >> 16 & 0xFF) * x2 + (target >> 16 & 0xFF) * x + 0.5F) << 16 & 0xFF0000;
						} 
					} else {
						// If either key lacks a palette, no palette is applied, but the blend
						// value still interpolates.
						currentPalettes[i] = null;
					} 
					currentBlend[i] += x * (keyBlend[idx2] - keyBlend[idx]);
				} 
			} 
		} 
		// Targets are updated before the sequence itself is reported as changed.
		applyToTargets();
		scene.currentStateChanged(this);
	}
	
	private void applyToTargets() {
		// Publishes the current key id and, under the id with "_p" appended, the position as a
		// Double.
		scene.setVariable(id, currentID);
		scene.setVariable(new StringBuffer().append(id).append("_p").toString(), new Double(currentP));
		for (int i = 0; i < objectCount; i++) {
			// An object in a slot takes precedence over a light in the same slot.
			ObjectRuntime anmOb = objects[i];
			LightRuntime anmLight = lights[i];
			int flags = currentFlags[i];
			if (anmOb != null) {
				boolean changed = false;
				if ((flags & 0x1) != 0) {
					anmOb.setPosition(currentPosX[i], currentPosY[i], currentPosZ[i]);
					changed = true;
				} 
				if ((flags & 0x2) != 0) {
					anmOb.setPivot(currentPivotX[i], currentPivotY[i], currentPivotZ[i]);
					changed = true;
				} 
				if ((flags & 0x40) != 0) {
					anmOb.setScroll(currentScrollU[i], currentScrollV[i]);
					changed = true;
				} 
				if ((flags & 0x4) != 0) {
					anmOb.setOrientation(currentOrientX[i], currentOrientY[i], currentOrientZ[i]);
					changed = true;
				} 
				if ((flags & 0x8) != 0) {
					anmOb.setAlpha(currentAlpha[i]);
					changed = true;
				} 
				if (changed)
					scene.currentStateChanged(anmOb);
			} else if (anmLight != null) {
				boolean changed = false;
				// Lights take only the X and Y orientation, and use the alpha channel as
				// intensity; position, pivot and scroll bits do nothing here.
				if ((flags & 0x4) != 0) {
					anmLight.setOrientation(currentOrientX[i], currentOrientY[i]);
					changed = true;
				} 
				if ((flags & 0x8) != 0) {
					anmLight.intensity = currentAlpha[i];
					changed = true;
				} 
				if (changed) {
					scene.currentStateChanged(anmLight);
				}
			} else {
				// no target object: the sequence drives the scene itself
				boolean changed = false;
				// The scene honours position, pivot, orientation and alpha but not scroll.
				if ((flags & 0x1) != 0) {
					scene.setPosition(currentPosX[i], currentPosY[i], currentPosZ[i]);
					changed = true;
				} 
				if ((flags & 0x2) != 0) {
					scene.setPivot(currentPivotX[i], currentPivotY[i], currentPivotZ[i]);
					changed = true;
				} 
				if ((flags & 0x4) != 0) {
					scene.setOrientation(currentOrientX[i], currentOrientY[i], currentOrientZ[i]);
					changed = true;
				} 
				if ((flags & 0x8) != 0) {
					scene.setAlpha(currentAlpha[i]);
					changed = true;
				} 
				if (changed)
					scene.currentStateChanged((Object) scene);
			} 
			// The same palette and blend are applied to every non-null material in the target's
			// list; a null list is skipped.
			if ((flags & 0x10) != 0) {
				MaterialRuntime[] mat = currentMaterials[i];
				if (mat != null) {
					int[] palette = currentPalettes[i];
					float blend = currentBlend[i];
					for (int k = 0; k < mat.length; k++) {
						MaterialRuntime m = mat[k];
						if (m != null) {
							boolean changed = false;
							if (palette != null) {
								m.setPalette(palette);
								changed = true;
							} 
							// A NaN blend leaves the material's bias untouched, and interpolating
							// from or to a NaN key gives NaN.
							if (!Float.isNaN(blend)) {
								m.bias = blend;
								changed = true;
							} 
							if (changed)
								scene.currentStateChanged(m);
						}  
					} 
				} 
			} 
			// texture[k] pairs with mat[k], so the texture list must be at least as long as the
			// material list.
			if ((flags & 0x20) != 0) {
				MaterialRuntime[] mat = currentTextureMaterials[i];
				String[] texture = currentTextures[i];
				if (mat != null && texture != null) {
					for (int k = 0; k < mat.length; k++) {
						if (mat[k] != null) {
							mat[k].setSwapMaterialID(texture[k]);
							scene.currentStateChanged(mat[k]);
						} 
					} 
				} 
			} 
		} 
	}
}
