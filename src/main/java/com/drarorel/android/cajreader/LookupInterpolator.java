/*
 * Maps a fraction through an evenly spaced value table, blending linearly between neighbours;
 * inputs outside 0..1 clamp.
 */
package com.drarorel.android.cajreader;

import android.view.animation.Interpolator;

abstract class LookupInterpolator implements Interpolator
{

	private final float[] values;
	private final float step;	
	public LookupInterpolator(float[] values)
	{
		this.values = values;
		step = 1.0f / (this.values.length - 1);
	}
	@Override
	public float getInterpolation(float input)
	{
		if (input >= 1.0f)
		{ 
			return 1.0f;
		}
		if (input <= 0.0f)
		{
			return  0.0f;
		}
		// linear interpolation between the two neighbouring table entries
		int position = Math.min((int)( input * (values.length - 1)), values.length -2);
		float quantized = position * step;
		float diff = input - quantized;
		float weight = diff / step;
		return values[position] + weight * (values[position + 1] - values[position]);
	}

}
