/*
 * Rebuilds change event parameters from their stored form. The stored key picks the parameter
 * class, and the stored value string goes to that class's string constructor, which parses it
 * back.
 */
package com.calnolio.sarah.database.model.changeevent.util.converter;

import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.changeevent.server.PersistentChangeEventParameter;
import com.calnolio.sarah.database.model.changeevent.util.parameter.FileLengthParameter;
import com.calnolio.sarah.database.model.changeevent.util.parameter.FileNameParameter;
import com.calnolio.sarah.database.model.changeevent.util.parameter.MonthParameter;
import com.calnolio.sarah.database.model.changeevent.util.parameter.ParentParameter;
import com.calnolio.sarah.database.model.changeevent.util.parameter.RegisteredComponentsParameter;
import com.calnolio.sarah.database.model.changeevent.util.parameter.ShortNameParameter;
import com.calnolio.sarah.database.model.changeevent.util.parameter.StateParameter;

import org.jetbrains.annotations.NotNull;

/**
 * Turns stored change event parameters of the base framework back into parameters, by key.
 */
public final class SarahChangeEventParameterConverter {

	private SarahChangeEventParameterConverter() {
	}

	/**
	 * @throws IllegalArgumentException for a key the framework doesn't know
	 */
	@NotNull
	public static ChangeEventParameter convert(@NotNull PersistentChangeEventParameter parameter) {
		// The value is passed on unparsed and each parameter class parses it itself. A value that
		// doesn't fit, such as "abc" for FileLengthParameter, fails there with a
		// NumberFormatException, not here.
		String value = parameter.getValue();
		// Each case label is the KEY constant of a parameter class, and these must be distinct
		// constants for the switch to compile. A parameter class added without a case here makes
		// every stored event that carries its key fail with the exception below.
		switch (parameter.getKey()) {
			case NameParameter.KEY: return new NameParameter(value);
			case HiddenNameParameter.KEY: return new HiddenNameParameter(value);
			case ParentParameter.KEY: return new ParentParameter(value);
			case MonthParameter.KEY: return new MonthParameter(value);
			case FileNameParameter.KEY: return new FileNameParameter(value);
			case FileLengthParameter.KEY: return new FileLengthParameter(value);
			case ShortNameParameter.KEY: return new ShortNameParameter(value);
			case StateParameter.KEY: return new StateParameter(value);
			case RegisteredComponentsParameter.KEY: return new RegisteredComponentsParameter(value);
			default: throw new IllegalArgumentException("unknown change event parameter key " + parameter.getKey());
		}
	}
}
