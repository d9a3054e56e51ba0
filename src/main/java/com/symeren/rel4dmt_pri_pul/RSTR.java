/*
 * Holds fixed user-facing status texts as string constants: config read, connection failure,
 * auto-connecting and config reading.
 */
package com.symeren.rel4dmt_pri_pul;

class RSTR
{
	static final String ReadDeviceConfigDone = "Got device config";
	static final String ConnectionFailed = "Connection failed";
	static final String AutoConnectingRecentDevice = "Auto connecting recent device...";
	static final String ReadingDeviceConfig = "Reading device config...";
}
