/*
 * Adds two Summa types to the persistence manager, MyReportData and ExcelReportNodesUserConfig,
 * and leaves every other object to the superclass. makePersistent wraps each of these types in its
 * own persistent class and then in a PlainPersistentObject. makeSerializable turns those
 * persistent classes back through their own makeSerializable. The nested XML support writes the
 * two persistent classes under fixed tags and, when reading, picks the class to build from the
 * element name. The tag constants therefore link export and import.
 */
package com.calnolio.summa.database.modelutil;

import com.calnolio.identifiable.database.model.util.SimplePersistentObject;
import com.calnolio.sarah.database.model.util.PlainPersistentObject;
import com.calnolio.sarah.database.modelaccess.PersistenceManager;
import com.calnolio.summa.database.model.businessevent.report.PersistentMyReportData;
import com.calnolio.summa.database.model.excel.reporting.PersistentExcelReportNodesUserConfig;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.container.excel.ExcelReportNodesUserConfig;

import java.io.Serializable;

import ln.imdb.persistent.PersistentObject;
import ln.xml.LNElement;

/**
 * Handles persistence for Summa Apps that is beyond the PersistenceManager.
 */
public class SummaPersistenceManager extends PersistenceManager {
    
    /**
     * The private constructor makes this the only instance.
     */
    public static final SummaPersistenceManager INSTANCE = new SummaPersistenceManager();
    
    private SummaPersistenceManager() { }
    
    @Override
    public SimplePersistentObject makePersistent(Object obj) {
        Object result;

        if (obj instanceof MyReportData) {
            result = new PersistentMyReportData((MyReportData) obj);
        } else if (obj instanceof ExcelReportNodesUserConfig) {
            result = new PersistentExcelReportNodesUserConfig((ExcelReportNodesUserConfig) obj);
        } else {
            return super.makePersistent(obj);
        }

        // Reached only for the two handled types; both persistent classes are cast to
        // PersistentObject before wrapping.
        return new PlainPersistentObject((PersistentObject) result);
    }

    @Override
    public Serializable makeSerializable(Object obj) {
        if (obj instanceof PersistentMyReportData) {
            return ((PersistentMyReportData) obj).makeSerializable();
        } else if (obj instanceof PersistentExcelReportNodesUserConfig) {
            return ((PersistentExcelReportNodesUserConfig) obj).makeSerializable();
        } else {
            return super.makeSerializable(obj);
        }
    }

    @Override
    public XMLSupport getXMLSupport() {
        // Returns the shared Summa XML support, so backup and restore of these objects go through
        // SummaXMLSupport.
        return SummaXMLSupport.SHARED_INSTANCE;
    }
    
    /**
     * Handles a Summa Apps's persistence in a backup files.
     */
    public static class SummaXMLSupport extends XMLSupport {
        
        private static final SummaXMLSupport SHARED_INSTANCE = new SummaXMLSupport();
        
        /**
         * configureByXMLElement matches on these names. If one changes, elements written under the
         * old name fall through to the superclass on read.
         */
        private static final String REPORT_DATA_TAG = "ReportData";
        private static final String EXCEL_REPORT_NODES_TAG = "ExcelReportNodes";
        
        private SummaXMLSupport() { }
        
        @Override
        public LNElement getXMLElement(Object obj) {
            if (obj instanceof PersistentMyReportData) {
                return ((PersistentMyReportData) obj).getXMLElement(REPORT_DATA_TAG);
            } else if (obj instanceof PersistentExcelReportNodesUserConfig) {
                return ((PersistentExcelReportNodesUserConfig) obj).getXMLElement(EXCEL_REPORT_NODES_TAG);
            } else {
                return super.getXMLElement(obj);
            }
        }

        @Override
        public Object configureByXMLElement(LNElement element) {
            // The element name alone selects the class to build; any other name goes to the
            // superclass.
            switch (element.getName()) {
            case REPORT_DATA_TAG:
                return new PersistentMyReportData(element);
            case EXCEL_REPORT_NODES_TAG:
                return new PersistentExcelReportNodesUserConfig(element);
            default:
                return super.configureByXMLElement(element);
            }
        }
        
    }
}
