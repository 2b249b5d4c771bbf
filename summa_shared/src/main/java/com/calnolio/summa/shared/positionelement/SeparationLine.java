/*
 * Lists the four kinds of separation between position rows. Each constant pairs a UIText label,
 * which toString renders for display, with a fixed technical name string returned unchanged by
 * getTechnicalName.
 */
package com.calnolio.summa.shared.positionelement;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum SeparationLine {

	 WHOLELINE(UIText.DE("ganze Leerzeile"),"WholeBlankLine")
	 ,HALFLINE(UIText.DE("halbe Leerzeile"),"HalfBlankLine")
	 ,SEVERALLINE(UIText.DE("einfache Linie"),"SingleLine")
	 ,DOUBLELINE(UIText.DE("doppelte Linie"),"DoubleLine");
	
	private final UIText displayText;
	
	private final String technicalName;
	
	private SeparationLine(@NotNull UIText dT,String name){
		displayText = dT;
		technicalName=name;
	}
	
	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString((Data) displayText);
	}

	public String getTechnicalName() {
		return technicalName;
	}
}
