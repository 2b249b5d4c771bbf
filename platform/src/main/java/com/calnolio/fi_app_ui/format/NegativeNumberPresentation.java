package com.calnolio.fi_app_ui.format;

/**
 * How negative numbers are shown: with a minus sign or in brackets.
 */
public enum NegativeNumberPresentation {
	MINUS, BRACKETS
}
