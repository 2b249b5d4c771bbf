package com.calnolio.fi_api.common;

/**
 * Reasons of the financial API why a request failed, beyond the general ones.
 */
public enum CustomFailureReason {
	NO_PERMISSION, NO_AUDIT_TRAIL, RESOURCE_LOCKED
}
