/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.math;

/**
 * An immutable 3D vector of floats (e.g. a click location in the scene).
 */
public final class Vector3Df {

	public final float x;
	public final float y;
	public final float z;

	public Vector3Df(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
