/*
 * Stand-in for the phone maker's media API (com.siemens.mp.media): see Manager.
 */
package com.siemens.mp.media;

public interface Controllable
{
	Object getControl(String type);
}
