/*
 * Abstract IPlatformProvider base whose package-private load() simply delegates to the subclass's
 * doLoad().
 */
package com.tridium.niagarad;

public abstract class JavaPlatformProvider implements IPlatformProvider
{

	boolean
	load()
	{
		return doLoad();
	}

	abstract boolean
	doLoad();


}
