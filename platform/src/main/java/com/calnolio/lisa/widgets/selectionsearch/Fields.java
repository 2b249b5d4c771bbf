package com.calnolio.lisa.widgets.selectionsearch;

public enum Fields {
	NAME, SERIAL_ID
}
