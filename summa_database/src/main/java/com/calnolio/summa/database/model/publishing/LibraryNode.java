/*
 * Represents a library node in the publishing tree and keeps the BookNode instances in the book
 * index in step with it. When the library is updated from an ETL process container, it scans every
 * indexed book and pushes its parameter list to each book that embeds it. When it is killed, it
 * asks every indexed book to remove it. It also adds itself to and removes itself from the library
 * index, each time after the superclass indexing. The same book index provides the candidates for
 * usage tracking, whose result is added to the panel data.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;
import com.calnolio.summa.shared.publishing.PublishingScriptContainer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class LibraryNode extends PublishingNode implements UsageOwner, DefaultObjectGraphMember {
    @SuppressWarnings({"UnusedDeclaration"})
    private static int nodeCounter = 0;

    @SuppressWarnings({"UnusedDeclaration"})
    public LibraryNode() {
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public LibraryNode(LNElement element) {
        super(element);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.LIBRARY;
    }

    @Override
    @NotNull
    public Symbol getOriginSymbol() {
        // Metadata is looked up by the same NodeIDs.LIBRARY constant that getNodeID returns, so
        // symbol and type stay consistent with the node ID.
        NodeMetaInfo nmi = NodeMetaInfo.getNodeMetaInfo(NodeIDs.LIBRARY);
        return nmi.getSymbol();
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        // Usage entries are added into the map built by the superclass, and that same map is
        // returned.
        Map<String, Object> panelData = super.getPanelData();
        UsageFactory.addUsageToPanelData(this, panelData);
        return panelData;
    }

    @Override
    @NotNull
    public NameData getType() {
        NodeMetaInfo nmi = NodeMetaInfo.getNodeMetaInfo(NodeIDs.LIBRARY);
        return (NameData) nmi.getTypeName();
    }

    @Override
    public void updateBy(ETLProcessContainer processContainer, boolean forceUpdate) {
        // The superclass update runs first. Then every BookNode in the index is visited, and only
        // books whose embedded libraries contain this library receive the container's parameter
        // list.
        super.updateBy(processContainer, forceUpdate);

        for (Iterator iterator = SummaIndexManager.current().getBookNodeClassIndex().getAllElements(); iterator.hasNext();) {
            BookNode book = (BookNode) iterator.next();
            if (book.getEmbeddedLibraries().contains(this))
                book.updateEmbeddedLibrary(this, processContainer.getParameterList());
        }
    }

    @Override
    public boolean isShowImageCaption() {
        return false;
    }

    @SuppressWarnings({"unchecked"})
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(
                new String[]{"com.calnolio.summa.client.sections.publishing.LibraryNodeDPSection"}
        );
    }

    @Override
    protected void addToIndex() {
        // The library index entry is added after the superclass indexing, and removeFromIndex
        // below follows the same order when removing.
        super.addToIndex();

        SummaIndexManager.current().getLibraryNodeClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();

        SummaIndexManager.current().getLibraryNodeClassIndex().remove(this);
    }

    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Lists the child types allowed under a library: publishing structure types from this
        // module, plus the text-document and file types from the workspace ID set.
        return AddableChildrenConfig.of(new NodeID[]{
                NodeIDs.TOC,
                NodeIDs.CHAPTER,
                NodeIDs.SECTION,
                NodeIDs.BLOCK,
                NodeIDs.IMAGE,
                NodeIDs.LIBRARY_FOLDER,
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE
        });
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
            // Returns a bare node, and no state of this node is carried over here.
            return new LibraryNode();
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> movesEntriesList) {
        // After the superclass kill, removeEmbeddedLibrary is called on every indexed book,
        // without the contains check that updateBy uses.
        super.doKill(movesEntriesList);

        Iterator iteratorBooks = SummaIndexManager.current().getBookNodeClassIndex().getAllElements();
        for (; iteratorBooks.hasNext();) {
            BookNode bookNode = (BookNode) iteratorBooks.next();
            bookNode.removeEmbeddedLibrary(this);
        }
    }

    @Override
    protected List<PublishingScriptContainer> createPublishingScriptContainerList() {
        // Builds exactly one script container from this node's identifiable view, parameter list
        // and version string.
        return Collections.singletonList(
                new PublishingScriptContainer(
                        this.createIdentifiableView(),
                        this.getParameterList(),
                        this.getVersionString()
                )
        );
    }

    @SuppressWarnings({"unchecked"})
    public Iterator<? extends ElementUser> getPossibleElementUsers() {
        // Offers every indexed BookNode as a possible user of this library, returning the raw
        // index iterator through an unchecked conversion.
        return SummaIndexManager.current().getBookNodeClassIndex().getAllElements();
    }

    /**
     * The constructors that take a log or instance element only delegate to the superclass and
     * write no default slot values.
     */
    public LibraryNode(LogConstructorElement element) {
        super(element);
    }

    public LibraryNode(InstanceConstructorElement element) {
        super(element);
    }
}
