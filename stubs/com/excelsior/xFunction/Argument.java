/*
 * Stand-in for Excelsior xFunction's Argument (a value passed to a DLL function); see xFunction.
 */
package com.excelsior.xFunction;

public class Argument
{
	protected Object value;

	protected Argument(Object v)
	{
		value = v;
	}

	/**
	 * A C string; the callers always pass kind 30.
	 */
	public Argument(String s, int kind)
	{
		value = s;
	}

	public Argument(short s)
	{
		value = Short.valueOf(s);
	}

	public Argument(byte b)
	{
		value = Short.valueOf(b);
	}

	public Argument(char c)
	{
		value = Character.valueOf(c);
	}

	/**
	 * Only "char*" over a char[] buffer, which the called function may fill.
	 */
	public static Argument create(String type, Object data)
	{
		if (!"char*".equals(type) || !(data instanceof char[]))
			throw new IllegalArgumentException("Unsupported argument type: " + type);
		return new Pointer((char[]) data);
	}
}
