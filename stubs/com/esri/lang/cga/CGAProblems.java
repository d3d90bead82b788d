/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga;

import java.util.ArrayList;

/**
 * The problems of a compilation.
 */
public class CGAProblems extends ArrayList<CGAProblem>
{
	private static final long serialVersionUID = 1L;

	/** Whether a problem of the given severity is present. */
	public boolean has(int severity)
	{
		for(CGAProblem p : this)
		{
			if(p.getSeverity() == severity) { return true; }
		}
		return false;
	}
}
