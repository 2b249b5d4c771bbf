package com.calnolio.sarah.client.dialogs;

import com.calnolio.sarah.client.sections.attribute.DialogLocalizableNameModel;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTextField;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that asks for the name (and what subclasses add) of a new element. The result map
 * holds the name under {@link #NEW_ELEMENT_NAME} and as text under "name".
 */
public abstract class AbstractNewElementOKCancelDialogCreator extends AbstractNewElementDialogContent {

	public static final String NEW_ELEMENT_NAME = "newElementName";
	public static final String ATTRIBUTE_VALUE_MAP = "attributeValueMap";

	protected AbstractNewElementOKCancelDialogCreator(@NotNull UIContext uiContext, @NotNull Data<?> typeText, @Nullable Symbol symbol,
			@Nullable HelpIDHolder helpIDHolder) {
		this(uiContext, typeText, symbol, null, helpIDHolder);
	}

	/**
	 * @param topMessageOrNameModel a message shown above the name (a {@link Data}), the model the
	 *                              typed name goes to (a {@link DialogLocalizableNameModel}) or null
	 */
	protected AbstractNewElementOKCancelDialogCreator(@NotNull UIContext uiContext, @NotNull Data<?> typeText, @Nullable Symbol symbol,
			@Nullable Object topMessageOrNameModel, @Nullable HelpIDHolder helpIDHolder) {
		super(uiContext, typeText, symbol, topMessageOrNameModel, helpIDHolder);
	}

	/** Shows the dialog and returns what was entered; the map says whether it was canceled. */
	@NotNull
	public static ResultMap<String> showDialog(@NotNull UIContext uiContext, @NotNull AbstractNewElementOKCancelDialogCreator creator) {
		XOKCancelDialog dialog = createBuilder(uiContext, creator).create();
		creator.onShow(dialog::show);
		ResultMap<String> result = new ResultMap<>(dialog.isCanceled());
		if (!dialog.isCanceled()) {
			creator.updateResult(result);
		}
		return result;
	}

	/** Asks for the name of a new element of the type; NIL if the user canceled. */
	@NotNull
	public static Name showDialogForNewName(@NotNull UIContext uiContext, @NotNull Data<?> typeText) {
		return showDialogForNewName(uiContext, typeText, null);
	}

	/** Asks for the name of a new element of the type; NIL if the user canceled. */
	@NotNull
	public static Name showDialogForNewName(@NotNull UIContext uiContext, @NotNull Data<?> typeText,
			@Nullable AttributableDimensionType dimensionType) {
		ResultMap<String> result = new Builder().setUiContext(uiContext).setTypeText(typeText).setAttributableDimensionType(dimensionType)
				.createAndShow();
		return result.wasDialogCanceled() ? Name.NIL : result.get(NEW_ELEMENT_NAME);
	}

	/** The name entered, as text. */
	public String getName() {
		return getNewElementName().stringValue();
	}

	/** Puts what was entered (the name, also as text under "name", and the attribute values) into the result; called after OK. */
	protected void updateResult(@NotNull ResultMap<String> result) {
		result.set(NEW_ELEMENT_NAME, getNewElementName());
		result.set("name", getName());
		result.set(ATTRIBUTE_VALUE_MAP, new LinkedHashMap<>(getAttributeValueMap()));
	}

	/**
	 * Builds the plain dialog for a name and the attribute values of an element of an
	 * attributable dimension.
	 */
	public static final class Builder {

		private UIContext uiContext;
		private Data<?> typeText = UIText.DE("Element");
		private AttributableDimensionType attributableDimensionType;
		private HelpIDHolder helpIDDelegate;
		private Map<String, String> attributeValueMap;

		public Builder setUiContext(@NotNull UIContext uiContext) {
			this.uiContext = uiContext;
			return this;
		}

		public Builder setTypeText(@NotNull Data<?> typeText) {
			this.typeText = typeText;
			return this;
		}

		public Builder setAttributableDimensionType(@Nullable AttributableDimensionType attributableDimensionType) {
			this.attributableDimensionType = attributableDimensionType;
			return this;
		}

		public Builder setHelpIDDelegate(@Nullable HelpIDHolder helpIDDelegate) {
			this.helpIDDelegate = helpIDDelegate;
			return this;
		}

		/** The attribute values to show (e.g. those entered before); null for none. */
		public Builder setAttributeValueMap(@Nullable Map<String, ?> attributeValueMap) {
			if (attributeValueMap == null) {
				this.attributeValueMap = null;
			} else {
				this.attributeValueMap = new LinkedHashMap<>();
				for (Map.Entry<String, ?> entry : attributeValueMap.entrySet()) {
					this.attributeValueMap.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
				}
			}
			return this;
		}

		/** The dialog content, not shown yet (e.g. to add further rows before {@link #showDialog}). */
		@NotNull
		public AbstractNewElementOKCancelDialogCreator create() {
			if (uiContext == null) {
				throw new IllegalStateException("no UI context");
			}
			return new NameAndAttributesDialog(uiContext, typeText, helpIDDelegate, attributableDimensionType, attributeValueMap);
		}

		@NotNull
		public ResultMap<String> createAndShow() {
			if (uiContext == null) {
				throw new IllegalStateException("no UI context");
			}
			return showDialog(uiContext, new NameAndAttributesDialog(uiContext, typeText, helpIDDelegate, attributableDimensionType,
					attributeValueMap));
		}
	}

	/** The name and, for an attributable dimension, one field per attribute value. */
	private static final class NameAndAttributesDialog extends AbstractNewElementOKCancelDialogCreator {

		private final Map<String, JTextField> attributeFields = new LinkedHashMap<>();

		NameAndAttributesDialog(UIContext uiContext, Data<?> typeText, @Nullable HelpIDHolder helpIDHolder,
				@Nullable AttributableDimensionType dimensionType, @Nullable Map<String, String> attributeValues) {
			super(uiContext, typeText, Symbol.NIL, null, helpIDHolder);
			if (dimensionType != null && attributeValues != null) {
				for (Map.Entry<String, String> entry : attributeValues.entrySet()) {
					JTextField field = new JTextField(entry.getValue(), 30);
					attributeFields.put(entry.getKey(), field);
					addLabelWithComponentRow(UIText.GLOBAL(entry.getKey() + ":"), field, FormAlignment.HORIZONTAL_FILL, false);
				}
			}
		}

		@Override
		protected void updateResult(@NotNull ResultMap<String> result) {
			super.updateResult(result);
			Map<String, String> values = new LinkedHashMap<>();
			attributeFields.forEach((key, field) -> values.put(key, field.getText()));
			result.set(ATTRIBUTE_VALUE_MAP, values);
		}
	}
}
