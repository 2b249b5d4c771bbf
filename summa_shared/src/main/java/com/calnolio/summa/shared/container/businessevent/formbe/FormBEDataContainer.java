/*
 * Business-event container for the form type. It holds one FormData, loads it from a string-keyed
 * panel map and writes it back, and before saving checks that a name and a time level are set.
 */
package com.calnolio.summa.shared.container.businessevent.formbe;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;

public class FormBEDataContainer extends BusinessEventDataContainer {

	private FormData formData;

	public FormData getFormData() {
		return formData;
	}

	public void setFormData(FormData formData) {
		this.formData = formData;
	}

	@Override
	protected void doUpdateBy(Map<String, Object> data) {
		// Reads the "formData" key that fillPanelDataMap writes. When a "formContext" entry
		// exists, its properties map becomes the form's view-context data.
		this.formData = (FormData) data.get("formData");
		FormContext formContext = (FormContext) data.get("formContext");
		if (formContext != null) {
			formData.setFormViewContextData(formContext.getPropertiesMap());
		}
	}

	@Override
	protected void fillPanelDataMap(Map<String, Object> data) {
		data.put("formData", formData);
	}

	@Override
	public BusinessEventType getBusinessEventType() {
		return BusinessEventType.FORM_BE;
	}

	@Override
	public boolean validate(UIContext context) {
		// Each failed check appends a line break, a dash and its message, so the dialog lists one
		// problem per line.
		UITextBlockGlobalBuilder errorMessages = UITextBlockGlobalBuilder.create();

		// check there is a name
		if (this.getName().isNIL())
			errorMessages.append("\n- ").append(UIText.DE("Name fehlt"));

		// check we have a data level
		if (this.getTimeLevel() == null)
			errorMessages.append("\n- ").append(UIText.DE("Datenebene fehlt"));

		UITextBlock errorMessageText = errorMessages.toUITextBlock();
		// An empty builder means every check passed, so no dialog is shown.
		if (errorMessageText.isNIL()) {
			return true;
		}

		// if there are error messages, show an error dialog
		LNExceptionDialogCreator.newDialog(context).withTitle(UIText.DE("Fehler"))
				.withMessage(UITextBlock.textDE("Folgende Felder haben ungültige Werte:\n%1").param("%1", errorMessageText).build())
				.show();
		return false;
	}

}
