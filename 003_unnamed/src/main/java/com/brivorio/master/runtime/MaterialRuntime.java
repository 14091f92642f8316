package com.brivorio.master.runtime;

import java.util.Vector;

import unnamed.IndexMapper;

/**
 * Runtime material state: texture, UV transform, wrapping, sub-materials
 * and an optional palette used to remap colors.
 */
public final class MaterialRuntime
		implements IndexMapper
{
	public String name;
	public int index = -1;

	public int textureFlag;
	public int type;

	public String texturePath;

	public float scaleU = 1.0f;
	public float scaleV = 1.0f;
	public float offsetU = 0.0f;
	public float offsetV = 0.0f;
	public float rotation = 0.0f;
	public boolean doubleSided = false;
	public boolean wrapU = true;
	public boolean wrapV = true;
	public int minFilter = 0;
	public int magFilter = 0;

	public MaterialRuntime[] subMaterials;
	private int selectedIndex = -1;

	private int[] palette;

	public float bias;
	public IndexMapper source;
	public Object data;
	public int mipLevel;
	public int frame;
	
	public void clear()
	{ 
		texturePath = null;

		// Sub-materials are cleared but kept; scalar settings are untouched.
		if( subMaterials != null )
			for( int i = 0; i < subMaterials.length; ++i )
				subMaterials[i].clear();

		selectedIndex = -1;
		palette = null;

		source = null;
		data = null;
	}

	public void init( String name, int type,
	                  String texturePath,
					  float specularExp,
	                  boolean doubleSided,
	                  int minFilter, int magFilter,
	                  Vector subMaterials,
	                  int[] colors,
	                  float bias,
	                  String selectedName )
	{
		this.name = name;
		this.type = type;
		
		this.texturePath = texturePath;
		this.textureFlag = ( texturePath == null ) ? 0 : 1;
		this.doubleSided = doubleSided;

		this.minFilter = minFilter;
		this.magFilter = magFilter;

		if( subMaterials != null )
		{
			this.subMaterials = new MaterialRuntime[ subMaterials.size() ];
			// copyInto throws ArrayStoreException if any element is not a MaterialRuntime.
			subMaterials.copyInto( this.subMaterials );

			// textureFlag becomes 1 if this material or any sub-material has a texture path.
			for( int j = 0; j < this.subMaterials.length; ++j )
				if( this.subMaterials[j].texturePath != null )
					textureFlag = 1;
		}
		else
			this.subMaterials = null;

		setPalette( colors );
		this.bias = bias;
		selectSubMaterial( selectedName );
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
		// source points at this only while a palette is set, so mapIndex is reached through it.
		this.source = ( colors == null ) ? null : this;
	}

	public void selectSubMaterial( String materialName )
	{
		selectedIndex = -1;

		if( subMaterials == null || subMaterials.length == 0 )
			return;
		
		if( materialName == null )
			return;

		// search from the back; falls back to the first sub-material
		selectedIndex = subMaterials.length - 1;

		while( selectedIndex > 0 && !materialName.equals( subMaterials[ selectedIndex ].name ) )
			--selectedIndex;
	}

	public MaterialRuntime getSelected()
	{
		// -1 (no sub-materials or a null name) means this material itself.
		return ( selectedIndex < 0 ) ? this : subMaterials[ selectedIndex ];
	}

	/**
	 * Input is ARGB with color scaled by alpha. palette needs 256 entries, one per channel value,
	 * and each channel is replaced by the same channel of its entry.
	 */
	public int mapIndex( int rgb1231 )
	{
		if( palette == null )
			return rgb1231;

		int original = rgb1231 >>> 24, originalR = 0xFF & ( rgb1231 >> 16 ),
			originalG = 0xFF & ( rgb1231 >> 8 ), originalB = 0xFF & rgb1231;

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
