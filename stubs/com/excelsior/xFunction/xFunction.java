/*
 * Stand-in for Excelsior xFunction (a call bridge from Java into Windows DLL functions), which no
 * registry serves. Only the members MacSemaEngine calls. The one library it knows is Engine32x.dll,
 * whose functions it hands to the wand-engine stand-in engine32x.Engine32x.
 */
package com.excelsior.xFunction;

import engine32x.Engine32x;

public class xFunction
{
	protected String returnType;
	protected String name;

	/**
	 * @param signature a C prototype such as "short Engine_WandGetData(CSTRING,CSTRING)"
	 */
	public xFunction(String dll, String signature)
	{
		String base = dll.replace('\\', '/').substring(dll.replace('\\', '/').lastIndexOf('/') + 1);
		if (!base.equalsIgnoreCase("Engine32x.dll") && !base.equalsIgnoreCase("Engine32x"))
			throw new UnsatisfiedLinkError("Library not found: " + dll);
		String head = signature.substring(0, signature.indexOf('(')).trim();
		returnType = head.substring(0, head.lastIndexOf(' ')).trim();
		name = head.substring(head.lastIndexOf(' ') + 1);
	}

	public Object invoke(Argument... args)
	{
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = args[i] instanceof Pointer ? args[i] : args[i].value;
		Object r = Engine32x.call(name, values);
		if ("void".equals(returnType))
			return null;
		return Short.valueOf(((Number) r).shortValue());
	}
}
