/*
 * Exposes the currency-conversion workspace element as a REST resource under the Summa root, with
 * path segment "MW". The read handler fills a _CurrencyWorkspaceRQLCapable.Read response from the
 * workspace element, and the update handler writes the optional fields of an Update request back
 * to it. The license check rejects use when the FI_BASIS module is absent. Every handler relies on
 * getCastedInstance returning a CurrencyConversion2_0_WorkspaceElement.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.workspace;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.CurrencyRestUtil;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.workspace._message._CurrencyWorkspaceRQLCapable;
import com.calnolio.summa.database.model.workspace.CurrencyConversion2_0_WorkspaceElement;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * A REST interface for the workspace element
 *
 */
public interface CurrencyWorkspaceRQLCapable extends RQLWorkspaceElement, LicenseModuleCheckerCapable , Resource, WorkspaceElement,
		Castable<CurrencyConversion2_0_WorkspaceElement> {

	default Resource getParentResource() {
		return SummaRoot.current();
	}

	default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf("MW");
	}

	@Read
	default void read(_CurrencyWorkspaceRQLCapable.Read response) {
		// Both read and update assume the casted instance is the concrete workspace element;
		// anything else throws ClassCastException.
		CurrencyConversion2_0_WorkspaceElement wse = (CurrencyConversion2_0_WorkspaceElement) getCastedInstance();
		response.setParent((RQLHierarchyElement) wse.getParent());
		response.setLevel(CurrencyRestUtil.calculateLevel(this));
		UIName uiName = SkinUtil.createUIName(wse);
		// The plain name is the UI name's default value for the current data format context, while
		// the full UIName and an AnyName built from it are sent as separate fields.
		response.setName(uiName.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
		response.setUiName(uiName);
		response.setAnyName(AnyName.valueOf((NameData) uiName));
		response.setIcon(RQLUtil.getSymbol(this));
		// The root field points at the currency facade of the current Summa root, not at this
		// element's parent.
		response.setRoot(SummaRoot.current().getCurrencyFacade());
		// The description is converted to display text and sent as raw bytes in the platform
		// default charset, because String.getBytes() is called without one.
		response.setDescription(Binary.valueOf(DisplayDataFormatContextManager.toDisplayString(CurrencyConversion2_0_WorkspaceElement.CurrencySectionDescription).getBytes()));
	}

	@Update
	default void update(_CurrencyWorkspaceRQLCapable.Update request) throws ResourceException {
		CurrencyConversion2_0_WorkspaceElement ce = (CurrencyConversion2_0_WorkspaceElement) getCastedInstance();
		// Each getter takes the current value as its default, so a field left out of the request
		// is written back unchanged; for example, an omitted parent reassigns the element to its
		// existing parent.
		ce.setParent((Folder) request.getParent((RQLHierarchyElement) ce.getParent()));
		RQLUtil.updateUIName(ce, request.getUiName(SkinUtil.createUIName(ce)));
		Symbol icon = request.getIcon(RQLUtil.getSymbol(ce));
		RQLParameterUpdateHelper.updateSymbol(icon, () -> ce.setSymbol(icon));
	}

	default void checkLicenseModule() {
		LicenseModule module = LicenseModule.FI_BASIS;

		// The installed license's module set is read on each call. If FI_BASIS is missing, an
		// IllegalUserActionException is thrown whose German message names the module and the
		// workspace.
		if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(module)) {
			throw new IllegalUserActionException(
					UIText.textDE("Ihnen fehlt die Lizenz '%1', um den Arbeitsbereich '%2' verwenden zu k\u00f6nnen!")
							.param("%1", (Data) module.getTechnicalName()).param("%2",
									((CurrencyConversion2_0_WorkspaceElement) getCastedInstance()).getWorkspaceName())
							.build());
		}
	}

}
