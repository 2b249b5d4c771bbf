package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.shared.SummaKeys;

import java.util.List;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.Persistent;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;

/**
 * Instances of this class represent folders used to store {@link ImportConfiguration} hierarchies.
 */
@Persistent
public abstract class AbstractRootConfigurationFolder
        extends ImportConfigurationFolder
        implements DefaultObjectGraphMember {

    protected AbstractRootConfigurationFolder(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType configType) {
        super(configType);
        setSymbol(Symbol.FOLDER_BLUE_16);

        setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
    }

    /**
     * Both constructors give root folders the same blue symbol and row format.
     */
    protected AbstractRootConfigurationFolder(LNElement e , SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType configType) {
        super(e, configType);
        setSymbol(Symbol.FOLDER_BLUE_16);

        setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
        // When loading from XML, the name always comes from the configuration type, not from the
        // stored element.
        forceName((NameData) configType.getFolderName());
    }

    protected AbstractRootConfigurationFolder(ln.imdb.persistent.LogConstructorElement ln$el) {
        super(ln$el);
    }

    protected AbstractRootConfigurationFolder(ln.imdb.snapshot.api.InstanceConstructorElement ln$initEl) {
        super(ln$initEl);
    }

    protected abstract ImportConfiguration createConfiguration(final LNElement e);

    /**
     * @return All {@link ImportConfiguration} that are members of the folder hierarchy starting with this folder.
     */
    public List<ImportConfiguration> getAllConfigurations() {
        // Walks the whole subtree starting at this folder. Only elements that are
        // ImportConfigurations and not folders are kept, so nested folders never appear in the
        // result.
        return IteratorUtil.buildList(new IteratorUtil.TypeFilterIterator<ImportConfiguration, FolderElement>(IteratorUtil.getTreeIterator((Tree) new FolderElementIteratorTree(this))) {
            @Override
            public ImportConfiguration filter(FolderElement folderElement) {
                if (folderElement instanceof ImportConfiguration && !(folderElement instanceof Folder)) {
                    return (ImportConfiguration)folderElement;
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * @return {@code true} if the user can change the attributes of this folder, else {@code false}
     */
    public boolean isAttributableUpdatable() {
        // Root folders never allow their attributes to be changed by the user.
        return false;
    }

    /**
     * Creates a configuration from the given XML element and attaches it to this folder.
     *
     * @param e xml data of the configuration
     */
    void loadConfiguration(final LNElement e) {
        // The subclass decides the concrete configuration type; attaching it makes this folder its
        // parent.
        ImportConfiguration configuration = createConfiguration(e);
        attachConfiguration(configuration);
    }

    /**
     * Attaches the configuration as a child of this folder.
     * @param configuration configuration model object.
     */
    void attachConfiguration(final ImportConfiguration configuration) {
        configuration.setParent(this);
    }
}
