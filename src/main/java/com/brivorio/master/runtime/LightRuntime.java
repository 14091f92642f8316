package com.brivorio.master.runtime;

public class LightRuntime
{
	public float intensity;
	public boolean isDirectional;
	public float dirX, dirY, dirZ;

	/**
	 * Leaves the light disabled, so setOrientation has no effect.
	 */
	public void init( float intensity )
	{
		this.intensity = intensity;
		this.isDirectional = false;
	}

	/** Directional-vector initializer. */
	public void init( float intensity, float vectorX, float vectorY, float vectorZ )
	{
		this.intensity = intensity;
		this.dirX = vectorX;
		this.dirY = vectorY;
		this.dirZ = vectorZ;
		this.isDirectional = true;
	}

	/**
	 * Angles in radians; azimuth 0 and altitude 0 give (1, 0, 0). Ignored unless isDirectional.
	 */
	public void setOrientation( float azimuth, float altitude )
	{
		if ( !isDirectional )
		{
			return;
		}

		this.dirY = (float)Math.sin( altitude );
		double cos = Math.cos( altitude );
		this.dirX = (float)( cos * Math.cos( azimuth ) );
		this.dirZ = (float)( cos * Math.sin( azimuth ) );
	}
}
