/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga;

import org.corebounce.util.IRegionXFile;

/**
 * A compile problem with its place in the source.
 */
public class CGAProblem
{
	public static final int ERROR = 2, WARNING = 1;

	private final int severity;
	private final String message;
	private final IRegionXFile region;

	public CGAProblem(int severity, String message, IRegionXFile region)
	{
		this.severity = severity;
		this.message = message;
		this.region = region;
	}

	public int getSeverity()
	{
		return severity;
	}

	public String getMessage()
	{
		return message;
	}

	public IRegionXFile getRegion()
	{
		return region;
	}

	@Override
	public String toString()
	{
		return (severity == ERROR ? "ERROR " : "WARNING ") + (region == null ? "" : region.getStart() + ": ") + message;
	}
}
