/*
 * An IOException with a fixed message, raised when the SD card is not mounted.
 */
package com.bravano.vvportal.exception;

import java.io.IOException;

public class SdCardUnmountedException extends IOException {
	public SdCardUnmountedException() {
		super("sd card is not mount");
	}
}
