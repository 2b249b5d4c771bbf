package com.calnolio.sarah.database.model.skin;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * The names an element shows over the REST interface: the name the user gave it, its name as
 * shown in the current display language, and its name with its attribute values.
 */
public final class SkinUtil {

	private SkinUtil() {
	}

	/** The name as the user gave it (the global name). */
	@NotNull
	public static Name getUserDefinedName(@NotNull Identifiable element) {
		return element.getNameData().getGlobalName();
	}

	/** The name as shown in the current display language. */
	@NotNull
	public static Name getUIName(@NotNull Identifiable element) {
		return Name.valueOf(DisplayDataFormatContextManager.toDisplayString(element.getNameData()));
	}

	/** The name as a UI name (a translatable name stays as it is). */
	@NotNull
	public static UIName createUIName(@NotNull Identifiable element) {
		NameData<?> name = element.getNameData();
		if (name instanceof UIName) {
			return (UIName) name;
		}
		return name.isNIL() ? UIName.NIL : UIName.GLOBAL(name.getGlobalName().toString());
	}

	/** The name together with the attribute values where the element is attributable. */
	@NotNull
	public static NameAndAttributes createNameAndAttributes(@NotNull Identifiable element) {
		if (element instanceof Attributable) {
			return NameAndAttributes.valueOf(element.getNameData(),
					ModelRoot.current().getAttributeValueModel().getAttributeValues((Attributable) element));
		}
		return NameAndAttributes.valueOf(element.getNameData());
	}
}
