/*
 * Pairs an account with a quote as a tree-table row, using the plain black content format and
 * showing the account's symbol and name.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;

import java.io.Serializable;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class InterCompanyConsolidationTargetContainer implements FormatableNode, Serializable
{
	private IdentifiableView account;
	private double quote;

	public InterCompanyConsolidationTargetContainer(IdentifiableView account, double quote) 
	{
		this.account = account;
		this.quote = quote;
	}

	public IdentifiableView getAccount() 
	{
		return account;
	}

	public void setAccount( IdentifiableView account ) 
	{
		this.account = account;
	}

	public double getQuote() 
	{
		return quote;
	}

	public void setQuote( double quote ) 
	{
		this.quote = quote;
	}
	
	public int getRowFormatID() 
	{
		return Resources.FORMAT_CONTENT_BLACK;
	}

	@Override
	@NotNull
	public Symbol getSymbol() 
	{
		// A null account shows the empty symbol constant here and an empty label in toString, so a
		// row without an account still renders.
		return account == null ? Symbol.EMPTY_16 : account.getSymbol();
	}

	@Override
	public String toString() 
	{
		return account == null ? "" : account.getName();
	}

}
