package com.calnolio.sarah.database.model.attribute;

import java.util.Collections;
import java.util.EnumSet;

import com.calnolio.sarah.database.model.ModelRoot;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Carries over what older models kept outside the attribute model: the long names of elements
 * become values of the text attribute {@value #LONG_NAME_KEY}, which is created when first needed.
 */
public final class LegacyAttributeModelInitializer {

	public static final String LONG_NAME_KEY = "LongName";

	private LegacyAttributeModelInitializer() {
	}

	/**
	 * Sets the long name the element had in an older model as its value of the long name
	 * attribute. An empty long name sets nothing.
	 *
	 * @throws IllegalStateException if the long name attribute exists but is not assigned to the
	 *             element's dimension
	 */
	public static void addLegacyLongName(@NotNull Attributable attributable, @NotNull String longName) {
		if (longName.isEmpty()) {
			return;
		}
		AttributeModel model = ModelRoot.current().getAttributeModel();
		PersistentAttribute attribute = model.getAttribute(LONG_NAME_KEY);
		if (attribute == null) {
			attribute = new PersistentAttribute(LONG_NAME_KEY, UIName.DE("Langname"), (byte) Text.TYPE.getID(), false,
					EnumSet.of(attributable.getAttributableDimensionType()));
			model.addAttribute(attribute);
		} else if (!attribute.isAssignedTo(attributable.getAttributableDimensionType())) {
			throw new IllegalStateException("attribute " + LONG_NAME_KEY + " is not assigned to "
					+ attributable.getAttributableDimensionType());
		}
		ModelRoot.current().getAttributeValueModel().updateAttributeValues(attributable,
				Collections.singletonMap(LONG_NAME_KEY, Text.valueOf(longName)));
	}
}
