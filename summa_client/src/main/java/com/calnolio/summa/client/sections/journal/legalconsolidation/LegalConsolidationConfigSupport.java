package com.calnolio.summa.client.sections.journal.legalconsolidation;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Support functionality for legal consolidation configs (Konsolidierungskreise).
 */
public class LegalConsolidationConfigSupport {

	/**
	 * Checks whether configuration settings exist for passed consolidation type.
	 * The check includes consolidation main- and subtype.
	 * @param consolidationMainType the consolidation type to check
	 * @param consolidationSubType the consolidation subtype to check
	 * @param selectedLegalUnit the legal unit for which the existence of a config is checked
	 * @return <code>true</code> if there is a valid legal consolidation configuration found
	 */
	public static boolean checkChoosableConfigurationExisting(UIContext context, ConsolidationMainType consolidationMainType, ConsolidationSubType consolidationSubType, AccountingAreaTreeDataNode selectedLegalUnit) {
		try {
			// An empty list is reported to the user with a warning and gives false. No exception
			// is thrown in that case.
			if(readConfigurationList(context, consolidationMainType, consolidationSubType, selectedLegalUnit).isEmpty()) {
				LNOptionPane.showWarningMessage(context.getUiContainer().getXWindow(), (Data) consolidationMainType.getText(), (Data) UIText.DE("Es ist keine g\u00fcltige Konfiguration vorhanden. Bitte \u00fcberpr\u00fcfen Sie im Arbeitsbereich 'Konsolidierungskreise' die vorhandenen Konfigurationen bzw. legen eine neue Konfiguration an!"));
				return false;
			}
		} catch (IllegalStateException e) {
			// The exception from readConfigurationList comes after the server error has already
			// been shown. It is rethrown unchanged, so no second message appears.
			throw passException(e);
		}
		return true;
	}

	/**
	 * Reads the legal consolidation configurations for the passed consolidation type.
	 * The read includes consolidation main- and subtype.
	 * @param consolidationMainType the consolidation type to read
	 * @param consolidationSubType the consolidation subtype to read
	 * @param selectedLegalUnit the legal unit for which the configurations are read
	 * @return the list of legal consolidation configurations found
	 */
	private static List<?> readConfigurationList(UIContext context, ConsolidationMainType consolidationMainType, ConsolidationSubType consolidationSubType, AccountingAreaTreeDataNode selectedLegalUnit) {
		try {
			// selectedLegalUnit must not be null, because its object ID is read here.
			return ServletAccess.get(LegalConsolidationServlet.class).
					readLegalConsolidationList(selectedLegalUnit.getObjectID(), consolidationMainType, consolidationSubType, true);
		} catch (ServerAccessException e) {
			// The error is shown to the user here, before it is wrapped. Callers only need to let
			// the IllegalStateException propagate.
			ServerAccessUIUtil.showErrorMessage(context, e);
			throw new IllegalStateException("snh", e);
		}
	}

	/**
	 * Instance creation not supported
	 */
	private LegalConsolidationConfigSupport() {
        // Throws even on reflective instantiation, since the class is used only through its static
        // methods.
        throw new UnsupportedOperationException("no instance necessary");
    }

	/**
	 * Returns the argument unchanged, so the caller can write "throw passException(e)".
	 */
	private static IllegalStateException passException(final IllegalStateException exception) {
		return exception;
	}
}
