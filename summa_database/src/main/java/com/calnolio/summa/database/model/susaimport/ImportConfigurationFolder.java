/*
 * Folder that groups import configurations of one ImportConfigurationType and can nest further
 * folders. The type is kept as a transactional persistent field; readField and writeField place it
 * at absolute index 8, after AbstractFolder's eight fields. When a folder stores no type,
 * getImportConfigurationType takes it from the nearest ImportConfigurationFolder ancestor.
 * validate limits children to configurations of the matching type and ETL process node folders. On
 * XML export, enrichChildXMLElement writes the type name into each child element, and
 * createChildByXMLElement reads that name back to choose the class to build. The _ln_ methods
 * expose the type field to the persistence layer by index.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.license.License;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.importwarehouse.ETLProcessNodeFolder;
import com.calnolio.summa.shared.ImportConfigurationTypeNotificationKey;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaKeys;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class ImportConfigurationFolder extends AbstractFolder implements ImportConfiguration, DefaultObjectGraphMember {

    /**
     * This field is only set through _ln_setFieldValue at index 8; the methods below read and
     * write the type through readField and writeField within the current transaction.
     */
    private SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType importConfigurationType;

    /**
     * Folders carry no license check of their own; the shown license check is made in
     * createChildByXMLElement on the data sources it builds.
     */
    @Override
    public void checkLicenced(License l) {
        // do nothing
    }

    /**
     * The index is relative: readField and writeField add 8, so the type sits at absolute index 8,
     * which matches case 0 in the _ln_ methods.
     */
    private static int typeFieldIndex = 0;

    public ImportConfigurationFolder(LNElement element, SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type) {
        super(element);
        // The type is written through the current transaction's change manager, so this
        // constructor has to run inside a transaction.
        Transaction t = Transaction.current();
        writeField(type, typeFieldIndex, t);
    }

    /**
     * Used by createFolderCopy; unlike the typed constructors, this one writes no type itself.
     */
    public ImportConfigurationFolder(ImportConfigurationFolder folder) {
        super(folder);
    }

    /**
     * The folder's name comes from the type's folder name, and the type is then stored in the
     * current transaction.
     */
    public ImportConfigurationFolder(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type) {
        super((NameData) type.getFolderName());
        Transaction t = Transaction.current();
        writeField(type, typeFieldIndex, t);
    }

    public ImportConfigurationFolder(NameData data) {
        super(data);
    }

    public ImportConfigurationFolder(LNElement element) {
        super(element);
    }

    @Override
    public short getChangeEventCategoryID() {
        return 113;
    }

    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        return new ObjectIDNavigationPoint("importCombinedSection_", this.getNameData(), this.getObjectID());
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType() {
        return null;
    }

    @Override
    public NotificationKey getNotificationKey() {
        return new ImportConfigurationTypeNotificationKey(getImportConfigurationType());
    }

    /**
     * Resolves the type in order: first this folder's stored type, then the parent's resolved type
     * when the parent is an ImportConfigurationFolder, recursing upward. For example, an untyped
     * subfolder under a folder typed DataSource resolves to DataSource. If no ancestor is typed,
     * the last line repeats the read of this folder's own field.
     */
    @Override
    public SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType getImportConfigurationType() {
        Transaction t = Transaction.current();
        Folder parent = getParent();
        SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type = (SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType) readField(typeFieldIndex, t);
        if (type != null) return type;
        if (parent instanceof ImportConfigurationFolder) {
            return ((ImportConfigurationFolder) parent).getImportConfigurationType();
        }
        return (SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType) readField(typeFieldIndex, t);
    }

    /**
     * Changing the stored type also changes the name shown by getNameData and the type that
     * untyped subfolders inherit.
     */
    public void setType(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType importConfigurationType) {
        Transaction t = Transaction.current();
        writeField(importConfigurationType, typeFieldIndex, t);
    }

    /**
     * Only this folder's own stored type is checked here, not an inherited one: a typed folder
     * shows the type's folder name, and an untyped folder shows the name kept by AbstractFolder.
     */
    @NotNull
    public NameData getNameData() {
        Transaction t = Transaction.current();
        if (readField(typeFieldIndex, t) != null) {
            return (NameData) ((SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType) readField(typeFieldIndex, t)).getFolderName();
        }
        return super.getNameData();
    }

    @Override
    public String getNameAsString() {
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    /**
     * Allows an ImportConfiguration only when this folder's resolved type is null or equals the
     * element's type, always allows an ETLProcessNodeFolder, and rejects everything else with an
     * IllegalUserActionException.
     */
    protected void validate(FolderElement ifolderElement) throws IllegalUserActionException {
        if (ifolderElement instanceof ImportConfiguration) {
            SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType errorType = ((ImportConfiguration) ifolderElement).getImportConfigurationType();
            SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType mType = getImportConfigurationType();
            // A folder whose resolved type is null accepts import configurations of any type.
            if (mType != null && !Util.equals(errorType, mType)) {
                throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht eingefügt werden, da ist nicht den richtigen Typ hat!").param("%1", ifolderElement.getName()).build());
            }
        } else if (ifolderElement instanceof ETLProcessNodeFolder) {
            // ok
        } else {
            throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht eingefügt werden, da ist nicht den richtigen Typ hat!").param("%1", ifolderElement.getName()).build());
        }
    }

    @Override
    protected FolderElement createChildByXMLElement(LNElement element) {
        // Enum.valueOf throws IllegalArgumentException when the attribute holds a name that is not
        // a constant of ImportConfigurationType.
        SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType importConfigurationType = SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.valueOf(XMLUtil.getString(element, "importConfigurationType"));
        ImportConfiguration result;
        switch (importConfigurationType) {
            case AccountFramework:
                result = new AccountFramework(element);
                break;
            case AssignmentTable:
                result = new SuSaAssignmentTable(element);
                break;
            case DataSource:
                // The parser ID dispatch here matches
                // DataSourceRootConfigurationFolder.createConfiguration, so unknown parser IDs
                // become a plain DataSource in both places.
                int parserId = XMLUtil.getInteger(element, "parserID");

                if (parserId == SuSaParserMetaInfo.LN_SCRIPT_PARSER_META_INFO.getID()) {
                    result = new LNScriptDataSource(element);
                } else if (parserId == SuSaParserMetaInfo.LNFWH_JDBC_PARSER_META_INFO.getID()) {
                    result = new LNFWHDataSource(element);
                } else if (parserId == SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.getID()) {
                    result = new LNAppDataSource(element);
                } else {
                    result = new DataSource(element);
                }
                // Only the data source branch checks the license, using the license that
                // LicenseController holds when the element is read.
                result.checkLicenced(LicenseController.getInstance().getLicense());
                break;
            default:
                // Any type other than AccountFramework, AssignmentTable and DataSource cannot be
                // rebuilt from XML by this folder.
                throw new IllegalStateException("snh - unknown import configuration type!");
        }
        return result;
    }

    /**
     * Writes this folder's resolved type, not the child's, into the attribute that
     * createChildByXMLElement reads back. This needs the folder to resolve a non-null type.
     */
    @Override
    protected void enrichChildXMLElement(LNElement result, FolderElement ifolderElement) {
        result.setAttribute("importConfigurationType", XMLUtil.toString(getImportConfigurationType().name()));
    }

    @Override
    protected AbstractFolder createFolderCopy() {
        return new ImportConfigurationFolder(this);
    }

    protected boolean isChildElementCopyable(FolderElement ifolderElement) {
        return true;
    }

    protected HelpID getFolderElementHelpID() {
        return HelpID.create("Folder");
    }

    /**
     * Plain import configuration folders have no root list index and throw here.
     */
    @Override
    protected int getRootFolderListIndex() {
        throw new IllegalStateException("snh - root folders must implement this method!");
    }

    private static int indexOne = 1;

    public ImportConfigurationFolder(ln.imdb.persistent.LogConstructorElement ln$el) {
        super(ln$el);
    }

    public ImportConfigurationFolder(ln.imdb.snapshot.api.InstanceConstructorElement ln$initEl) {
        super(ln$initEl);
    }

    /**
     * Indices below 8 belong to AbstractFolder, and index 8 is the type. Any higher index throws,
     * reporting the absolute value; for example, 9 becomes local index 1, matches no case and
     * reports "wrong index: 9".
     */
    public Object _ln_getFieldValue(int fieldIndex) {
        try {
            if (fieldIndex < 8) return super._ln_getFieldValue(fieldIndex);
            fieldIndex -= 8;
            switch (fieldIndex) {
                case 0:
                    return this.importConfigurationType;
            }
            throw new IllegalStateException("wrong index: " + (fieldIndex + 8));
        } catch (IllegalUserActionException exc$) {
            throw wrapException(exc$);
        }
    }

    /**
     * Uses the same index split as _ln_getFieldValue; index 8 stores the value as the import
     * configuration type.
     */
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        try {
            if (fieldIndex < 8) {
                super._ln_setFieldValue(fieldIndex, value);
                return;
            }
            fieldIndex -= 8;
            switch (fieldIndex) {
                case 0:
                    this.importConfigurationType = (com.calnolio.summa.shared.SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType) value;
                    return;
            }
            throw new IllegalStateException("wrong index: " + (fieldIndex + 8));
        } catch (IllegalUserActionException exc$) {
            throw wrapException(exc$);
        }
    }

    /**
     * Nine fields in total: the eight inherited fields plus the type.
     */
    public int _ln_getFieldCount() {
        return 9;
    }

    /**
     * The persisted name of index 8 is "type".
     */
    public String _ln_getFieldName(int fieldIndex) {
        try {
            if (fieldIndex < 8) return super._ln_getFieldName(fieldIndex);
            fieldIndex -= 8;
            switch (fieldIndex) {
                case 0:
                    return "type";
            }
            throw new IllegalStateException("wrong index: " + (fieldIndex + 8));
        } catch (IllegalUserActionException exc$) {
            throw wrapException(exc$);
        }
    }

    /**
     * The type field is not kept as swap data.
     */
    public boolean _ln_isSwappedField(int fieldIndex) {
        try {
            if (fieldIndex < 8) return super._ln_isSwappedField(fieldIndex);
            fieldIndex -= 8;
            switch (fieldIndex) {
                case 0:
                    return false;
            }
            throw new IllegalStateException("wrong index: " + (fieldIndex + 8));
        } catch (IllegalUserActionException exc$) {
            throw wrapException(exc$);
        }
    }

    /**
     * Adds 8 to the relative index so that callers can use typeFieldIndex directly.
     */
    private Object readField(int index, ln.imdb.txn.Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 8, txn);
    }

    private void writeField(Object value, int index, ln.imdb.txn.Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 8, value, txn);
    }

    private Object readSwapField(int index, ln.imdb.txn.Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, ln.imdb.txn.Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (ln.base_data.Data) value);
    }

    private static IllegalUserActionException wrapException(IllegalUserActionException e) {
        return e;
    }

}
