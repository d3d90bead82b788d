/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A declaration with a signature.
 */
public interface ITypedReferent extends IReferent
{
	Signature getSignature();
}
