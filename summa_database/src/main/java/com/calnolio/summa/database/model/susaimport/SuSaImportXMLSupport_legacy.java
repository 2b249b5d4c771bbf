/*
 * Rebuilds the import folder tree from legacy XML, one element at a time. createChild chooses what
 * to build from the element name and links each folder or import to its parent; the top folder is
 * stored as the import manager's root. LegacyParserBuilder is an import finalizer that creates
 * data sources and records, for each old element oid, the oid of the new data source, which
 * getParser reads back later. endImporting runs the registered finalizer, if there is one, once
 * the restore is done.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.util.HierarchyXMLSupport;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaKeys;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

/**
 * for import only
 */
@SuppressWarnings("deprecation")
public class SuSaImportXMLSupport_legacy implements HierarchyXMLSupport {
    public static final String LEGACY_XML_KEY = "SuSaImportManager";
    private static final String FINALIZER_NAME = "LegacySuSaImportXMLFinalizer";

    public static LegacyParserBuilder getOrCreateFinalizer() {
        // Builds a new LegacyParserBuilder when no finalizer with this name exists yet; otherwise
        // returns the one already registered.
        if (!XMLImportFinalizer.existsFinalizer(FINALIZER_NAME)) {
            return new LegacyParserBuilder();
        } else {
            return (LegacyParserBuilder) XMLImportFinalizer.current(FINALIZER_NAME);
        }
    }

    @Override
    public void startImporting() {
    }

    @Override
    public boolean endImporting(XMLSequence.RestoreContext context) {
        // run the legacy finalizer if one was registered
        if (XMLImportFinalizer.existsFinalizer(FINALIZER_NAME)) {
            // Runs the queued work only when a legacy finalizer was registered during this
            // restore; otherwise importing ends without extra work.
            XMLImportFinalizer legacyFinalizer = XMLImportFinalizer.current(FINALIZER_NAME);
            legacyFinalizer.executeAllFinalizer();
        }
        return true;
    }

    @Override
    public String getName() {
        return "SuSaImportModel";
    }

    @Override
    public String getVersionID() {
        return "1.0";
    }

    @Override
    public LegacyImporter getLegacyImporter(String oldName, XMLReader reader) {
        return null;
    }

    @Override
    public int getChildCount(Identifiable identifiable) {
        // A null identifiable stands for the top level, which has exactly one child, the existing
        // imports root.
        if (identifiable == null) {
            return 1;
        }

        if (identifiable instanceof ImportFolder) {
            // Only folders have children; imports and every other element count as leaves with 0
            // children.
            return ((ImportFolder) identifiable).getChildren().size();
        } else {
            return 0;
        }
    }

    @Override
    public LNElement getXMLElement(Identifiable identifiable, int index) {
        // This support only reads; writing always throws, because the element comes from another
        // sequence.
        throw new UnsupportedOperationException("snh: should be handled by SummaXMLSequences.ImportXMLSequence!");
    }

    @Override
    public Identifiable createChild(Identifiable parent, LNElement xmlElement) {
        if (Util.equals(xmlElement.getName(), "ExistingImportsRoot")) {
            ImportFolder result = new ImportFolder(XMLUtil.getLong(xmlElement, "oid"),
                    NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(xmlElement, "name"))));
            result.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
            result.setSymbol(Symbol.FOLDER_BLUE_16);
            // The top folder gets no parent; it becomes the manager's root, which the
            // ScheduledImportsRoot case below then looks up.
            SummaRoot.current().getSuSaImportManager().setExistingImportsRoot(result);
            return result;
        } else if (Util.equals(xmlElement.getName(), "ImportFolder")) {
            ImportFolder result = new ImportFolder(XMLUtil.getLong(xmlElement, "oid"),
                    NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(xmlElement, "name"))));
            // parent must be an ImportFolder here, or the cast throws a ClassCastException.
            result.setParent((ImportFolder) parent);
            result.setRowFormatID(Resources.FORMAT_CONTENT_BLACK);
            result.setSymbol(Symbol.FOLDER_16);
            return result;
        } else if (Util.equals(xmlElement.getName(), "SuSaImport")) {
            SuSaImport result = new SuSaImport(xmlElement);
            result.setParent((ImportFolder) parent);
            return result;
        } else if (Util.equals(xmlElement.getName(), "SourceFileName")) {
            // A SourceFileName under a SuSaImport gives null so it is skipped; under any other
            // parent it falls through to the exception at the end.
            if (parent instanceof SuSaImport)
                // source file names of imports are skipped
                return null;
        } else if (Util.equals(xmlElement.getName(), "ScheduledImportsRoot")) {
            // add a folder with scheduled imports to the import manager
            ImportFolder scheduledImportsRoot = new ImportFolder(xmlElement);
            // The parent is taken from the manager, not from the parent argument, so this works
            // only after ExistingImportsRoot has been restored.
            scheduledImportsRoot.setName(UIName.DE("Regelmäßig zu aktualisierende Datenimporte"));
            scheduledImportsRoot.setSymbol(Symbol.FOLDER_16);
            scheduledImportsRoot.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD);
            scheduledImportsRoot.setParent(SummaRoot.current()
                    .getSuSaImportManager().getExistingImportsRoot());
            return scheduledImportsRoot;
        }
        // Any element name not handled above stops the restore.
        throw new IllegalStateException("Unknown Element: " + xmlElement.getName());
    }

    public boolean isLegacyXMLSupport() {
        return false;
    }

    public static class LegacyParserBuilder extends XMLImportFinalizer {
        public LegacyParserBuilder() {
            super(FINALIZER_NAME);
        }

        public void addParser(long elementOID, int formID, LNElement xml) {
            // create the data source and register it for the restore
            DataSource form = new DataSource(SuSaParserMetaInfo.get(formID).getName(), formID, xml);
            // Each data source is registered with the import configuration manager as a DataSource
            // configuration as soon as it is created.
            SummaRoot.current().getImportConfigurationManager().addImportConfiguration(
                    SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DataSource, form);
            // Maps the legacy element oid to the new data source's oid, the link that getParser
            // follows.
            XMLRestoreContext.putImportObject(elementOID, form.getObjectID());
        }

        public DataSource getParser(long elementOID) {
            // Works only for oids passed to addParser earlier in the same restore, since the
            // mapping lives in the restore context.
            Long dataSourceOid = (Long) XMLRestoreContext.getImportObjectFor(elementOID);
            return (DataSource) IdentifiableManager.current().getIdentifiableThrowRuntimeException(dataSourceOid);
        }
    }

}
