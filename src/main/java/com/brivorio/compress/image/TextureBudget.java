/*
 * Chooses a decode resolution for each texture so that estimated texture memory fits a quarter of
 * the memory given to the constructor. setTextureProperties must run first; it parses property
 * entries into Texture records. The first getResolution call runs fitToMemory once. That method
 * keeps lowering the reducible texture with the largest size-to-bpp ratio until the estimate fits
 * or nothing is left to lower. Afterwards the size getters report the estimates before and after
 * fitting.
 */
package com.brivorio.compress.image;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 *  multi-texture memory budgeter
 */
public class TextureBudget {

    private Properties properties = new Properties();
    private Hashtable textures = new Hashtable();

    private boolean budgetApplied = false;
    private int memoryDivisor = 4;
    private float availableMemoryMB = 0;
    private float targetSize = 0;
    private float actualSize = 0;
    private float totalSize = 0;


    /**
     *  ctor
     *  @param availableMemoryMB available memory, in MB
     */
    public TextureBudget(float availableMemoryMB) {
        this.availableMemoryMB = availableMemoryMB;
    }

    /**
     *  set texture properties
	 *  @param propBytes contents of texture property file as byte array
     */
    public void setTextureProperties(byte[] propBytes) throws IOException {

        properties.load(new ByteArrayInputStream(propBytes));
        Enumeration names = properties.propertyNames();

        while (names.hasMoreElements()) {

            String name = (String) names.nextElement();
            // Keys look like name.attribute; e.g. wall.png.width yields the texture name wall.png.
            int extensionIdx = name.lastIndexOf(".");
			if (extensionIdx == -1)
                continue;
            String textureName = name.substring(0, extensionIdx);

            if (textures.get(textureName) == null) {

                // The width, height and bpp entries must exist and parse, or this throws; a
                // missing jwl entry reads as false and a missing format as null.
                int width = Integer.parseInt((String) properties.get(textureName + ".width"));
                int height = Integer.parseInt((String) properties.get(textureName + ".height"));
                float bpp = Float.valueOf((String) properties.get(textureName + ".bpp")).floatValue();
                boolean jwl = Boolean.valueOf((String) properties.get(textureName + ".jwl")).booleanValue();
                String format = (String) properties.get(textureName + ".format");

                // A kwl format swaps the texture's own extension for .kwl, e.g. wall.png becomes
                // wall.kwl; findTexture applies the same swap on lookup.
                if (format != null && format.equalsIgnoreCase("kwl"))
                	textureName = textureName.substring(0, textureName.lastIndexOf(".")) + ".kwl";
                	
                // optional block count
                String strBlockCount = (String) properties.get(name.substring(0, extensionIdx) + ".blockCount");
                // -1 means there was no blockCount entry. The key is built from the unrenamed
                // prefix because textureName may already have been changed to end in .kwl.
                int blockCount = -1;				
                if (strBlockCount != null)				
                	blockCount = Integer.parseInt(strBlockCount);

                textures.put(textureName, new Texture(textureName, width, height, bpp, jwl, format, blockCount));
            }
        }
    }

    /**
     *  get budgeted resolution for a texture
     *  @param name filename of the texture
     *  @return budgeted resolution
     */
	public int getResolution(String name) {
        // The budget is fitted lazily and only once, so textures loaded after the first call keep
        // HIGH resolution.
        if (!budgetApplied) {
            fitToMemory();
			budgetApplied = true;
		}
        Texture o = findTexture(name);
		if (o==null)
        	return ImageDecoderJWL.FINAL_RESOLUTION_LOW;
		return o.resolution;      
	}

	/**
	 * Does not run the budget; returns 0 for an unknown name and -1 for a known texture that had
	 * no blockCount entry.
	 */
	public int getBlockCount(String name) {
        Texture o = findTexture(name);
		if (o==null)
        	return 0;
		return o.blockCount;      
	}
	
	private Texture findTexture(String name) {
		Texture o = (Texture)textures.get(name);
		if (o == null && name.lastIndexOf(".") != -1) {
        	// fall back to the .kwl name of the texture
        	name = name.substring(0, name.lastIndexOf(".")) + ".kwl";
        	o = (Texture)textures.get(name);
		}
        return o;
	}
	
    private void fitToMemory() {
		targetSize = availableMemoryMB / memoryDivisor;
		
		do {
			actualSize = 0;
	        Enumeration elements = textures.elements();
	        Texture maxTexture = null;
	        float maxCompressionRatio = -Float.MAX_VALUE;

    	    while (elements.hasMoreElements()) {

    	        Texture texture = (Texture)elements.nextElement();

    	        float scale = 1;
    	        if (texture.resolution == ImageDecoderJWL.FINAL_RESOLUTION_MED)
    	        	scale = 0.5f;
    	        if (texture.resolution == ImageDecoderJWL.FINAL_RESOLUTION_LOW)
    	        	scale = 0.25f;

				// calculate texture size
				float textureSize = scale * texture.width * texture.height;
				// Pixels at the current resolution are converted to MB and multiplied by 1.332;
				// e.g. a 1024x1024 texture adds 1.332 at HIGH and 0.666 at MED.
				actualSize += textureSize / 1024F / 1024F * 1.332f;
				
    	        // use this to determine texture(s) for reduction
    	        float textureComp = textureSize / texture.bpp;    	        
    	        // Only jwl or kwl-format textures can shrink: jwl ones step down to LOW through
    	        // MED, and the others only leave HIGH.
    	        boolean isReducable = texture.jwl || (texture.format != null && texture.format.equalsIgnoreCase("kwl"));
            	if (textureComp > maxCompressionRatio &&
					isReducable && (
						(texture.jwl && texture.resolution != ImageDecoderJWL.FINAL_RESOLUTION_LOW) ||
    	                (!texture.jwl && texture.resolution == ImageDecoderJWL.FINAL_RESOLUTION_HIGH)
					)) {
            	    maxCompressionRatio = textureComp;
            	    maxTexture = texture;
            	}
	        }
			// The first pass sees every texture at HIGH, so totalSize is the unreduced estimate;
			// with no textures it stays 0.
			if (totalSize == 0)
				totalSize = actualSize;

    	    // if nothing left to reduce, quit
	        if (maxTexture == null)
    	        return;

            // if too big, reduce max compression ratio texture by one resolution level
        	if (actualSize > targetSize) {
				// if jwl, reduce two resolution levels: high -> medium -> low
				if (maxTexture.jwl) {
					// MED is tested before HIGH so a texture drops only one level per pass; in the
					// reverse order, HIGH would fall straight to LOW.
					if (maxTexture.resolution == ImageDecoderJWL.FINAL_RESOLUTION_MED)
						maxTexture.resolution = ImageDecoderJWL.FINAL_RESOLUTION_LOW;
					if (maxTexture.resolution == ImageDecoderJWL.FINAL_RESOLUTION_HIGH)
					    maxTexture.resolution = ImageDecoderJWL.FINAL_RESOLUTION_MED;
				}		        
            	// if not jwl, reduce only one resolution level: high -> low
				else {
            		if (maxTexture.resolution == ImageDecoderJWL.FINAL_RESOLUTION_HIGH)
            	    	maxTexture.resolution = ImageDecoderJWL.FINAL_RESOLUTION_LOW;
				}
			}
		} while (actualSize > targetSize);
	}
    
    /**
     * get resolution achieved, as a percentage of max
     */
	public int getActualResolution() {
        // E.g. 4 MB total and 2 MB actual give 50. Before fitting, or with no textures, 0/0 is NaN
        // and Math.round returns 0.
        return (int)Math.round(100.0 * actualSize / totalSize);
	}

	public float getTotalTextureSize() {
		return totalSize;
	}
	
	public float getActualTextureSize() {
		return actualSize;
	}

	static private class Texture {

        String name;
        int width;
        int height;
        float bpp;
        int resolution;
        boolean jwl;
        String format;
		int blockCount;

        Texture(String name, int width, int height, float bpp, boolean jwl, String format, int blockCount) {
            this.resolution = ImageDecoderJWL.FINAL_RESOLUTION_HIGH;
            this.name = name;
            this.width = width;
            this.height = height;
            this.bpp = bpp;
            this.jwl = jwl;
            this.format = format;
            this.blockCount = blockCount;
        }
    }
}
