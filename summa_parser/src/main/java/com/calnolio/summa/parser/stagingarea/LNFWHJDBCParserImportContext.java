/*
 * Holds the settings for one JDBC staging-area import and carries them to and from XML. Year,
 * periods, companies and import type live in a wrapped DefaultImportContext, and most accessors
 * here only delegate to it. On top of that, the context keeps a list of ETL process contexts and
 * an execution UUID. The XML constructor reads what fillXMLElement writes: first the default
 * fields, then one "ETLProcessContext" child per list entry, in list order.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.parser.util.AbstractSuSaParserImportContext;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.DataUtils;
import ln.base_data.other.UUID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LNFWHJDBCParserImportContext extends AbstractSuSaParserImportContext
        implements LNFWHJDBCParserETLProcessContext.ETLProcessContextImportContext {

    /**
     * Unique UUID for a running ETL instance.
     */
    private final UUID executionInstanceUUID;

    /**
     * Source of the import type, year, period range, companies and booking periods; every getter
     * and setter below passes through to this object.
     */
    private DefaultImportContext defaultImportContext;

    /**
     * List of ETLProcessContext instances
     */
    private List<LNFWHJDBCParserETLProcessContext> etlProcessContextList;

    /**
     * The given list is stored as the same object, not copied, so later clear or reInit calls
     * change the caller's list as well.
     */
    public LNFWHJDBCParserImportContext(final DefaultImportContext defaultImportContext,
                                        final List<LNFWHJDBCParserETLProcessContext> etlProcessContextList) {
        this.defaultImportContext = defaultImportContext;
        this.etlProcessContextList = etlProcessContextList;

        // Each context built from a dialog gets a new execution UUID, so two calls yield two
        // different execution instances.
        this.executionInstanceUUID = DataUtils.createUUID();
    }

    public LNFWHJDBCParserImportContext(LNElement xmlElement) {
        final UUID uuid = XMLUtil.getUUIDOrNIL(xmlElement, "executionInstanceUUID");
        // A missing or NIL UUID in the XML is replaced by a new one, so the stored UUID is never
        // NIL.
        this.executionInstanceUUID = uuid.isNIL() ? DataUtils.createUUID() : uuid;

        defaultImportContext = new DefaultImportContext(xmlElement);
        final List elements = xmlElement.getChildren("ETLProcessContext");
        final Iterator iter = elements.iterator();
        // Built here as a fresh ArrayList, so the clear and addAll calls further down can change
        // it.
        this.etlProcessContextList = new ArrayList<LNFWHJDBCParserETLProcessContext>();
        while (iter.hasNext()) {
            LNElement element = (LNElement) iter.next();
            // Children are added in the order the XML returns them, one context per
            // "ETLProcessContext" element.
            etlProcessContextList.add(new LNFWHJDBCParserETLProcessContext(element));
        }
    }

    /**
     * reinit the ETLProcessContext list with the new value, but keep the old list object itself
     */
    public void reInitETLProcessContextList(List<LNFWHJDBCParserETLProcessContext> newETLProcessContextList) {
        clearETLProcessContextList();
        // The held list object stays the same, so any reference obtained earlier from
        // getEtlProcessContextList sees the new entries.
        etlProcessContextList.addAll(newETLProcessContextList);
    }

    /**
     * Clear the ETLProcessContextList, but not recreate the list object
     */
    public void clearETLProcessContextList() {
        etlProcessContextList.clear();
    }

    public DefaultImportContext getDefaultImportContext() {
        return defaultImportContext;
    }

    public byte getImportType() {
        return defaultImportContext.getImportType();
    }

    public boolean isActualImport() {
        // Only TYPE_VERKEHRSZAHLEN counts as an actual import; every other import type returns
        // false.
        return getImportType() == SuSaDocument.TYPE_VERKEHRSZAHLEN;
    }

    public int getYear() {
        return defaultImportContext.getYear();
    }

    public void setYear(int year) {
        defaultImportContext.setYear(year);
    }

    /**
     * Starts with zero!
     */
    public int getFirstPeriod() {
        return defaultImportContext.getFirstPeriod();
    }

    /**
     * Starts with zero!
     */
    public void setFirstPeriod(int firstPeriod) {
        defaultImportContext.setFirstPeriod(firstPeriod);
    }

    /**
     * Starts with zero!
     */
    public void setLastPeriod(int lastPeriod) {
        defaultImportContext.setLastPeriod(lastPeriod);
    }

    public int getLastPeriod() {
        return defaultImportContext.getLastPeriod();
    }

    public Company[] getCompanies() {
        return defaultImportContext.getCompanies();
    }

    public void setCompanies(Company[] companies) {
        defaultImportContext.setCompanies(companies);
    }

    public BookingPeriod getBookingPeriod(int month) {
    	return defaultImportContext.getBookingPeriod(month);
    }

    public BookingPeriodRange getBookingPeriodRange(int fromMonth) {
    	return defaultImportContext.getBookingPeriodRange(fromMonth);
    }

    public List<LNFWHJDBCParserETLProcessContext> getEtlProcessContextList() {
        // Returns the held list itself, so changes made by callers act on this context directly.
        return etlProcessContextList;
    }

    @Override
    public UUID getExecutionInstanceUUID() {
        return executionInstanceUUID;
    }

    public void fillXMLElement(LNElement xmlElement) {
        // Default fields are written before the ETL children, the same order the XML constructor
        // reads them back.
        defaultImportContext.doFillXMLElement(xmlElement);

        for (LNFWHJDBCParserETLProcessContext etlProcessContext : etlProcessContextList) {
            LNElement etlProcessContextElement = new LNElement("ETLProcessContext");
            etlProcessContext.fillXMLElement(etlProcessContextElement);
            xmlElement.addChild(etlProcessContextElement);
        }
    }
}
