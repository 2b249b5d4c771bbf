/*
 * Migrates legacy XML for balance, delta and statistic positions into the ledger-based financial
 * model by editing LNElement trees in place. It rewrites attributes and AccountType children, and
 * it builds Position trees in which FPBalance and FPDelta elements become LedgerPosition
 * instances. References that can only be resolved later are handed to the FinancialPositionModel
 * finalizer instead of being set at once. Carried-forward conversion reads a map from the shared
 * DatabaseBalanceDeltaLegacyContext, so that context must be filled before it runs.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.sarah.database.model.xml.FinalizerFunctionSetter;
import com.calnolio.sarah.database.model.xml.ImportIdentifiableFunctionSetter;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableFunctionSetter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.PersistentAccountType;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import ln.base_reflection.ReflectionUtil;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public final class BalanceDeltaLegacyXMLUtil 
{
    /**
     * Throwing here also blocks reflective instantiation, so the class is used only through its
     * static methods.
     */
    private BalanceDeltaLegacyXMLUtil()
    {
        throw new UnsupportedOperationException("snh");
    }
    
    /**
     * Elements without retainedEarningsAccountOID are left untouched. Otherwise the same OID
     * becomes the carried-forward account, marked as a fixed transaction type. Example: OID 42
     * with the context map {42→7} writes generalLedgerCarriedForwardAccountTransactiontypeOID="7".
     */
    public static void convertRetainedEarningsAccountToGeneralLedgerCarriedForwardAccount(LNElement parent) 
    {
    	if (XMLUtil.containsAttribute(parent, "retainedEarningsAccountOID"))
    	{
    		long retainedEarningsAccountOID = XMLUtil.getLong(parent.getAttribute("retainedEarningsAccountOID")); 
        	parent.setAttribute("generalLedgerCarriedForwardAccountOID", XMLUtil.toString(retainedEarningsAccountOID));
        	parent.setAttribute("generalLedgerCarriedForwardAccountIsFixedTransactionType", XMLUtil.toString(true));
        	
        	Map<Long, Long> retainedEarningsAccountOIDtoTransactionTypeOID = DatabaseBalanceDeltaLegacyContext.getContext().getRetainedEarningsAccountOIDToTransactionTypeOID();
        	
        	// use the transaction type mapped to the retained earnings account, else the default transaction type
        	if (retainedEarningsAccountOIDtoTransactionTypeOID.containsKey(retainedEarningsAccountOID))
        	{
        		// The containsKey check above guarantees a non-null value, so unboxing to long
        		// cannot fail here.
        		long refTransactionTypeOID = retainedEarningsAccountOIDtoTransactionTypeOID
        				.get(Long.valueOf(retainedEarningsAccountOID));
        		
        		parent.setAttribute( "generalLedgerCarriedForwardAccountTransactiontypeOID"
            			,XMLUtil.toString( refTransactionTypeOID));
        	}
        	else
        	{
        		// This depends on SummaRoot.current() having a transaction type model with a
        		// default type at migration time.
        		parent.setAttribute( "generalLedgerCarriedForwardAccountTransactiontypeOID"
            			,XMLUtil.toString( SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType().getObjectID()));
        	}
    	}
    }
    
    /**
     * The setter is queued on the shared FinancialPositionModel finalizer rather than applied now.
     * When attrName is present, the reference is taken from that attribute of parent; otherwise
     * defaultOID is used.
     */
    public static <T extends Identifiable> void setFinancialPositionModelWithFinalizer(T toBeFinalized,
			LNElement parent, String attrName, long defaultOID, FinalizerFunctionSetter<T> functionSetter) 
    {
		if (XMLUtil.containsAttribute(parent, attrName)) 
		{
			FinancialPositionModel
					.getOrCreateFinancialPositionModelFinalizer()
					.addFinalizer(
							new XMLImportIdentifiableFunctionSetter<T>(
									toBeFinalized, parent, attrName,
									functionSetter));
		} 
		else
		{
			FinancialPositionModel
					.getOrCreateFinancialPositionModelFinalizer()
					.addFinalizer(
							new ImportIdentifiableFunctionSetter<T>(
									toBeFinalized, defaultOID, functionSetter));
		}
	}


	/**
	 * Appends one configuration listing six creatable element kinds in the stream's order, plus an
	 * empty FinancialPositionOIDs list. It does not check for an existing configuration, so
	 * calling it twice adds a second one.
	 */
	public static void addXMLCreatableElementsConfigurationWithEmptyFinancialPositionForReferences(LNElement rootElement)
    {
        LNElement creatableElementsConfiguration = new LNElement("creatableElementsConfiguration");

        LNElement creatableElements = new LNElement("CreatableWorkspaceElements");

        Stream.of(CreatableWorkspaceElement.POSITION, CreatableWorkspaceElement.ACCOUNT, CreatableWorkspaceElement.SUM,
                CreatableWorkspaceElement.FORMULA, CreatableWorkspaceElement.TIME_LINE,
                CreatableWorkspaceElement.SEPARATOR_LINE).forEach( creatableWSElement -> 
                {
                    LNElement creatableElement = new LNElement("CreatableWorkspaceElement");
                    creatableElement.setAttribute("persistentName", creatableWSElement.getPersistentName());
                    creatableElements.addChild(creatableElement);
                });

        LNElement financialPositionOIDs = new LNElement("FinancialPositionOIDs");

        creatableElementsConfiguration.addChild(creatableElements);
        creatableElementsConfiguration.addChild(financialPositionOIDs);

        rootElement.addChild(creatableElementsConfiguration);
    }
    
    /**
     * Picks the balance side, and so the debit flag, of converted FPBalance and FPDelta elements:
     * ACTIVA gives isDebitValueHolder true, PASSIVA false.
     */
    public static enum BalancePositionType 
    {
    	ACTIVA,
    	PASSIVA;
    };

    /**
     * Depth-first: each matching child element is turned into a Position, attached to parent, and
     * then searched for children with the same node name. Because balancePositionType is a
     * reassigned parameter, an OID of 1711 or 1712 changes the side for that child, its subtree
     * and every later sibling in this loop. Example: siblings with OIDs 1711, 5, 1712 are
     * converted as ACTIVA, ACTIVA, PASSIVA.
     */
    public static void createChildPositionsForBalanceAndDeltaLedgers(Position parent, LNElement parentElement, String childNodeName, BalancePositionType balancePositionType, byte unittype)
    {
    	for( LNElement electAzchild: (List<LNElement>) (List) parentElement.getChildren(childNodeName))
    	{
    		//inject balancePositionType by OID comparing
    		long oid = XMLUtil.getLong(electAzchild, "oid");
    		if ( oid == 1711L )
    			balancePositionType = BalancePositionType.ACTIVA;
    		else if ( oid == 1712L )
    			balancePositionType = BalancePositionType.PASSIVA;

    		Position child  = createPositionFromElement( electAzchild, balancePositionType, unittype);

    		// A null result skips both the element and its whole subtree.
    		if ( child != null)
    		{
    			child.setParent(parent, true);

    			createChildPositionsForBalanceAndDeltaLedgers( child, electAzchild,childNodeName, balancePositionType, unittype);
    		}
    	}
    }
    
    
    /**
     * Nothing happens when the parent is null or does not implement TransactionCategoryCapable,
     * because instanceof is then false.
     */
    public static void setParentTransactionCategory(Account account)	
	{
		FinancialPosition parent = account.getParentPosition();
		
		if(parent instanceof TransactionCategoryCapable)
		{
			account.setTransactionCategory(((TransactionCategoryCapable)parent).getTransactionCategory(), false, true);
		}
	}
    
    /** adds to the given element an AccountTypeElement */
    public static void addAccountTypeForPosition(LNElement elementPosition, byte valueType, byte unitType)
    {
        // Any existing AccountType is dropped rather than merged, so its earlier values are lost.
        LNElement typeElement = elementPosition.getChild("AccountType");
        
        if (typeElement != null)
        {
            elementPosition.removeChild(typeElement);
        }
        
        typeElement = new LNElement("AccountType");
        
        // type and decimals are always written as -1, the same marker the migration in
        // addAccountTypeForAccount leaves behind.
        typeElement.setAttribute("type", XMLUtil.toString((byte) -1));
        typeElement.setAttribute("valueType", XMLUtil.toString(valueType));
        typeElement.setAttribute("unitType", XMLUtil.toString(unitType));
        typeElement.setAttribute("decimals", XMLUtil.toString(-1));
        
        elementPosition.addChild(typeElement);
    }
    
    /** Adds a default account type if none is specified, otherwise migrates the existing one */
    public static void addAccountTypeForAccount(LNElement elementPosition)
    {
        LNElement typeElement;
        
        typeElement = elementPosition.getChild("AccountType");
        
        // With no AccountType present, a default one is added with valueType 2 and unitType 11.
        if (typeElement == null)
        {
            typeElement = new LNElement("AccountType");
            
            typeElement.setAttribute("type", XMLUtil.toString(-1));
            typeElement.setAttribute("valueType", XMLUtil.toString((byte) 2));
            typeElement.setAttribute("unitType", XMLUtil.toString((byte) 11));
            typeElement.setAttribute("decimals", XMLUtil.toString(-1));
            
            elementPosition.addChild(typeElement);
        }
        else
        {
            // Migrate old specification of account type.
            
            byte accountType = XMLUtil.getByte(typeElement, "type");
            
            // Legacy type 1 becomes valueType 2 and type 2 becomes valueType 1, both with unitType
            // 11. Any other type keeps its valueType and unitType. Since type is then reset to -1,
            // which matches no case, running the migration again changes nothing more.
            switch (accountType)
            {
            case 1:
                typeElement.setAttribute("valueType", XMLUtil.toString((byte) 2));
                typeElement.setAttribute("unitType", XMLUtil.toString((byte) 11));
                break;
                
            case 2:
                typeElement.setAttribute("valueType", XMLUtil.toString((byte) 1));
                typeElement.setAttribute("unitType", XMLUtil.toString((byte) 11));
                break;
            }
            
            typeElement.setAttribute("type", XMLUtil.toString((byte) -1));
        }
    }
    
    /** Convert Statistic position to ledger position */
    public static void convertStatisticPositionToStatisticModelLedgerPosition(LNElement elementPositionStatistic, boolean isStatisticModel, GeneralLedger ledger, Boolean writeLedgerOID)
    {
        // Both flags default to true when the attribute is missing.
        boolean isDebitAccount = XMLUtil.getBoolean(elementPositionStatistic, "isDebitAccount", true);
        boolean isNotCreditAccount = XMLUtil.getBoolean(elementPositionStatistic, "isNotCreditAccount", true);
        
        boolean isDebitValueHolder;
        
        // Statistic model example: isDebitAccount="true" with isNotCreditAccount="false" gives
        // true, because the present isDebitAccount wins.
        if (isStatisticModel)
        {
	        // In the statistic model, a present isDebitAccount decides by its value. Only when it
	        // is absent does isNotCreditAccount decide, and a missing isNotCreditAccount also
	        // counts as true.
	        if (elementPositionStatistic.getAttributes().get("isDebitAccount") != null)
	        {
	            isDebitValueHolder = isDebitAccount;
	        }
	        else if (XMLUtil.getBoolean(elementPositionStatistic, "isNotCreditAccount", true))
	        {
	            isDebitValueHolder = true;
	        }
	        else
	        {
	            isDebitValueHolder = false;
	        }
        }
        else
        {
        	// Outside the statistic model, the result is false if either flag is false and true
        	// otherwise. Example: isDebitAccount true and isNotCreditAccount false gives false.
        	if (!isDebitAccount)
        	{
        		isDebitValueHolder = isDebitAccount;
        	}
        	else if(!isNotCreditAccount)
        	{
        		isDebitValueHolder = isNotCreditAccount;
        	}
        	else
        	{
        		isDebitValueHolder = true;
        	}
        }
        elementPositionStatistic.setAttribute("isDebitValueHolder", XMLUtil.toString( isDebitValueHolder));
        
		// Folders keep their AccountType. Other positions get it replaced by the element
		// PersistentAccountType builds from the old one, added as the last child.
		if(!XMLUtil.getBoolean(elementPositionStatistic, "isFolder", false))
		{
			LNElement oldTypeElement = elementPositionStatistic.getChild( "AccountType");
			LNElement newTypeElement = PersistentAccountType.get(
					oldTypeElement)
					.getXMLElement( "AccountType" );
			elementPositionStatistic.removeChild(oldTypeElement);
			elementPositionStatistic.addChild(newTypeElement);

		}
        
		// ledger is used only here, so when writeLedgerOID is false it does not affect the result.
		if (writeLedgerOID)
		{
			elementPositionStatistic.setAttribute("ledgerOID"
					, XMLUtil.toString( ledger.getObjectID()));
		}
    }
    
    /** adds to the given element an AccountTypeElement */
    public static void addOrOptimizeAccountType(LNElement elementPosition, byte valueType)
    {
        // remove an existing account type; its values are lost
        
        LNElement typeElement = elementPosition.getChild("AccountType");
        
        if (typeElement != null)
        {
        	elementPosition.removeChild(typeElement);
        }
        
        // Unlike addAccountTypeForPosition, unitType is always fixed at 11 here and only valueType
        // comes from the caller.
        typeElement = new LNElement("AccountType");
        
        typeElement.setAttribute("type", XMLUtil.toString(-1));
        typeElement.setAttribute("valueType", XMLUtil.toString(valueType));
        typeElement.setAttribute("unitType", XMLUtil.toString((byte) 11));
        typeElement.setAttribute("decimals", XMLUtil.toString(-1));
        
        elementPosition.addChild(typeElement);
    }

	/**
	 * Create the root node and set all necessary values and return composite
	 */
	public static LedgerPosition createRoot(LNElement parentElement, AbstractLedger ledger, byte currentAccountType) 
	{
		// The root element is marked with DebitCreditType.NONE and the ledger OID before it is
		// handed to the LedgerPosition constructor.
		parentElement.setAttribute("debitCreditType", XMLUtil.toString(DebitCreditType.NONE.name()));
		parentElement.setAttribute("ledgerOID", XMLUtil.toString(ledger.getObjectID()));
		return new LedgerPosition(ledger, parentElement);
	}

	/** converts balance and delta positions to ledger positions; other classes are instantiated as given */
	private static Position createPositionFromElement( LNElement te, BalancePositionType balancePositionType, byte currentAccountType) 
	{
		// The class name passes through XMLClassNameConverter before the comparisons, so converted
		// names are the ones matched against FPBalance and FPDelta.
		String className = XMLClassNameConverter.convertIfConvertable(XMLUtil.getString(te, "className"));
		
		if (!Util.equals(className ,"com.calnolio.summa.database.model.financial.FPBalance")
			&& !Util.equals(className ,"com.calnolio.summa.database.model.financial.FPDelta"))
		{
			// Any other class is instantiated by reflection with the element as its only
			// constructor argument.
			return (Position) ReflectionUtil.newInstanceForClassName(className,new Object[]{te});
		}
		else
		{
			// A null balancePositionType counts as not ACTIVA and yields false.
			boolean isDebitValueHolder = (balancePositionType == BalancePositionType.ACTIVA);
			
			te.setAttribute("isDebitValueHolder", XMLUtil.toString( isDebitValueHolder));
			
			// addAccountTypeForPosition below removes and rewrites this AccountType. The element
			// therefore ends with valueType 2 for FPBalance or 1 for FPDelta, and unitType 11 in
			// both cases.
			BalanceDeltaLegacyXMLUtil.addOrOptimizeAccountType(te
							,currentAccountType);
			if (Util.equals(className ,"com.calnolio.summa.database.model.financial.FPBalance"))
			{
				BalanceDeltaLegacyXMLUtil.addAccountTypeForPosition(te 
						, (byte) 2
						, (byte) 11);
			}
			else if (Util.equals(className ,"com.calnolio.summa.database.model.financial.FPDelta"))
			{
				BalanceDeltaLegacyXMLUtil.addAccountTypeForPosition(te 
						, (byte) 1
						, (byte) 11);
			}
			else
			{
				throw new IllegalStateException("AB & CD forget something?");
			}
			
			// The element is passed only after the debit flag and AccountType have been rewritten,
			// so the new LedgerPosition receives the migrated element.
			return (Position) ReflectionUtil.newInstanceForClassName("com.calnolio.summa.database.model.financial.ledger.LedgerPosition", new Object[]{te});
		}
	}
};
