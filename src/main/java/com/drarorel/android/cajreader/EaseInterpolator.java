/*
 * Passes its fixed 21-sample table to LookupInterpolator. The samples run from 0 to 1 and mirror
 * each other about the 0.5 midpoint.
 */
package com.drarorel.android.cajreader;

/**
 * Ease-in-out curve, (1 - cos(pi * t)) / 2 sampled at 21 points.
 */
class EaseInterpolator extends LookupInterpolator
{
	private static final float[] VALUES = new float[] {
		0.0000f, 0.0062f, 0.0245f, 0.0545f, 0.0955f, 0.1464f, 0.2061f, 0.2730f, 0.3455f, 0.4218f, 0.5000f,
		0.5782f, 0.6545f, 0.7270f, 0.7939f, 0.8536f, 0.9045f, 0.9455f, 0.9755f, 0.9938f, 1.0000f
	};

	public EaseInterpolator()
	{
		super(VALUES);
	}
}
