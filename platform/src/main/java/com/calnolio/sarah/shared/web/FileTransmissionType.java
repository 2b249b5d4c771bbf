package com.calnolio.sarah.shared.web;

/**
 * The direction of a file transmission between client and server.
 */
public enum FileTransmissionType {
	Upload,
	Download
}
