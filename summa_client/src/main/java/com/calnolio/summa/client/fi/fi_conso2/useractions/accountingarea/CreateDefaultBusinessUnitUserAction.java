/*
 * Creates the default business unit (Kostenstelle) under a parent node through
 * AccountingAreaServlet. doExecute first refuses when the state holder reports the disabled
 * default state, then optionally shows a dialog and stores its name and attribute map under the
 * base-class keys. It runs the server call inside a please-wait dialog, with a status listener
 * registered around it. A name clash asks whether to force the name and re-enters doExecute from
 * inside the task. After a successful run it replaces the frame's hide-elements configuration on
 * the Swing thread.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitBuilder;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitStatusForwarder;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.accountingarea.BusinessUnitDialogCreator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BookingStateHolder;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.DefaultProfitCenterContainer;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

public final class CreateDefaultBusinessUnitUserAction extends AbstractDefaultNewConsolidatableUserAction {

	/**
	 * Kept alongside the base class's context because the dialog call below passes it directly.
	 */
	private final UIContext uiContext;

	private final TreeDataNode node;
	private final BookingStateHolder stateHolder;
	
	public CreateDefaultBusinessUnitUserAction(TreeDataNode node, BookingStateHolder stateHolder, UIContext uiContext) {
		super(uiContext, UIText.DE("Kostenstellen anlegen"), Symbol.NIL, node, Text.NIL, Text.NIL);
		this.uiContext = uiContext;
		this.node = node;
		this.stateHolder = stateHolder;
	}

	@Override
	protected final ServerAccessRunnable getServletRunnable(boolean isCorrectionRequested) throws ServerAccessException {
		return () -> {
			AccountingAreaServlet servlet = ServletAccess.get(AccountingAreaServlet.class);
			// The casts assume the name key holds NameData and the attributes key a Map, which is
			// what doExecute stores from the dialog keys "newElementName" and "attributeValueMap".
			servlet.createDefaultBusinessUnit(getParent().getObjectID(), (NameData) getDialogValueFor(getConsolidatableNameKey()), isCorrectionRequested, (Map) getDialogValueFor(getConsolidatableAttributesKey()));
		};
	}

	@Override
	protected void doExecute(boolean showDialog, boolean isCorrectionRequested) {
		// In the disabled default state the action only shows an error naming the node and stops,
		// so no dialog opens and no server call is made.
		if(stateHolder.getDefautBusinessUnitState() == DefaultProfitCenterContainer.State.DISABLED_DEFAULT_PROFIT_CENTER) {
			
			LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIText.DE("Kostenstellen anlegen"),
            UITextBlock.textDE("Der Buchungskreis '%1' besitzt bereits eine Standardkostenstelle.\nBitte führen Sie einen Export und Import der Datenbank durch, damit die Änderungen wirksam werden!")
                                        .param("%1", node.getNameData())
                                        .build());
			return;
		}

		// With showDialog false, the values stored by an earlier run are reused; the forced re-run
		// at 94 relies on this.
		if (showDialog) {
			final ResultMap dialogResult = BusinessUnitDialogCreator.showDialog(uiContext, stateHolder.isLegalEntityBooked());

			if (dialogResult.wasDialogCanceled()) {
				return;
			}

			setDialogKeyAndValue(getConsolidatableNameKey(), dialogResult.get("newElementName"));
			setDialogKeyAndValue(getConsolidatableAttributesKey(), dialogResult.get("attributeValueMap"));
		}

		// Only checked when assertions are enabled; otherwise a missing value reaches the casts in
		// the servlet runnable.
		assert getDialogValueFor(getConsolidatableNameKey()) != null && getDialogValueFor(getConsolidatableAttributesKey()) != null;

		// failures of the task are rethrown once the please-wait dialog has finished
		final IllegalStateException[] failure = new IllegalStateException[1];
		// set when the name clash handling re-ran the action, which then does its own follow-up
		final boolean[] isRerun = new boolean[1];
		// The server call is wrapped so that a failure can be recorded in the arrays instead of
		// escaping the please-wait task.
		final Runnable serverCall = () -> {
			try {
				getServletRunnable(isCorrectionRequested).run();
			}
			catch (ServerAccessException e) {
				if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
					// Yes means the clash should be overridden; the answer becomes the correction
					// flag of the re-run.
					final boolean isForceNameApproved = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), LNException.getMessageDataFrom(e));
					// Set before the re-run so the outer call returns at 112 and the UI follow-up
					// is done only by the nested call.
					isRerun[0] = true;
					// Trace: approved gives doExecute(false, true), which reuses the stored values
					// with the name forced. Declined after a dialog gives doExecute(true, false),
					// which opens the dialog again.
					doExecute(!isForceNameApproved && showDialog, isForceNameApproved);
				}
				else {
					// Wrapping in an unchecked exception lets it be thrown from doExecute, which
					// declares no checked exceptions.
					failure[0] = new IllegalStateException(e);
				}
			}
		};
		
		final PleaseWaitStatusForwarder statusForwarder = new PleaseWaitStatusForwarder();
		// Status messages published under this key are forwarded only while the please-wait dialog
		// is shown; the listener is removed right after.
		getAccessBridge().addStatusListener("createBunsinessUnit", statusForwarder);
		new PleaseWaitBuilder().setUiContext(getUIContext())
						.setTask(serverCall)
						.setPrefWidth(400)
						.buildAndShow();
		getAccessBridge().removeStatusListener("createBunsinessUnit", statusForwarder);
		// These checks read what the task wrote, so they rely on buildAndShow returning only after
		// the task has run.
		if (failure[0] != null) {
			throw failure[0];
		}
		if (isRerun[0]) {
			return;
		}

		// Deferred to the Swing event thread, after the please-wait dialog has closed.
		LNSwingUtilities.invokeLater(() -> {
			AppFrameViewConfig appFrameViewConfig = UIController.getInstance().getCurrentUIContainer().getAppFrameViewConfig();
			// Other view configurations are left unchanged.
			if (appFrameViewConfig instanceof ClarkAppFrameViewConfig) {
				HideElementsConfiguration hideElementsConfiguration = ((ClarkAppFrameViewConfig) appFrameViewConfig).getHideElementsConfiguration();
				((ClarkAppFrameViewConfig) appFrameViewConfig).setHideElementsConfiguration(copyConfiguration(hideElementsConfiguration));
			}
		});
	}

	@Override
	protected boolean isForceNameApplicable() {
		return true;
	}

	/**
	 * Copies each flag in constructor order, except the sixth argument, which is always false.
	 */
	private HideElementsConfiguration copyConfiguration(HideElementsConfiguration configuration) {
		return new HideElementsConfiguration(configuration.isHideAccounts(), configuration
			.isHidePositions(), configuration.isHideCalculationSums(), configuration.isHideFormulas(), configuration
				.isHideCalculationSpecials(), false, configuration.isHideConsolidationSums(), configuration
					.isHideValuationLevels(), configuration.isHideLegalEntityPartners(), configuration.isHideTransactionTypes());
	}
	
	private static SarahAccessBridge getAccessBridge() {
		// Fetches the singleton inside doPrivileged, so the lookup runs with this code's own
		// permissions when a security manager is active.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
