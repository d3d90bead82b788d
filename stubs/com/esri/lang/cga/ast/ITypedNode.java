/*
 * Stand-in for the city-modelling application's CGA rule compiler, which is not served: plain working
 * replacement of the members the editor calls.
 */
package com.esri.lang.cga.ast;

/**
 * A node with a CGA value type.
 */
public interface ITypedNode
{
	public static enum CGAType
	{
		FLOAT("0"), BOOL("false"), STR("\"\""), SHAPE("NIL"), FLOAT_ARRAY("[0]"), BOOL_ARRAY("[false]"),
		STR_ARRAY("[\"\"]"), UNKNOWN("0");

		private final String defaultValue;

		private CGAType(String defaultValue)
		{
			this.defaultValue = defaultValue;
		}

		/** Source text of this type's default value. */
		public String getDefaultValueString()
		{
			return defaultValue;
		}
	}
}
