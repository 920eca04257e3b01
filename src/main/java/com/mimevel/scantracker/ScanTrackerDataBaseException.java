/*
 * Checked exception that carries only a message, with no wrapped cause.
 */
package com.mimevel.scantracker;

public class ScanTrackerDataBaseException extends Exception {

	private static final long serialVersionUID = -6360357308919273213L;

	public ScanTrackerDataBaseException(String msg) {
		super(msg);
	}
}
