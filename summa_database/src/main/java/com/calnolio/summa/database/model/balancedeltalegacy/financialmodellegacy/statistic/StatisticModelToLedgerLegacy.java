package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.statistic;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateConfig;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Utility methods for legacy support regarding statistic model ->
 * general ledger conversion.
 *
 */
public class StatisticModelToLedgerLegacy
{
	/**
	 * Selects the conversion path. STATISTIC_BOOK becomes a GeneralLedger, and OLD_STATISTIC_MODEL
	 * stays a StatisticModel.
	 */
	private enum Type
	{
		STATISTIC_BOOK,
		OLD_STATISTIC_MODEL
	};
	
	/**
	 * Converts old documents or models to the new workspace.
	 *
	 * @param type The current type of the old document or model.
	 * @return The converted type.
	 */
	public static String convertType(String type)
	{
		// A switch on a null String throws NullPointerException. Types not listed here are
		// returned unchanged.
		switch(type)
		{
			// Every balance, cash flow and configurable legacy type maps to General_Ledger. Only
			// Legacy_Delta maps to Sub_Ledger.
			case "Parallel_Delta":
			case "Parallel_Balance":
			case "Legacy_Balance":
			case "DirectCashFlow":
			case "IndirectCashFlow":
			case "Configurable":
				return PositionModelType.General_Ledger.name();
			case "Legacy_Delta":
				return PositionModelType.Sub_Ledger.name();
		}
		
		return type;
	}
	
	/**
	 * Creates the ledger workspace.
	 * 
	 * @param wsRoot The statistic model {@link FolderElement}.
	 * @return a new instance of {@link FolderElement} representing the new ledger workspace.
	 */
	public static FolderElement createLedgerWorkspace(LNElement wsRoot)
	{
		// Runs before any workspace is built, so the finalizer is obtained or created first.
		FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer(); 
		return createWorkspaceByModelType(wsRoot, 
				PersistentAssignmentStateConfig.extractPositionModelType(
						wsRoot.getChild("StatisticModelConfig")));
	}
	
	
	/**
	 * Creates the workspace depending on the type
	 *
	 * @param wsRoot The statistic model {@link FolderElement}.
	 * @param modelType The model type (statistic book, statistic delta, cash flow direct or indirect)
	 * @return new instance of {@link GeneralLedger} or {@link StatisticModel}
	 */
	private static FolderElement createWorkspaceByModelType(LNElement wsRoot, String modelType)
	{
		// Records the legacy type under the workspace oid. Conversion later overwrites the config
		// type with General_Ledger, so this map is the only place the original survives. doLegacy
		// reads it back.
		DatabaseBalanceDeltaLegacyContext.getContext().getWorkspaceOIDToPositionModelTypeMap()
		.put(XMLUtil.getLong(wsRoot,"oid"), modelType);
			
		// Flags are (committed, planning). Parallel_Balance and DirectCashFlow use committed only,
		// Parallel_Delta uses planning only, IndirectCashFlow uses both, and Configurable uses
		// neither. IndirectCashFlow also allows ACCOUNT, and Configurable allows ACCOUNT and
		// FOLDER.
		switch(modelType)
		{
			case "Parallel_Balance":
				return createWorkspaceByType(wsRoot, Type.STATISTIC_BOOK, true, false,
					CreatableWorkspaceElement.POSITION, CreatableWorkspaceElement.SUM, CreatableWorkspaceElement.FORMULA,
					CreatableWorkspaceElement.TIME_LINE, CreatableWorkspaceElement.SEPARATOR_LINE,
					CreatableWorkspaceElement.REFERENCE);
			case "Parallel_Delta":
				return createWorkspaceByType(wsRoot, Type.STATISTIC_BOOK, false, true,
					CreatableWorkspaceElement.POSITION, CreatableWorkspaceElement.SUM, CreatableWorkspaceElement.FORMULA,
					CreatableWorkspaceElement.TIME_LINE, CreatableWorkspaceElement.SEPARATOR_LINE,
					CreatableWorkspaceElement.REFERENCE);
			case "DirectCashFlow":
				return createWorkspaceByType(wsRoot, Type.STATISTIC_BOOK, true, false,
					CreatableWorkspaceElement.POSITION, CreatableWorkspaceElement.SUM, CreatableWorkspaceElement.FORMULA,
					CreatableWorkspaceElement.TIME_LINE, CreatableWorkspaceElement.SEPARATOR_LINE,
					CreatableWorkspaceElement.REFERENCE);
			case "IndirectCashFlow":
				return createWorkspaceByType(wsRoot, Type.STATISTIC_BOOK, true, true,
					CreatableWorkspaceElement.POSITION, CreatableWorkspaceElement.SUM, CreatableWorkspaceElement.FORMULA,
					CreatableWorkspaceElement.TIME_LINE, CreatableWorkspaceElement.ACCOUNT,
					CreatableWorkspaceElement.SEPARATOR_LINE, CreatableWorkspaceElement.REFERENCE);
			case "Configurable":
				return createWorkspaceByType(wsRoot, Type.STATISTIC_BOOK, false, false,
					CreatableWorkspaceElement.POSITION, CreatableWorkspaceElement.SUM, CreatableWorkspaceElement.FORMULA,
					CreatableWorkspaceElement.TIME_LINE, CreatableWorkspaceElement.FOLDER,
					CreatableWorkspaceElement.ACCOUNT, CreatableWorkspaceElement.SEPARATOR_LINE,
					CreatableWorkspaceElement.REFERENCE);
			case "TransactionCategory":
				return createWorkspaceByType(wsRoot, Type.OLD_STATISTIC_MODEL, false, false);
			// Types already in ledger form, and any unlisted type, fall through to the exception.
			case "General_Ledger":
			case "Sub_Ledger":
			case "Legacy_Balance":
			case "Legacy_Delta":
				break;
		} 
		throw new IllegalStateException("snh: Unsupported statistic model type: " + modelType);
	}
	
	/**
	 * Creates the workspace depending on the type
	 *
	 * @param wsRoot The statistic model {@link FolderElement}.
	 * @param type The type can be either {@link Type#STATISTIC_BOOK} or {@link Type#OLD_STATISTIC_MODEL}
	 * @param firstModelApplyCommitedValues true if the first position model is applying committed values, else false
	 * @param secondModelApplyPlanningValues true if the second position model is applying planning values , else false
	 * @param creatableElemets The creatable workspace items (positions, sums, ..)
	 * @return new instance of {@link GeneralLedger} or {@link StatisticModel}
	 */
	private static FolderElement createWorkspaceByType(LNElement wsRoot, Type type,
			boolean firstModelApplyCommitedValues, boolean secondModelApplyPlanningValues,
			CreatableWorkspaceElement... creatableElemets)
	{
		switch (type)
		{
			case STATISTIC_BOOK:
				return convertToGeneralLedger(wsRoot, firstModelApplyCommitedValues, secondModelApplyPlanningValues,
						creatableElemets);
			case OLD_STATISTIC_MODEL:
				return new StatisticModel(wsRoot);
		}

		// Reached only if a Type constant has no case above.
		throw new IllegalStateException("snh: Unsupported type: " + type);
	}
	
	/**
	 * Converts the statistic model to the general ledger by adding additional values.
	 *
	 * @param wsRoot The statistic model {@link FolderElement}.
	 * @param firstModelApplyCommitedValues true if the first position model is applying committed values, else false
	 * @param secondModelApplyPlanningValues true if the second position model is applying planning values , else false
	 * @param creatableElemets The creatable workspace items (positions, sums, ..)
	 * @return new instance of {@link GeneralLedger}
	 */
	private static FolderElement convertToGeneralLedger(LNElement wsRoot, boolean firstModelApplyCommitedValues,
			boolean secondModelApplyPlanningValues, CreatableWorkspaceElement... creatableElemets)
	{
		// xml document
		wsRoot.setAttribute("referenceSelectionRestricted",
			XMLUtil.toString(firstModelApplyCommitedValues || secondModelApplyPlanningValues));

		// Must run before the rename below, because the lookup still uses the old tag name. A
		// missing dataImportEnabled becomes false.
		wsRoot.setAttribute("susaImportEnabled", XMLUtil.toString(XMLUtil.getBoolean(
				wsRoot.getChild("StatisticModelConfig"), "dataImportEnabled", false)));
		
		LNElement modelConfig = wsRoot.getChild("StatisticModelConfig");
		// Renamed and retyped in place. The original type is kept only in the context map.
		modelConfig.setName("persistentAssignmentStateConfig");
		modelConfig.setAttribute("type", PositionModelType.General_Ledger.name());
		
		LNElement creatableElemetsConfig = new LNElement("creatableElementsConfiguration");
		LNElement creatableWsElements = new LNElement("CreatableWorkspaceElements");
		// Elements are written in varargs order.
		for (CreatableWorkspaceElement creatable : creatableElemets)
		{
			LNElement creatableEl = new LNElement("CreatableWorkspaceElement");
			creatableEl.setAttribute("persistentName", creatable.getPersistentName());
			creatableWsElements.addChild(creatableEl);
		}
		creatableElemetsConfig.addChild(creatableWsElements);
		
		// Committed writes oid 1700 and planning writes oid 1800. With both flags false the
		// element is written empty.
		LNElement financialPositionModels = new LNElement("FinancialPositionOIDs");
		if(firstModelApplyCommitedValues)
		{
			LNElement fpm = new LNElement("FinancialPositionModel");
			fpm.setAttribute("oid", XMLUtil.toString(1700l));
			financialPositionModels.addChild(fpm);
		}
		if(secondModelApplyPlanningValues)
		{
			LNElement fpm = new LNElement("FinancialPositionModel");
			fpm.setAttribute("oid", XMLUtil.toString(1800l));
			financialPositionModels.addChild(fpm);
		}
		creatableElemetsConfig.addChild(financialPositionModels);
		wsRoot.addChild(creatableElemetsConfig);
			
		wsRoot.setAttribute("gsMnemonic", XMLUtil.toString(""));
		
		// Built from the fully rewritten element, so every attribute change must come before this.
		return new GeneralLedger(wsRoot); 
		
	}	
}
