/*
 * Decides whether a node picked in a tree may be accepted, with each constant naming one fixed set
 * of allowed node kinds. Each constant overrides checkSelection, reads the node's delegate class
 * name and compares it by Util.equals against fully qualified names of persistent classes. A match
 * returns normally. Anything else throws a SelectionException carrying a German UIText that lists
 * the accepted kinds. The constants hold no state, so one constant can serve any number of fields,
 * and a caller picks the rule just by choosing the constant.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.datamodel.TreeDataNodeSelectionValidator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Selection validation types for an AccountingAreaSelectionField
 *
 */
public enum AccountingAreaSelectionFieldConfigType implements TreeDataNodeSelectionValidator {
	
	/*
	 * Only consolidation accounting areas and accounting areas can be selected
	 */
	CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA {
		// Accepts only the two accounting area classes. Success is signalled by returning rather
		// than by a value, so callers must treat the absence of an exception as approval.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			// The names are compared as plain strings, so moving or renaming either persistent
			// class without editing this literal makes every such node fail the check. A null
			// selectedNode throws NullPointerException here before any comparison runs.
			if ((Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea"))
				|| (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea"))){
				return;
			}
			// The throw is the only failure path. The UIText is cast to Data to fit the
			// SelectionException constructor, and the same pattern ends every constant below.
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis oder einen Buchungskreis für Konsolidierungsbuchungen!"));
		}
	},
	
	/*
	 * Only consolidation accounting areas can be selected
	 */
	CONSOLIDATION_ACCOUNTING_AREA {
		// Narrowest of the consolidation rules: a plain accounting area node, which the previous
		// constant accepts, is rejected here and reaches the throw.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea")) {
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis für Konsolidierungsbuchungen!"));
		}
	},
	
	/*
	 * Only consolidation accounting areas, accounting areas and business units can be selected
	 */
	CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESS_UNIT {
		// Adds business units to the two accounting area kinds. For example, a node whose delegate
		// class is the business unit group name fails all three comparisons and throws.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea")
					|| Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")
					|| Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit")) {
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis, einen Buchungskreis für Konsolidierungsbuchungen oder eine Kostenstelle!"));
		}
	},
	
	/*
	 * Only consolidation accounting areas, accounting areas and business unit groups can be selected
	 */
	CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESS_UNIT_GROUP {
		// Mirrors the constant above but swaps business unit for business unit group, so a
		// business unit node is refused here.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea")
					|| Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")
					|| Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup")) {
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis, einen Buchungskreis für Konsolidierungsbuchungen oder eine Kostenstellengruppe!"));
		}
	},
	
	/*
	 * Only consolidation accounting areas, accounting areas, business units and business unit groups can be selected
	 */
	CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESS_UNIT_OR_BUSINESS_UNIT_GROUP {
		// Widest rule, with four accepted names. The || chain stops at the first match, so the
		// order of comparisons affects only how many lookups run, not the outcome.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea")
					|| Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")
					|| Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup") 
					|| Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit")) {
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis, einen Buchungskreis für Konsolidierungsbuchungen, eine Kostenstelle oder eine Kostenstellengruppe!"));
		}
	},
	
	/*
	 * Only accounting areas and business units can be selected
	 */
	ACCOUNTING_AREA_OR_BUSINESS_UNIT {
		// Accepts accounting areas and business units but not consolidation accounting areas,
		// which throw even though the consolidation constants above accept them.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if ((Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea"))
				|| (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit"))){
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis oder eine Kostenstelle!"));
		}
	},
	
	/*
	 * Only accounting areas and business unit groups can be selected
	 */
	LEGAL_ENTITY_OR_BUSINESS_UNIT_GROUP {
		// Accepts the accounting area class and the business unit group class, exactly as the two
		// comparisons below list; every other kind throws.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if ((Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea"))
				|| (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup"))){
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis oder eine Kostenstellengruppe!"));
		}
	},
	
	/*
	 * Only business units can be selected
	 */
	BUSINESS_UNIT {
		// Accepts a single class; every other node, including a business unit group, throws.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit")) {
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Kostenstelle!"));
		}
	},
	
	/*
	 * Only business unit groups can be selected
	 */
	BUSINESS_UNIT_GROUP {
		// Counterpart of BUSINESS_UNIT that accepts only the group class.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup")) {
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Kostenstellengruppe!"));
		}
	},
	
	/*
	 * Only business units and business unit groups can be selected
	 */
	BUSINESS_UNIT_OR_BUSINESS_UNIT_GROUP {
		// Accepts either business unit kind; accounting area nodes of any sort are rejected.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if ((Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup"))
				|| (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit"))){
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Kostenstelle oder eine Kostenstellengruppe!"));
		}
	},
	
	/*
	 * Only accounting areas can be selected
	 */
	ACCOUNTING_AREA {
		// Accepts only the plain accounting area class; consolidation accounting areas and folders
		// throw.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")) {
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis!"));
		}
	},
	
	/*
	 * Only accounting areas and accounting area folders can be selected
	 */
	ACCOUNTING_AREA_OR_FOLDER {
		// Also lets folder nodes through, so a caller using this rule may receive a folder rather
		// than an accounting area and must handle both.
		@Override
		public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
			if ((Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea"))
				|| (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder"))){
				return;
			}
			throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis!"));
		}
	}

}
