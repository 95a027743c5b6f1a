/*
 * Stand-in for Excelsior xFunction's Pointer (a buffer a DLL function writes into); see xFunction.
 */
package com.excelsior.xFunction;

public class Pointer extends Argument
{
	protected Pointer(char[] buffer)
	{
		super(buffer);
	}

	public char[] getBuffer()
	{
		return (char[]) value;
	}

	/**
	 * The first n characters the buffer holds now.
	 */
	public Object createArray(int n)
	{
		char[] r = new char[n];
		System.arraycopy(getBuffer(), 0, r, 0, Math.min(n, getBuffer().length));
		return r;
	}
}
