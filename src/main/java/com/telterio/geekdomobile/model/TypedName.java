/*
 * Immutable pair of an integer type and a name, both fixed in the constructor.
 */
package com.telterio.geekdomobile.model;

public final class TypedName
{

	private String name;
	private int type;

	public TypedName(int type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public final int getType()
	{
		return type;
	}

	public final String getName()
	{
		return name;
	}


}
