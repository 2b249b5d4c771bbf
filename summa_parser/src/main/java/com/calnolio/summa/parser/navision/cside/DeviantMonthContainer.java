/*
 * Holds an optional month together with a from and a to date, read from an XML element and written
 * back into one.
 */
package com.calnolio.summa.parser.navision.cside;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;

import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class DeviantMonthContainer {

    private Month month;
    private Date fromDate;
    private Date toDate;
    

	DeviantMonthContainer(LNElement unitElement) {
        if (XMLUtil.containsAttribute(unitElement, "month")) {
            month = MonthFactory.createMonth((XMLUtil.getString(unitElement, "month")));
        }
        
    
        // A fromDay attribute takes precedence and is decoded with the legacy day format.
        // Otherwise fromDate is decoded with Encodings, using the fixed default when that
        // attribute is also missing. toDate follows the same rule.
        if (XMLUtil.containsAttribute(unitElement, "fromDay")) {
            fromDate = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getString(unitElement, "fromDay"));
        } else {
            fromDate = (Date) Encodings.decodeFromXML(XMLUtil.getString(unitElement, "fromDate", "100:"));
        }
        if (XMLUtil.containsAttribute(unitElement, "toDay")) {
            toDate = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getString(unitElement, "toDay"));
        } else {
            toDate = (Date) Encodings.decodeFromXML(XMLUtil.getString(unitElement, "toDate", "100:"));
        }
	}
	
	Month getMonth() {
        return month;
    }

    void setMonth(Month month) {
        this.month = month;
    }
    
    @Override
    public String toString() {
    	// Returns an empty string when no month is set.
    	return (month!=null) ? month.toString() : "";
    }

    /**
     * The dates are always written as fromDate and toDate in the Encodings format, never as
     * fromDay or toDay, so an element produced here is read back through the constructor's second
     * branch. month is written only when it is set.
     */
    LNElement toLNElement(String elementName) {
        LNElement unitElement = new LNElement(elementName);

        if (month != null) {
            unitElement.setAttribute("month", XMLUtil.toString(month.makePersistent()));
        }
        unitElement.setAttribute("fromDate", Encodings.encodeToXML(fromDate));
    	unitElement.setAttribute("toDate", Encodings.encodeToXML(toDate));
    	return unitElement;
    }
}
