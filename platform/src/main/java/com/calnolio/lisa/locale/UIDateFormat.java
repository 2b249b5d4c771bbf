package com.calnolio.lisa.locale;

public enum UIDateFormat {
	DD_MM_YYYY_DOTTED
}
