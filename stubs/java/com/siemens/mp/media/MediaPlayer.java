/*
 * Stand-in for the phone maker's media API (com.siemens.mp.media): see Manager. A Player that
 * hands every call on to a javax.microedition.media.Player.
 */
package com.siemens.mp.media;

import com.siemens.mp.media.control.VolumeControl;

final class MediaPlayer implements Player
{
	private final javax.microedition.media.Player player;

	MediaPlayer(javax.microedition.media.Player player)
	{
		this.player = player;
	}

	public void prefetch() throws MediaException
	{
		try
		{
			player.prefetch();
		}
		catch (javax.microedition.media.MediaException e)
		{
			throw new MediaException(e.getMessage());
		}
	}

	public void start() throws MediaException
	{
		try
		{
			player.start();
		}
		catch (javax.microedition.media.MediaException e)
		{
			throw new MediaException(e.getMessage());
		}
	}

	public void stop() throws MediaException
	{
		try
		{
			player.stop();
		}
		catch (javax.microedition.media.MediaException e)
		{
			throw new MediaException(e.getMessage());
		}
	}

	public void close()
	{
		player.close();
	}

	public void setLoopCount(int count)
	{
		player.setLoopCount(count);
	}

	public void addPlayerListener(final PlayerListener listener)
	{
		player.addPlayerListener(new javax.microedition.media.PlayerListener()
		{
			public void playerUpdate(javax.microedition.media.Player source, String event, Object data)
			{
				listener.playerUpdate(MediaPlayer.this, event, data);
			}
		});
	}

	/**
	 * Only "VolumeControl" is known. Its level goes to the underlying player's volume control
	 * where that player has one.
	 */
	public Object getControl(String type)
	{
		if (!"VolumeControl".equals(type))
			return null;

		final javax.microedition.media.control.VolumeControl volume = (javax.microedition.media.control.VolumeControl) player.getControl(type);

		return new VolumeControl()
		{
			public int setLevel(int level)
			{
				return volume == null ? level : volume.setLevel(level);
			}
		};
	}
}
