package com.brivorio.master.runtime;

public class LightRuntime
{
	public float intensity;
	public boolean enabled;
	public float dirX, dirY, dirZ;

	/**
	 * Leaves the light disabled, so setDirection has no effect.
	 */
	public void init( float intensity )
	{
		this.intensity = intensity;
		this.enabled = false;
	}

	/** Directional-vector initializer. */
	public void init( float intensity, float vectorX, float vectorY, float vectorZ )
	{
		this.intensity = intensity;
		this.dirX = vectorX;
		this.dirY = vectorY;
		this.dirZ = vectorZ;
		this.enabled = true;
	}

	/**
	 * Angles in radians; azimuth 0 and altitude 0 give (1, 0, 0). Ignored unless enabled.
	 */
	public void setDirection( float azimuth, float altitude )
	{
		if ( !enabled )
		{
			return;
		}

		this.dirY = (float)Math.sin( altitude );
		double cos = Math.cos( altitude );
		this.dirX = (float)( cos * Math.cos( azimuth ) );
		this.dirZ = (float)( cos * Math.sin( azimuth ) );
	}
}
