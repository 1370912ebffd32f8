/*
 * Stand-in for the phone maker's media API (com.siemens.mp.media), which no registry serves: only
 * the members the game calls. Each player hands on to javax.microedition.media from the MIDP
 * implementation the game runs on.
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		try
		{
			return new MediaPlayer(javax.microedition.media.Manager.createPlayer(stream, type));
		}
		catch (javax.microedition.media.MediaException e)
		{
			throw new MediaException(e.getMessage());
		}
	}
}
