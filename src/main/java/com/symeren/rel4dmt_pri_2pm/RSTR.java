/*
 * User-facing status strings; Pux_Dev shows ConnectionFailed when a connection attempt fails.
 */
package com.symeren.rel4dmt_pri_2pm;

class RSTR
{
	static final String ConnectionFailed = "Connection failed";
	static final String AutoConnectingRecentDevice = "Auto connecting recent device...";

	static final String ReadingDeviceConfig = "Reading device config...";
	static final String ReadDeviceConfigDone = "Got device config";
}
