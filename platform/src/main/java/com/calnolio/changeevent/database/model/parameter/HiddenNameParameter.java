package com.calnolio.changeevent.database.model.parameter;

/**
 * The name of the changed object, recorded so that the report can name the object after it is
 * gone; not shown as a column of its own.
 */
public class HiddenNameParameter extends NameParameter {

	public static final int KEY = 2;

	public HiddenNameParameter(ln.base_data.text.NameData name) {
		super(KEY, name);
	}

	public HiddenNameParameter(String persistentValue) {
		super(KEY, persistentValue);
	}

	@Override
	public Object getColumnKey() {
		return "hiddenNameParameterColumnKey";
	}
}
