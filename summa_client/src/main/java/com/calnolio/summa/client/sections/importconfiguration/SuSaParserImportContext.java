/*
 * Stores a parser import context as an XML string and rebuilds it from one. toPersistent writes a
 * SuSaImportContext element that carries the runtime class name, then lets the context add its own
 * content through fillXMLElement. fromPersistent parses the string, maps old class names to
 * current ones and instantiates the class by reflection with the parsed element. A null input
 * gives null in both directions.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.util.ImportException;

import java.io.IOException;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UITextBlock;
import ln.base_log.Logger;
import ln.base_reflection.ReflectionUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public interface SuSaParserImportContext {
    /**
     * javaClassName is set before fillXMLElement runs, so the implementation writes into an
     * element that already names its class.
     */
    public static String toPersistent(SuSaParserImportContext importContext) {
        if (importContext == null) {
            return null;
        }

        LNElement contextElement = new LNElement("SuSaImportContext");
        contextElement.setAttribute("javaClassName", importContext.getClass().getName());
        importContext.fillXMLElement(contextElement);

        return XMLUtil.transformXMLElementToString(contextElement);
    }

    public static SuSaParserImportContext fromPersistent(String persistentImportContext) throws ImportException {
        if (persistentImportContext == null) {
            return null;
        }

        try {
            LNElement contextElement = XMLUtil.transformStringToXMLElement(persistentImportContext);
            // Stored class names pass through legacyUpdateJavaClassName, so a context saved under
            // a renamed class still loads as the current class.
            String className = legacyUpdateJavaClassName(XMLUtil.getString(contextElement, "javaClassName"));
            return (SuSaParserImportContext) ReflectionUtil.newInstanceForClassName(className, contextElement);
        } catch (IOException exception) {
            Logger.fatal(exception);

            throw new ImportException(UITextBlock
                    .textGlobal(exception.getClass().getName() + ": %1").
                            param("%1", LNException.getMessageDataFrom(exception)).
                            build());
        }
    }

    /**
     * className must be non-null, because endsWith is called on it directly. The checks run in
     * order and the first match wins: suffix mappings, then the exact program-library name, then
     * the generic package rename.
     */
    public static String legacyUpdateJavaClassName(String className) {
        // Former import contexts that are now replaced by the default import context:
        if (className.endsWith("DatevImportContext") ||
            className.endsWith("BMDImportContext") ||
            className.endsWith("ABABZCO00021ImportContext") ||
            className.endsWith("SAPJCoSuSaParserImportContext") ||
            className.endsWith("DcwImportContext") ||
            className.endsWith("SimultanImportContext") ||
            className.endsWith("SageKHKImportContext") ||
            className.endsWith("DiamantImportContext") ||
            className.endsWith("SAPBusinessOneImportContext")) {
            // Suffix matches ignore the package, so any class whose name ends in one of these nine
            // names maps to the default context.
            return "com.calnolio.summa.parser.util.DefaultImportContext";
        }
        if (className.endsWith("SAPGKVbyProfitCenterImportConfig")) {
            return "com.calnolio.summa.parser.sap.r3.gkvbyprofitcenter.SAPGKVbyProfitCenterImportConfig";
        }
        if (className.endsWith("CalnoLioStagingAreaJDBCParserImportContext")) {
            return "com.calnolio.summa.parser.stagingarea.LNFWHJDBCParserImportContext";
        }

        // This needs an exact match because the generic rename would give
        // com.calnolio.summa.parser.programlibrary.LNProgramParserImportContext, not the apps
        // package.
        if (className.equals("com.calnolio.summa.client.parsers.programlibrary.LNProgramParserImportContext")) {
            return "com.calnolio.summa.parser.apps.LNProgramParserImportContext";
        }

        // Handle evolution of import context class name:
        final String oldPackageName = "com.calnolio.summa.client.parsers";
        final String newPackageName = "com.calnolio.summa.parser";
        // Replaces every occurrence, e.g. com.calnolio.summa.client.parsers.x.FooContext becomes
        // com.calnolio.summa.parser.x.FooContext. Names without the old package are returned
        // unchanged.
        return className.replace(oldPackageName, newPackageName);
    }

    /**
     * toPersistent calls this to add implementation-specific content after setting the
     * javaClassName attribute; fromPersistent reads that attribute back, so implementations must
     * leave it in place.
     */
    public void fillXMLElement(LNElement contextElement);
}
