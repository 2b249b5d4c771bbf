package com.calnolio.summa.client.sections.journal.formbe.periodform.columns;

import com.calnolio.summa.client.sections.journal.formbe.Column;

/**
 * A Column of the PeriodForm. Describes whether the column is a designer column or not and has to have a format.
 */
public abstract class PeriodFormColumn implements Column{
	/**
	 * Stays 0 until setIndex is called.
	 */
	private int index;
	
	@Override
	public final int getIndex(){
		return index;
	}
	
	public final void setIndex(int index){
		this.index = index;
	}
	
	@Override
	public boolean showColumn() {
		return true;
	}
	
}
