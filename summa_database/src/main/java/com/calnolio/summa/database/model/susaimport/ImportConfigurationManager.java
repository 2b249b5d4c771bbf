/*
 * Keeps one root configuration folder per import configuration type in a persistent map keyed by
 * the type's enum name, and routes registration, listing, attachment, search and XML export and
 * import through those folders. The id constructor starts with an empty map, so
 * initConfigurationMap or a version 2.0 import has to fill it before the lookups, whose callers
 * mostly cast or dereference the folder they get. importXML picks one of two handler classes by
 * the file's version ID, while exportXML writes one ConfigurationList per map entry under version
 * 2.0. The _ln_ accessors expose the map to the persistence layer as field index 3, after the
 * superclass's three fields.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.AbstractMetaInfo;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class ImportConfigurationManager extends DefaultIdentifiable implements Searchable, DefaultObjectGraphMember {

    public static String LEGACY_XML_FINALIZER_KEY = "legacyXMLFinalizerKey";

    /**
     * The root configuration folders, keyed by the name of their ImportConfigurationType.
     */
    private PersistentMap<String, AbstractRootConfigurationFolder> configurationsMap;

    /**
     * exportXML writes only VERSION_ID; importXML also accepts LEGACY_VERSION_ID and routes it to
     * the v1.1 handler.
     */
    private static String LEGACY_VERSION_ID = "1.1";
    private static String VERSION_ID = "2.0";

    /**
     * Returned as is by getWriteAccessPermissions; Set.of makes it immutable, so callers cannot
     * change the shared set.
     */
    private static Set<Permission> writePermissions = Set.of(SummaPermissions.ImportPermissions.EDIT_IMPORT);

    private static int ZERO_COUNT = 0;
    private static int ONE_COUNT = 1;

    /**
     * The map starts empty here; lookups such as findRootFolder return null until the root folders
     * have been put in.
     */
    @SuppressWarnings("UnusedDeclaration")
    public ImportConfigurationManager(long id) {
        super(id, Name.valueOf("SuSaConfigurationManager"));
        this.configurationsMap = new PersistentHashMap<>();
    }

    public List<Integer> getRegisteredConfigurations(ImportConfigurationType type) {
        // The type's folder must be an AbstractExtendedRootConfigurationFolder, or the cast throws
        // ClassCastException.
        return  ((AbstractExtendedRootConfigurationFolder)findRootFolder(type)).getRegisteredConfigurations();
    }

    /**
     * @param importConfigurationType abstractRootConfigurationFolder in which configuration will be registered
     * @param idForLoad id of selected configuration to register
     */
    public void registerConfigurationByClient(ImportConfigurationType importConfigurationType, int idForLoad) {
        AbstractExtendedRootConfigurationFolder abstractRootConfigurationFolder
                = (AbstractExtendedRootConfigurationFolder)findRootFolder(importConfigurationType);
        AbstractMetaInfo metaInfoForLoad = abstractRootConfigurationFolder.getMetaInfo(idForLoad);
        // register reports rejection by returning false, which is turned into an
        // IllegalUserActionException carrying the folder's data view of that meta info.
        if(!abstractRootConfigurationFolder.register(metaInfoForLoad)) throw new IllegalUserActionException(abstractRootConfigurationFolder.toData(metaInfoForLoad));
    }

    /**
     * @param importConfigurationType abstractRootConfigurationFolder in which configuration will be registered
     */
    public void registerAllConfigurations(ImportConfigurationType importConfigurationType) {
        AbstractExtendedRootConfigurationFolder abstractRootConfigurationFolder
                = (AbstractExtendedRootConfigurationFolder)findRootFolder(importConfigurationType);
        // Unlike registerConfigurationByClient, the result of register is ignored, so entries the
        // folder rejects are skipped without an exception.
        for(AbstractMetaInfo metaInfoForLoad : abstractRootConfigurationFolder.getMetaInfos()) {
            abstractRootConfigurationFolder.register(metaInfoForLoad);
        }
    }

    public int getIndexOf(ImportConfigurationType importConfigurationType, int parserId) {
        return  ((AbstractExtendedRootConfigurationFolder)findRootFolder(importConfigurationType)).indexOfConfiguration(parserId);
    }

    @SuppressWarnings("unchecked")
    public List<ImportConfiguration> getAllConfigurations(ImportConfigurationType importConfigurationType) {
        return findRootFolder(importConfigurationType).getAllConfigurations();
    }

    /**
     * Sets the parent straight to the type's root folder, bypassing the folder's own
     * attachConfiguration used by addImportConfiguration.
     */
    void attachConfiguration(ImportConfigurationType type, ImportConfiguration configuration) {
        configuration.setParent(configurationsMap.get(type.name()));
    }

    /**
     * The configuration must already have a parent that is an AbstractFolder; the move happens
     * inside that parent.
     */
    public void moveChildToIndex(ImportConfiguration configuration, int threshold) {
        ((AbstractFolder)configuration.getParent()).moveChildToIndex(configuration, threshold);
    }

    public AbstractRootConfigurationFolder getRootFolderElement(ImportConfigurationType type) {
        return configurationsMap.get(type.name());
    }

    /**
     * Puts the configuration into the root folder of the type.
     */
    public void addImportConfiguration(ImportConfigurationType type, ImportConfiguration configuration) {
        getRootFolderElement(type).attachConfiguration(configuration);
    }

    /*
    * Construction
    * */
    /**
     * Creates the root folders for all import configuration types if the map is still empty.
     */
    public void initConfigurationMap() {
        // The empty check makes repeated calls harmless: once any folder is present, nothing is
        // added and existing folders keep their contents.
        if (configurationsMap.isEmpty()) {
            configurationsMap.put(ImportConfigurationType.DataSource.name(), new DataSourceRootConfigurationFolder(ImportConfigurationType.DataSource));
            configurationsMap.put(ImportConfigurationType.DrillDown.name(), new DrilldownRootConfigurationFolder(ImportConfigurationType.DrillDown));
            configurationsMap.put(ImportConfigurationType.AssignmentTable.name(), new AssignmentTableRootConfigurationFolder(ImportConfigurationType.AssignmentTable));
            configurationsMap.put(ImportConfigurationType.AccountFramework.name(), new AccountFrameworkRootConfigurationFolder(ImportConfigurationType.AccountFramework));
        }
    }

    /*
    * Special methods for ETL
    * */
    /**
     * Iterates over all LNScriptDataSources in the data source root folder.
     *
     * @return all LNScriptDataSources
     */
    @SuppressWarnings("unchecked")
    public Iterator<LNScriptDataSource> getAllLNScriptDataSources() {
        // Walks the folder tree under the data source root; filter maps every element that is not
        // an LNScriptDataSource to null.
        return new IteratorUtil.TypeFilterIterator<LNScriptDataSource, FolderElement>(
                IteratorUtil.getTreeIterator(
                        new FolderElementIteratorTree(this.getRootFolderElement(ImportConfigurationType.DataSource)))) {
            @Override
            public LNScriptDataSource filter(FolderElement element) {
                return element instanceof LNScriptDataSource ? (LNScriptDataSource) element : null;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public Iterator<LNFWHDataSource> getAllLNFWHDataSources() {
        // Same tree walk as getAllLNScriptDataSources, but it keeps LNFWHDataSource elements
        // instead.
        return new IteratorUtil.TypeFilterIterator<LNFWHDataSource, FolderElement>(
                IteratorUtil.getTreeIterator(
                        new FolderElementIteratorTree(this.getRootFolderElement(ImportConfigurationType.DataSource)))) {
            @Override
            public LNFWHDataSource filter(FolderElement element) {
                return element instanceof LNFWHDataSource ? (LNFWHDataSource) element : null;
            }
        };
    }

    /*
    * XML direct
    * */

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
        // nothing to do
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return writePermissions;
    }

    public void exportXML(XMLFileWriter fileWriter) {
        // The version is set before any element is added, so the file states 2.0 whatever the map
        // holds.
        fileWriter.setVersionID(VERSION_ID);

        // Entries come in the map's iteration order; importConfigurations looks each list up by
        // its type attribute, so the order in the file does not matter.
        for (Map.Entry<String, AbstractRootConfigurationFolder> entry : configurationsMap.entrySet()) {
            LNElement configurationList = new LNElement("ConfigurationList");
            // The key is the enum name, which the version 2.0 importer turns back into a type with
            // ImportConfigurationType.valueOf.
            configurationList.setAttribute("type", XMLUtil.toString(entry.getKey()));
            configurationList.addChild(entry.getValue().getLNXMLElement("ImportConfigurationFolder"));
            fileWriter.getLNRootElement().addChild(configurationList);
        }
    }

    public void importXML(XMLFileReader fileReader) {
        // The 1.1 handler fills the existing folders via initConfigurationMap, whereas the 2.0
        // handler puts newly built folders into this map; any other version ID throws.
        if (fileReader.getVersionID().equals(LEGACY_VERSION_ID)) { // legacy version1.1
            ImportConfigurationManagerLegacyXMLHandler_v1_1.importLegacyConfigurations(fileReader);
            return;
        }
        if (fileReader.getVersionID().equals(VERSION_ID)) {
            ImportConfigurationManagerXMLHandler.importConfigurations(fileReader, configurationsMap);
            return;
        }
        throw new IllegalArgumentException("unsupported versionID = " + fileReader.getVersionID());
    }


    @Override
    public Identifiable search(SearchContext searchContext) {
        // The search covers the existing imports root and the data source, assignment table and
        // account framework folders; the drill-down folder is not part of it.
        return SearchUtil.search(
                searchContext,
                new SearchElementStructureManager(
                        SummaRoot.current().getSuSaImportManager().getExistingImportsRoot(), new SearchElement[]{
                        getRootFolderElement(ImportConfigurationType.DataSource),
                        getRootFolderElement(ImportConfigurationType.AssignmentTable),
                        getRootFolderElement(ImportConfigurationType.AccountFramework)
                })
        );
    }

    /**
     * Package-private twin of getRootFolderElement, used by the XML handlers; it returns null for
     * a type with no entry.
     */
    AbstractRootConfigurationFolder findRootFolder(ImportConfigurationType tableType) {
        return this.configurationsMap.get(tableType.name());
    }

    /*
    * Persistent field access; the first 3 fields belong to the superclass.
    * */

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indexes 0 to 2 belong to the superclass; index 3 becomes case 0 and yields
        // configurationsMap, while index 4 reaches the IllegalStateException.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 3) {
            case 0:
                return configurationsMap;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                // The whole map is replaced, so folders held in the previous map are no longer
                // reachable from this manager.
                configurationsMap = (PersistentMap<String, AbstractRootConfigurationFolder>) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // Three inherited fields plus configurationsMap.
        return 4;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                return "configurationsMap";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 3) {
            case 0:
                // The map is not a swapped field, so readSwappedField and writeSwappedField do not
                // apply to it.
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object readField(int index, Transaction transaction) {
        // index counts from this class's first field, so index 0 addresses persistent index 3,
        // which is configurationsMap.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 3, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 3, value, transaction);
    }

    private Object readSwappedField(int index, Transaction transaction) {
        // The offset here is the superclass's field count rather than a fixed 3.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction transaction) {
        // The value must be a Data instance, or the cast throws ClassCastException.
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /*
    * Constructors used by the persistence layer to restore instances
    * */

    public ImportConfigurationManager(LogConstructorElement element) {
        // Unlike the id constructor, this does not create configurationsMap.
        super(element);
    }

    public ImportConfigurationManager(InstanceConstructorElement element) {
        super(element);
    }
}
