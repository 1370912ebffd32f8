/*
 * Stand-in for the phone maker's media API (com.siemens.mp.media): see Manager.
 */
package com.siemens.mp.media.control;

public interface VolumeControl
{
	int setLevel(int level);
}
