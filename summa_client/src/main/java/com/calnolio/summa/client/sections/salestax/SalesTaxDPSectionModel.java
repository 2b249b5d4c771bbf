/*
 * Detail-panel model for one sales tax configuration. loadData copies the server's panel data into
 * the model map and turns the two percentage fields into PercentageNumber values; a commit turns
 * them back into doubles before sending the map. init must run before the access mode is read, and
 * loadData must run before a commit, because those paths use the stored time level, financial area
 * and node. A commit validates the input, checks whether the configuration is used in
 * general-ledger lead-overs of a non-actual time level (which may trigger a planning time-level
 * synchronization), and then saves, asking the user whenever the server reports a name conflict.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.SalesTaxServlet;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/** DPSectionModel für die Daten des MwSt-Dialogs. 
 *  Einlesen in map geschieht mit Bezeichnungen, die entsprechenden Attribute für die Speicherung
 *  am Server werden durch Verwendung identischer Namen in buildUpdateMap übernommen und dann gespeichert
 */
public final class SalesTaxDPSectionModel extends DefaultDPSectionModel {
    
    /**
     * Set only by init. getDPSectionMode and the commit path dereference it, so it must not be
     * null once a supported financial area is set.
     */
    private TimeLevelTreeDataNode timeLevel;
    private FinancialAreaTreeDataNode financialArea;


    /**
     * Wraps a raw server double in the form the panel fields hold. buildUpdateMap reverses this
     * with doubleValue, so 19.0 loads as a PercentageNumber and is saved as 19.0 again.
     */
    static PercentageNumber toPercentage(double num) {
    	
    	return new PercentageNumber(num, 4, true);
    }

	public void init(TimeLevelTreeDataNode timeLevel, FinancialAreaTreeDataNode financialArea) {
	    this.timeLevel = timeLevel;
	    this.financialArea = financialArea;
	}
	
    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Any area that is neither an accounting area nor a consolidation area gets write access
        // without a permission check. A null financialArea fails both instanceof tests and lands
        // here too.
        if (!(financialArea instanceof AccountingAreaTreeDataNode) && !(financialArea instanceof ConsolidationAreaTreeDataNode)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        }
        boolean hasTimeLevelPerm = SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), true));
        boolean hasFinAreaPerm = SecurityManager.current().hasPermission(ConsolidatableElementClientUtil.getPermission(financialArea, true, true));
        boolean canAddOrChangeCB = SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        // All four conditions must hold: time-level access, financial-area access, the right to
        // create counter booking rules, and an open time level. Only then does the superclass
        // decide the mode; otherwise the panel is read-only.
        if (hasTimeLevelPerm 
                && hasFinAreaPerm 
                && !timeLevel.isClosed() && canAddOrChangeCB) {
            return super.getDPSectionMode();
        } else {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }
    }

    @Override
    public void loadData() throws LoadDataException {
        // Stores the node in the inherited field, because saveConfiguration and isUsedInLeadOverBE
        // later read its object ID.
        node = getCurrentExplorerNode();
        Map<String, Object> dataForPanels = getSarahAccessBridge().getPanelData(context, node);
        for (Map.Entry<String, Object> e : dataForPanels.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            // The cast requires both percentage values to arrive as Double; every other key is
            // stored unchanged.
            if (Util.equals(key, "percentage")) {
                this.set(key, toPercentage((double)value));
            } else if (Util.equals(key, "expensePercentage")) {
                this.set(key, toPercentage((double)value));
            } else {
                this.set(key, value);
            }
        }
        // Clears the changed flag after loading, so freshly loaded values do not count as user
        // edits.
        propHasChanged().set(false);
    }
    
    @Override
    protected boolean doCommitChanges() {
    	// Validation runs first, so incomplete input causes no server call and no sync dialog. The
    	// sync step runs before the save because it may update the time level on the server first.
    	if (!validateInput()) {   
    		return false;
    	}
 
    	if (!confirmSyncWithUser()) {
    		return false;
    	}
        // The first attempt never forces. Only the name-conflict branch in saveConfiguration
        // retries with true.
        boolean performDeletion = false;
        return saveConfiguration(performDeletion);
    }

    private boolean saveConfiguration(boolean performDeletion) {
        Map<String, Object> map = buildUpdateMap(performDeletion);
        try {
            // Sends the whole model map under the node's ID. Reaching the next line means the
            // server accepted it.
            ServletAccess.get(PanelDataServlet.class, getLock(), true).updateByPanelData(node.getObjectID(), map);
            return true;
        } catch (ServerAccessException e) {
            // On a name conflict the user is asked; "yes" repeats the save with the force flag
            // set, and every further conflict asks again. "No" and every other error code end in
            // false, the latter after an error dialog.
            if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                boolean forceNameChange = LNOptionPane.showYesNoDialog(context.getUiContainer(), 
                        UIText.DE("Umsatz-/Vorsteuerkonfiguration"), e.getMessageData());
                if (forceNameChange) {
                    return saveConfiguration(true);
                }
            } else {
                LNExceptionDialogCreator.newDialog(getContext())
                        .withTitle(UIText.DE("Umsatz-/Vorsteuerkonfiguration"))
                        .withMessage(e.getMessageData())
                        .withThrowable(e)
                        .show();
            }
            return false;
        }
    }

    @NotNull
    private Map<String, Object> buildUpdateMap(boolean performDeletion) {
        // Builds a fresh map, so the model keeps its PercentageNumber values while the server
        // receives plain doubles.
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : getMap().entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (Util.equals(key, "percentage") ||
               (Util.equals(key, "expensePercentage"))) {
                map.put(key, ((Number)value).doubleValue());
            } else {
                map.put(key, value);
            }
        }
        // The parameter is sent under the key forceNameChange: false on a first save, true after
        // the user accepted a name conflict.
        map.put("forceNameChange", performDeletion);
        return map;
    }
 


    private boolean confirmSyncWithUser() {
    	// Four outcomes. If the configuration is not used, return true. If it is used and the time
    	// level is synchronized, return the user's yes/no answer. If the level is unsynchronized,
    	// a user with CONFIGURE_TIME_LEVELS may sync it and gets the sync result, while "no"
    	// returns false. Without that permission, an information message is shown and false is
    	// returned.
    	if (isUsedInLeadOverBE(this.timeLevel)) {
    		if (this.timeLevel.isSynchronized()) {
    			UITextBlock msg = UITextBlock.DE("Die Umsatz-/Vorsteuersteuerkonfiguration wird für mindestens eine Überleitung des Hauptbuchs verwendet.\n" + 
    					"Möchten Sie die betroffenen Überleitungen des Hauptbuchs jetzt aktualisieren?");
    			UIText title = UIText.DE("Umsatz-/Vorsteuerkonfiguration bearbeiten");
    			return LNOptionPane.showYesNoDialog(context.getUiContainer(), title, msg);
    	    } else {
    	    	if (SecurityManager.current()
    				.hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS)) {
    				UITextBlock msg = UITextBlock.textDE(
    						"Die Umsatz-/Vorsteuersteuerkonfiguration wird für mindestens eine Überleitung des Hauptbuchs verwendet.\n" + 
    						"Eine Überleitung des Hauptbuchs kann nur in synchronisierten Datenebenen verändert werden.\n" + 
    						"Möchten Sie die Plan-Datenebene '%1' jetzt mit der Ist-Datenebene synchronisieren und alle betroffenen Überleitungen aktualisieren?")
    						.param("%1", timeLevel.getNameData()).build();
    				UIText title = UIText.DE("Umsatz-/Vorsteuerkonfiguration bearbeiten");
    				boolean sync =  LNOptionPane.showYesNoDialog(context.getUiContainer(), title, msg);
    				if (sync) {
    					return synchronizePlanningTimeLevel(this.timeLevel);
    				} else {
    					return false;
    				}
    			} else {
    				UITextBlock msg = UITextBlock.DE("Die Umsatz-/Vorsteuersteuerkonfiguration wird für mindestens eine Überleitung des Hauptbuchs verwendet.\n" + 
    						"Eine Überleitung des Hauptbuchs kann nur in synchronisierten Datenebenen verändert werden.\n" + 
    						"Sie verfügen nicht über die Berechtigung, um Plan-Datenebenen mit der Ist-Datenebene zu synchronisieren.");
    				UIText title = UIText.DE("Umsatz-/Vorsteuerkonfiguration bearbeiten");
    				LNOptionPane.showInformationMessage(context.getUiContainer(), title, msg);
    				return false;
    			}		
    		}
    	} else {
    		return true;
    	}
    }
    
    private boolean synchronizePlanningTimeLevel(TimeLevelTreeDataNode timeLevel) {
		try {
			// The same controller goes to both the servlet call and the status-update helper.
			SchedulableServletRequestAbortController delayedExecutionAbortController = new SchedulableServletRequestAbortController(context);
			ServerAccessRunnable serverAccessCall = () -> ServletAccess.get(TimeLevelSyncServlet.class, delayedExecutionAbortController)
					.executeSynchronizePlanningTimeLevel(new SynchronizeTimeLevelParameter(timeLevel.getObjectID(), true));
			ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(context,
					serverAccessCall,
					UIText.DE("Die Plan-Datenebene wird synchronisiert..."),
					"TIME_LEVEL_SYNCHRONISATION",
					delayedExecutionAbortController);
			// Returns true once the call returns without a ServerAccessException.
			return true;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
	}
    
    
	private boolean isUsedInLeadOverBE(TimeLevelTreeDataNode timeLevel) {
        // Actual time levels are never treated as used, so commits on them skip the server query
        // and all sync dialogs.
        if (timeLevel.isActualTimeLevel()) {
            return false;
        }
        try {
            SalesTaxServlet servlet = ServletAccess.get(SalesTaxServlet.class);
            return servlet.readIsUsedInBalanceLeadOverBEs(node.getObjectID());
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getContext(), e);
            // If the query fails, the error is shown and the configuration is treated as used, so
            // the commit still goes through the sync dialogs instead of saving unchecked.
            return true;
        }
    }
	
	
    private boolean validateInput() {
    	// Gathers every problem, so the user sees all missing fields in a single error dialog.
    	UITextBlockGlobalBuilder globalBuilder = UITextBlockGlobalBuilder.create();
    	
    	PercentageNumber percentage = (PercentageNumber) getMap().get("percentage");
    	// A percentage of exactly 0.0 counts as not entered.
    	if (percentage.doubleValue() == 0.0d) {
			globalBuilder.append(UIText.DE("Bitte geben Sie einen Prozentsatz an.")).appendLine();
    	}
    	if (getMap().get("cashAccount") == null) {
			globalBuilder.append(UIText.DE("Bitte geben Sie das 'Bankkonto' an.")).appendLine();
		}
		if (getMap().get("salesTaxAccount") == null) {
			globalBuilder.append(UIText.DE("Bitte geben Sie das 'Umsatz-/Vorsteuerkonto' an.")).appendLine();
		}
		// The expense account is required only while expenseActivated is true; the cast expects
		// that key to hold a Boolean.
		if ((boolean)getMap().get("expenseActivated") &&  getMap().get("expenseAccount") == null) {
			globalBuilder.append(UIText.DE("Bitte geben Sie das 'Konto für nichtabzugsfähige Vorsteuer' an.")).appendLine();
		}
		// An empty collected text means every check passed.
		if (!globalBuilder.toUITextBlock().isNIL()) {
			LNOptionPane.showErrorMessage(context.getXWindow(),
					UIText.DE("Fehlerhafte Eingabe"),
					globalBuilder.toUITextBlock());
			return false;
		}    	
    	return true;
    }
    
}
