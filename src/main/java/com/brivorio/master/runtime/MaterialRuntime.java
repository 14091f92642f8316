package com.brivorio.master.runtime;

import java.util.Vector;

/**
 * Runtime material state: texture, UV transform, wrapping, sub-materials
 * and an optional palette used to remap colors.
 */
public final class MaterialRuntime
		implements PixelFilter
{
	public String id;
	public int index = -1;

	public int numTextures;
	public int light;

	public String image;

	public float scaleU = 1.0f;
	public float scaleV = 1.0f;
	public float offsetU = 0.0f;
	public float offsetV = 0.0f;
	public float rotation = 0.0f;
	public boolean backface = false;
	public boolean wrapU = true;
	public boolean wrapV = true;
	public int minFilter = 0;
	public int magFilter = 0;

	public MaterialRuntime[] alternateMaterials;
	private int selectedIndex = -1;

	private int[] palette;

	public float bias;
	// lighting and blending, as the material model sets them
	public float alpha = 1.0f;
	public float ambient, diffuse, specular, glossiness, chrome;
	// the colour without a texture, RRGGBB, and the composite mode
	public int color, composite;
	// the scene's slot bookkeeping while it fills a GeometryBuffer
	public int stamp = -1, batchIndex;
	public PixelFilter filter;
	public Object userData;
	public int mipLevel;
	public int frame;
	
	public void reset()
	{ 
		image = null;

		// Sub-materials are cleared but kept; scalar settings are untouched.
		if( alternateMaterials != null )
			for( int i = 0; i < alternateMaterials.length; ++i )
				alternateMaterials[i].reset();

		selectedIndex = -1;
		palette = null;

		filter = null;
		userData = null;
	}

	public void init( String id, int light,
	                  String image,
					  float specularExp,
	                  boolean backface,
	                  int minFilter, int magFilter,
	                  Vector alternateMaterials,
	                  int[] colors,
	                  float bias,
	                  String selectedName )
	{
		this.id = id;
		this.light = light;
		
		// a Meson script passes "" for no texture and for no selected sub-material
		if( "".equals( image ) ) image = null;
		if( "".equals( selectedName ) ) selectedName = null;
		this.image = image;
		this.numTextures = ( image == null ) ? 0 : 1;
		this.backface = backface;

		this.minFilter = minFilter;
		this.magFilter = magFilter;

		if( alternateMaterials != null )
		{
			this.alternateMaterials = new MaterialRuntime[ alternateMaterials.size() ];
			// copyInto throws ArrayStoreException if any element is not a MaterialRuntime.
			alternateMaterials.copyInto( this.alternateMaterials );

			// numTextures becomes 1 if this material or any sub-material has a texture path.
			for( int j = 0; j < this.alternateMaterials.length; ++j )
				if( this.alternateMaterials[j].image != null )
					numTextures = 1;
		}
		else
			this.alternateMaterials = null;

		setPalette( colors );
		this.bias = bias;
		setSwapMaterialID( selectedName );
	}

	public void init2( float scaleU, float scaleV,
					   float offsetU, float offsetV,
					   float rotation )
	{
		this.scaleU = scaleU;
		this.scaleV = scaleV;
		this.offsetU = offsetU;
		this.offsetV = offsetV;
		this.rotation = rotation;
	}

	public void initWrap( boolean wrapU, boolean wrapV )
	{
		this.wrapU = wrapU;
		this.wrapV = wrapV;
	}

	public void setPalette( int[] colors )
	{
		palette = colors;
		// filter points at this only while a palette is set, so filter(int) is reached through it.
		this.filter = ( colors == null ) ? null : this;
	}

	public void setSwapMaterialID( String materialName )
	{
		selectedIndex = -1;

		if( alternateMaterials == null || alternateMaterials.length == 0 )
			return;
		
		if( materialName == null )
			return;

		// search from the back; falls back to the first sub-material
		selectedIndex = alternateMaterials.length - 1;

		while( selectedIndex > 0 && !materialName.equals( alternateMaterials[ selectedIndex ].id ) )
			--selectedIndex;
	}

	public MaterialRuntime getCurrentMaterial()
	{
		// -1 (no sub-materials or a null name) means this material itself.
		return ( selectedIndex < 0 ) ? this : alternateMaterials[ selectedIndex ];
	}

	/**
	 * Input is ARGB with color scaled by alpha. palette needs 256 entries, one per channel value,
	 * and each channel is replaced by the same channel of its entry.
	 */
	public int filter( int argb )
	{
		if( palette == null )
			return argb;

		int original = argb >>> 24, originalR = 0xFF & ( argb >> 16 ),
			originalG = 0xFF & ( argb >> 8 ), originalB = 0xFF & argb;

		if( original == 0xFF )
		{
			int mapped = 0xFF000000;
			mapped |= ( 0x00FF0000 & palette[ originalR ] );
			mapped |= ( 0x0000FF00 & palette[ originalG ] );
			mapped |= ( 0x000000FF & palette[ originalB ] );
			return mapped;
		}
		else if ( original == 0x00 )
			return 0x00000000;
		
		int invAlpha;

		if ( original == lastAlpha )
			invAlpha = lastScale;
		else
		{
			lastAlpha = original;
			// Fixed-point 1/alpha scaled by 65536: alpha 0x80 gives 512, so R 0x40 becomes 0x80.
			// The clamps below cover rounding past 255.
			invAlpha = lastScale = ( 0x00010000 / original );
		}

		originalR = ( originalR * invAlpha ) >> 8;
		if ( originalR > 0xFF ) originalR = 0xFF;
		originalG = ( originalG * invAlpha ) >> 8;
		if ( originalG > 0xFF ) originalG = 0xFF;
		originalB = ( originalB * invAlpha ) >> 8;
		if ( originalB > 0xFF ) originalB = 0xFF;

		// alpha * palette[ i ] / 0x100

		return ( original << 24 )
			| ( 0x00FF0000 & ( ( original * ( 0x00FF0000 & palette[ originalR ] ) ) >> 8 ) )
		    | ( 0x0000FF00 & ( ( original * ( 0x0000FF00 & palette[ originalG ] ) ) >> 8 ) )
			| ( 0x000000FF & ( ( original * ( 0x000000FF & palette[ originalB ] ) ) >> 8 ) );
	}

	/**
	 * One-entry cache of the last reciprocal. lastAlpha starts at 0, which returns early above, so
	 * lastScale is never read before being set.
	 */
	private int lastAlpha, lastScale;
}
