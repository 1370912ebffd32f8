/*
 * Stand-in for the phone maker's media API (com.siemens.mp.media): see Manager.
 */
package com.siemens.mp.media;

public class MediaException extends Exception
{
	public MediaException(String message)
	{
		super(message);
	}
}
