/*
 * Stand-in for the phone maker's media API (com.siemens.mp.media): see Manager.
 */
package com.siemens.mp.media;

public interface Player extends Controllable
{
	void prefetch() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void close();

	void setLoopCount(int count);

	void addPlayerListener(PlayerListener listener);
}
