/*
 * Holds per-type switches that decide which editing and import features a position model offers;
 * instances come from getDefault or createClone. Most answers switch on positionModelType and
 * handle General_Ledger and Sub_Ledger, while some methods throw IllegalArgumentException for
 * other types.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinancialPositionModelConfigContainer implements Serializable
{
	/**
	 * Consulted only for TransactionCategory models, whose configurable workspace elements are
	 * limited to these six.
	 */
	private static final CreatableWorkspaceElement[] creatableElements = new CreatableWorkspaceElement[] {
		CreatableWorkspaceElement.SEPARATOR_LINE,
		CreatableWorkspaceElement.FORMULA,
		CreatableWorkspaceElement.POSITION,
		CreatableWorkspaceElement.TIME_LINE,
		CreatableWorkspaceElement.REFERENCE,
		CreatableWorkspaceElement.SUM
	};

	private PositionModelType positionModelType;
	private boolean checkAssignmentState;
	
	private boolean dataImportEnabled;

	/**
	 * TransactionCategory is rejected here. The assignment-state check defaults to true and is
	 * turned off only for General_Ledger and Sub_Ledger, so a Sub_Ledger default returns false
	 * from isCheckAssignmentState.
	 */
	public static FinancialPositionModelConfigContainer getDefault(PositionModelType type)
	{	
		if(type == PositionModelType.TransactionCategory)
			throw new IllegalArgumentException("Use TransactionCategoryStatisticModelConfigContainer creator!");

		FinancialPositionModelConfigContainer result = new FinancialPositionModelConfigContainer(type);
	
		boolean checkAssignmentState = true;

		if(type == PositionModelType.General_Ledger || type == PositionModelType.Sub_Ledger) {
			checkAssignmentState = false;
		}
		
		result.setCheckAssignmentState(checkAssignmentState);
		
		return result;
	}

	FinancialPositionModelConfigContainer( PositionModelType positionModelType )
	{
		this.positionModelType = positionModelType;
	}

	public PositionModelType getPositionModelType()
	{
		return this.positionModelType;
	}

	public boolean isRootVisible()
	{
		return true;
	}

	/**
	 * Only General_Ledger and Sub_Ledger return a value; every other type throws.
	 */
	public boolean isBookingEnabled()
	{
		switch(positionModelType) {
			case General_Ledger:
			case Sub_Ledger:
				return true;
		}

		throw new IllegalArgumentException("Unknown Type: " + positionModelType);
	}

	public boolean isSuSaImportEnabled()
	{
		switch(positionModelType) {
			case General_Ledger:
				// isDebitEqualsCredit returns false in this class, so a General_Ledger model
				// reports the dataImportEnabled flag, unless an override of isDebitEqualsCredit
				// returns true. That flag stays false until setDataImportEnabled is called.
				return !isDebitEqualsCredit() ? dataImportEnabled : true;
			case Sub_Ledger:
				return true;

			default:
		}		
		throw new IllegalArgumentException("Unknown Type: " + positionModelType);
	}

	public boolean isDebitEqualsCredit()
	{
		return false;
	}

	public boolean isToggleAccountTypeEnabled()
	{
		throw new IllegalArgumentException("Unknown Type: " + positionModelType);
	}

	public AccountType getRootAccountType()
	{
		return null;
	}

	public boolean isToggleGetTypeEnabled()
	{
		switch(positionModelType) {
			case General_Ledger:
			case Sub_Ledger:
			return true;

			default : 
		}

		return false;
	}

	/**
	 * Final, so the type rule cannot be overridden. General_Ledger and Sub_Ledger accept every
	 * element, TransactionCategory accepts only those in creatableElements, and any other type
	 * accepts none.
	 */
	public final boolean isCreatableWokrspaceElementConfigurable( CreatableWorkspaceElement type )
	{
		switch(positionModelType) {
			case General_Ledger:
			case Sub_Ledger:
				return true;

			case TransactionCategory:
				return ArrayUtil.contains(creatableElements, type);

			default : 
		}

		return false;
	}
	
	public boolean isCreatableWorkspaceElementPermitted(CreatableWorkspaceElement type)
	{
		return isCreatableWorkspaceElementPermitted(type, null);
	}
	
	public boolean isCreatableWorkspaceElementPermitted(CreatableWorkspaceElement type, @Nullable IdentifiableView selection)
	{
		return true;
	}

	@NotNull
	public Data getTypeDescription() 
	{
		return Text.NIL;
	}

	public void setCheckAssignmentState(boolean checkAssignmentState)
	{
		this.checkAssignmentState = checkAssignmentState;
	}
	
	public boolean isCheckAssignmentState()
	{
		return checkAssignmentState;
	}

	public void setDataImportEnabled(boolean dataImportEnabled)
	{
		this.dataImportEnabled=dataImportEnabled;
	}

	/**
	 * @return A clone based on the internal container which can be modified independently.
	 */
	public FinancialPositionModelConfigContainer createClone()
	{
		// All three fields are copied; a field added to the class must also be copied here, or
		// clones will hold its default value.
		FinancialPositionModelConfigContainer clone = new FinancialPositionModelConfigContainer( getPositionModelType() );
		clone.setCheckAssignmentState(isCheckAssignmentState());
		clone.setDataImportEnabled(dataImportEnabled);
		
		return clone;
	}
}
