package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.statistic;

import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.DebitCreditType;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_encode.Encodings;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Will be invoked to convert the saved statistic positions to General Ledger positions by adding
 * additional values. For positions of a {@link GeneralLedger}, {@link LedgerPosition}s will be created from
 * the saved statistic positions.
 *
 */
public class StatisticPositionsToLedgerPositionLegacy
{
	/**
	 * doLegacy accepts only files with exactly this version ID.
	 */
	public static final String VERSION_ID = "1.0";

	public StatisticPositionsToLedgerPositionLegacy()
	{
	}

	public void doLegacy(XMLFileReader reader)
	{
		// Any other version, older or newer, aborts the whole run.
		if(!reader.getVersionID().equals(VERSION_ID))
			throw new IllegalArgumentException("Fatal legacy error: statistic model to old!");
		
		for(LNElement ccPositionChainXMLElement : (List<LNElement>) (List) reader.getRootElement().getChildren("StatisticPosition"))
		{
			// A model that is not a GeneralLedger is cast to StatisticModel, and any other type
			// throws ClassCastException.
			FinancialPositionModel financialPosModel = (FinancialPositionModel) XMLRestoreContext.getIdentifiableThrowRuntimeException(ccPositionChainXMLElement, "modelOID");
			// The legacy type comes from the map filled by createWorkspaceByModelType. Without an
			// entry it is null, and every type flag below is false.
			if(financialPosModel instanceof GeneralLedger)
				restoreLedgerPositions((GeneralLedger)financialPosModel, ccPositionChainXMLElement, "StatisticPosition",
						DatabaseBalanceDeltaLegacyContext.getContext().getWorkspaceOIDToPositionModelTypeMap().get(Long.valueOf(financialPosModel.getObjectID())));
			else
				((StatisticModel)financialPosModel)
						.initPositionsByXMLElement(ccPositionChainXMLElement, "StatisticPosition");
		}
	}
	
	/**
	 * Creates {@link LedgerPosition}s and sets properties (cash flow relevance and debit/credit type) based on
	 * workspace type.
	 * 
	 * @param model The {@link GeneralLedger} containing the positions.
	 * @param positionXMLRoot The root XML element of legacy saved positions.
	 * @param childPositionTag The (legacy) tag name of child positions.
	 * @param positionModelType The legacy positon model type.
	 */
	private void restoreLedgerPositions(GeneralLedger model, LNElement positionXMLRoot, String childPositionTag,
			String positionModelType)
	{
		// A null type gives a root that is neither cash flow nor parallel balance.
		boolean isCashFlowWorkspace = Util.equals(positionModelType, "DirectCashFlow")
				|| Util.equals(positionModelType, "IndirectCashFlow");
		boolean isWorkspaceParallelBalance = Util.equals(positionModelType, "Parallel_Balance");
		
		// Create root LedgerPosition
		//convert and set missing attributes
		BalanceDeltaLegacyXMLUtil.convertStatisticPositionToStatisticModelLedgerPosition(positionXMLRoot,
			isCashFlowWorkspace, model, true);
		
		if(isWorkspaceParallelBalance || isCashFlowWorkspace)
		{	
			//remove all account types from the root element
			while(positionXMLRoot.getChild("AccountType") != null)
				positionXMLRoot.removeChild(positionXMLRoot.getChild("AccountType"));
			
			if(isWorkspaceParallelBalance)
				positionXMLRoot.setAttribute("nameData", Encodings.encodeToXML((Data) UIName.DE("Bilanzwurzel")));
		}
			
		// Non cash flow roots get NONE. Cash flow roots get DEBIT unless isDebitValueHolder is
		// explicitly false, since a missing flag defaults to true.
		if(!isCashFlowWorkspace)
			positionXMLRoot.setAttribute("debitCreditType", XMLUtil.toString(DebitCreditType.NONE.name()));
		else
		{
			//cash flow roots derive their debit/credit type from the legacy debit value holder flag
			boolean isDebitValueHolder = XMLUtil.getBoolean(positionXMLRoot, "isDebitValueHolder", true);
			String debitCreditType = isDebitValueHolder ? DebitCreditType.DEBIT.name() : DebitCreditType.CREDIT.name();
			positionXMLRoot.setAttribute("debitCreditType", XMLUtil.toString(debitCreditType));
		}
		// The root is set on the model before children are created, since children attach to it
		// through setParent.
		LedgerPosition rootPosition = new LedgerPosition(model, positionXMLRoot);
		model.setRoot(rootPosition);
		
		//convert and create tree
		createChildPositionsforStatisticBooks(rootPosition, positionXMLRoot, childPositionTag, isCashFlowWorkspace, model);
		
		//refresh the cached debit/credit types of the new position tree
		SummaRoot.current().getFinancialPositionDebitCreditCache().updateDebitCreditCache(rootPosition, 
				ValueHolder::getDebitCreditType);
    }
	
   /**
    * Recursively creates nodes according to legacy statistic book tree structure and converts their xml data
    * to fit new general ledger properties.
    * @param rootPosition position to begin with
    * @param positionXMLRoot position correspondent xml data node
    * @param positionTag used tag of child elements
    * @param isCashFlowWorkspace is workspace cash flow or not
    * @param model the ledger model
    */
	public static void createChildPositionsforStatisticBooks(Position rootPosition, LNElement positionXMLRoot, String positionTag,
			boolean isCashFlowWorkspace, GeneralLedger model)
	{
		// Depth first: each child is attached before its own children are created.
		for(LNElement positionXMLElement : (List<LNElement>) (List) positionXMLRoot.getChildren(positionTag))
		{
			Position childPosition = createPositionFromElement(positionXMLElement, isCashFlowWorkspace, model);
			// A null position is skipped together with its whole subtree.
			if (childPosition != null)
			{
				childPosition.setParent(rootPosition, true);
				createChildPositionsforStatisticBooks(childPosition, positionXMLElement, positionTag,
						isCashFlowWorkspace, model);
			}
		}
	 }
	
	/**
	 * Converts statistic data element to ledger data element and creates a Position from it
	 * @param positionXMLElement
	 * @param isCashFlowWorkspace
	 * @param model
	 * @return created position
	 */
	private static Position createPositionFromElement(LNElement positionXMLElement, boolean isCashFlowWorkspace,
			GeneralLedger model)
	{
		//convert and set missing attributes
		Class<?> positionClass;
		try
		{
			// Legacy class names are mapped to current ones before loading.
			positionClass = Class.forName(XMLClassNameConverter.convertIfConvertable((
					XMLUtil.getString(positionXMLElement, "className"))));

		// Only FinancialPosition subclasses become LedgerPosition. Other classes are instantiated
		// as named, from the unconverted element.
		if (FinancialPosition.class.isAssignableFrom(positionClass))
		{
			positionClass = Class.forName(LedgerPosition.class.getName());
			BalanceDeltaLegacyXMLUtil.convertStatisticPositionToStatisticModelLedgerPosition(positionXMLElement, isCashFlowWorkspace, model, false);
			// The element is rewritten to name the class actually created.
			positionXMLElement.setAttribute("className", positionClass.getName());
		}
			
		return (Position) ReflectionUtil.newInstanceForClass(positionClass, new Object []{positionXMLElement});
		}
		catch(ClassNotFoundException e)
		{
			// An unknown class aborts the conversion with an unchecked exception.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
}
