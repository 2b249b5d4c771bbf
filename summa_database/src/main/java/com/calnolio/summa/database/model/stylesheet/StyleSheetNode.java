/*
 * Implements an editable, persistent style sheet node whose content lives in a
 * StyleSheetNodeConfig. Its own state consists of a scope, a flag to use it only in the current
 * workspace, and a list of workspaces. Every read and write goes through the transaction's change
 * manager via getStoredField and setStoredField, which add 11 to the local offsets so they land
 * after the inherited fields. That layout is mirrored by the _ln_ accessors, which the persistence
 * layer uses to reach the four backing fields. The same state is exchanged with the client as
 * panel data and with XML through fillXMLElement2 and loadFromElement. Registering as a listener
 * on each listed workspace keeps the list pruned when a workspace is killed.
 */
package com.calnolio.summa.database.model.stylesheet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.sarah.database.model.AbstractDOMNodeConfig;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.AbstractPersistentDOMNode;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.StyleSheetScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StyleSheetNode extends AbstractPersistentDOMNode implements Chapter, PersistentListener, StyleSheetHolder, DefaultObjectGraphMember
{
    /**
     * Package-visible so the default style sheet node can show the same client section.
     */
    static String[] sectionClassNames = { "com.calnolio.summa.client.sections.stylesheet.StyleSheetNodeDPSection" };

    private StyleSheetNodeConfig nodeConfig;
    private StyleSheetScope scope;
    private boolean useOnlyForCurrentWorkspace;
    private PersistentArrayList<WorkspaceElement> workspaceList;

    /**
     * Local offsets of this class's stored fields. getStoredField adds 11, so for example
     * SCOPE_INDEX 1 becomes persistent field 12, which _ln_getFieldValue maps back to scope.
     */
    private static int NODE_CONFIG_INDEX = 0;
    private static int SCOPE_INDEX = NODE_CONFIG_INDEX + 1;
    private static int USE_ONLY_CURRENT_WORKSPACE_INDEX = SCOPE_INDEX + 1;
    private static int WORKSPACE_LIST_INDEX = USE_ONLY_CURRENT_WORKSPACE_INDEX + 1;
    private static int UNUSED_INDEX = WORKSPACE_LIST_INDEX + 1;


    /**
     * A new sheet starts with database scope, an empty workspace list and the
     * current-workspace-only flag set. Its config is keyed by this node's object ID.
     */
    public StyleSheetNode()
    {
        super();
        Transaction transaction = Transaction.current();
        setStoredField(StyleSheetScope.DATABASE, SCOPE_INDEX, transaction);
        nodeConfig = new StyleSheetNodeConfig(getObjectID());
        setStoredField(new PersistentArrayList(), WORKSPACE_LIST_INDEX, transaction);
        setStoredField(true, USE_ONLY_CURRENT_WORKSPACE_INDEX, transaction);
    }

    public StyleSheetNode(LNElement element)
    {
        super(element);
        // Scope is set to DATABASE first, and loadFromElement then overwrites it with the value
        // stored in the XML. The config is built before the fields are loaded.
        Transaction transaction = Transaction.current();
        setStoredField(StyleSheetScope.DATABASE, SCOPE_INDEX, transaction);
        nodeConfig = new StyleSheetNodeConfig(element, getObjectID());
        loadFromElement(element);
    }

    @Override
    public NodeID getNodeID()
    {
        return NodeIDs.STYLE_SHEET_NODE;
    }



    @Override
    protected void addToIndex()
    {
        super.addToIndex();

        // add this node to the style sheet holder index
        SummaIndexManager.current().getStyleSheetHolderClassIndex().getOrAdd(this);
    }


    @Override
    protected void removeFromIndex()
    {
        super.removeFromIndex();

        SummaIndexManager.current().getStyleSheetHolderClassIndex().remove(this);
    }

    /**
     * Registers each workspace in the stored list with the helper. A workspace added to the list
     * later is only covered once registration runs again.
     */
    @Override
    public void register(ListenerRegistrationHelper helper)
    {
        Transaction transaction = Transaction.current();
        for(WorkspaceElement workspaceElement : (PersistentArrayList<WorkspaceElement>) getStoredField(WORKSPACE_LIST_INDEX, transaction))
        {
            helper.register(workspaceElement);
        }
    }


    /**
     * Drops every entry equal to the killed subject from the stored list, removing it through the
     * iterator while looping. Subjects that are not in the list leave it unchanged.
     */
    public void subjectKilled(PersistentListenerSubject subject)
    {
        Transaction transaction = Transaction.current();
        for(Iterator<WorkspaceElement> iterator = ((PersistentArrayList<WorkspaceElement>) getStoredField(WORKSPACE_LIST_INDEX, transaction)).iterator(); iterator.hasNext();)
        {
            WorkspaceElement workspaceElement = iterator.next();
            if (workspaceElement.equals(subject)) {
                iterator.remove();
            }
        }
    }

    @Override
    public MediaDocument getMediaDocument()
    {
        return nodeConfig.getMediaDocument();
    }

    @Override
    public NameData getName(UITranslationService translationService)
    {
        return getNameData();
    }

    @NotNull
    public Symbol getOriginSymbol()
    {
        return NodeMetaInfo.getNodeMetaInfo(NodeIDs.STYLE_SHEET_NODE).getSymbol();
    }


    /**
     * The inherited data is applied first, then the three local fields are taken from the map. The
     * client key useForCurrentWorkspace feeds the use-only-current-workspace flag. A missing entry
     * for it fails when unboxed to boolean. Listeners are notified only after all three fields are
     * stored.
     */
    @Override
    public void setPanelData(Map<String, Object> panelData)
    {
        Transaction transaction = Transaction.current();
        super.setPanelData(panelData);

        setStoredField((StyleSheetScope) panelData.get("scope"), SCOPE_INDEX, transaction);
        // Wraps the given list in a new persistent list instead of storing the caller's list
        // object.
        setStoredField(new PersistentArrayList((List<WorkspaceElement>) panelData.get("workspaces")), WORKSPACE_LIST_INDEX, transaction);
        setStoredField((boolean) panelData.get("useForCurrentWorkspace"), USE_ONLY_CURRENT_WORKSPACE_INDEX, transaction);

        fireListenerModified();
    }

    /**
     * Reports the stored scope and flag, and turns each listed workspace into an identifiable view
     * for the client.
     */
    @NotNull
    @Override
    public Map<String, Object> getPanelData()
    {
        Transaction transaction = Transaction.current();
        Map panelData = super.getPanelData();

        panelData.put("oid", getObjectID());
        panelData.put("key_type", UIText.DE("Stilvorlage"));

        panelData.put("scope", (StyleSheetScope) getStoredField(SCOPE_INDEX, transaction));
        panelData.put("useForCurrentWorkspace", (boolean) getStoredField(USE_ONLY_CURRENT_WORKSPACE_INDEX, transaction));
        List<IdentifiableView> workspaceViews = new ArrayList<IdentifiableView>();
        for(WorkspaceElement workspace : (PersistentArrayList<WorkspaceElement>) getStoredField(WORKSPACE_LIST_INDEX, transaction))
        {
            workspaceViews.add(workspace.createIdentifiableView());
        }
        panelData.put("workspaces", workspaceViews);

        return panelData;
    }

    public DPSectionJavaClassNameInfo getDPSectionJavaClassNames()
    {
        return DPSectionJavaClassNameInfo.create(sectionClassNames);
    }

    /**
     * Checked in this order. DATABASE scope accepts any workspace, even null. Otherwise a null
     * workspace is rejected. With the flag set, the workspace's object ID must equal this node's
     * tree OID, so a sheet in tree 7 is valid only for workspace 7. Without the flag, the
     * workspace must be in the stored list.
     */
    @Override
    public boolean isValidForWorkspace(@Nullable WorkspaceElement workspaceElement)
    {
        Transaction transaction = Transaction.current();
        if (StyleSheetScope.DATABASE.equals(getStoredField(SCOPE_INDEX, transaction)))
        {
            return true;
        }
        if (workspaceElement != null)
        {
            if ((boolean)getStoredField(USE_ONLY_CURRENT_WORKSPACE_INDEX, transaction) == true)
            {
                return this.getTreeOID() == workspaceElement.getObjectID();
            } else
            {
                return ((PersistentArrayList<WorkspaceElement>)getStoredField(WORKSPACE_LIST_INDEX, transaction)).contains(workspaceElement);
            }
        }


        return false;
    }

    @NotNull
    @Override
    public StyleSheetScope getStyleSheetScope()
    {
        Transaction transaction = Transaction.current();
        return (StyleSheetScope) getStoredField(SCOPE_INDEX, transaction);
    }


    protected AbstractDOMNodeConfig getNodeConfig()
    {
        return nodeConfig;
    }

    /**
     * The config's checksum serves as the version string.
     */
    public String getVersionString()
    {
        return nodeConfig.getCheckSum();
    }

    public String downloadResource() throws IOException
    {
        return nodeConfig.createDownloadKey();
    }

    /**
     * The node itself is killed first, then its config.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints)
    {
        super.doKill(hints);
        nodeConfig.doKill();
    }

    /**
     * Writes the scope as its enum name and the flag as a boolean attribute. One workspace child
     * carrying its oid is written per listed workspace, but only when the flag is false.
     * loadFromElement reads these same names back.
     */
    protected void fillXMLElement2(LNElement cptContentElement)
    {
        Transaction transaction = Transaction.current();

        cptContentElement.setAttribute("styleSheetScope", XMLUtil.toString(((StyleSheetScope) getStoredField(SCOPE_INDEX, transaction)).name()));
        cptContentElement.setAttribute("useOnlyForCurrentWorkspace", XMLUtil.toString((boolean) getStoredField(USE_ONLY_CURRENT_WORKSPACE_INDEX, transaction)));
        if ( ! (boolean) getStoredField(USE_ONLY_CURRENT_WORKSPACE_INDEX, transaction))
        {
            for(WorkspaceElement wp : (PersistentArrayList<WorkspaceElement>) getStoredField(WORKSPACE_LIST_INDEX, transaction))
            {
                LNElement workspaceElement = new LNElement("workspace");
                workspaceElement.setAttribute("oid", XMLUtil.toString(wp.getObjectID()));
                cptContentElement.addChild(workspaceElement);
            }
        }

        nodeConfig.fillLNXMLElement(cptContentElement);

    }


    /**
     * A copy starts as a brand-new sheet with default scope, flag and empty list.
     */
    protected HierarchyElement newInstance(CopyContext copyContext)
    {
        return new StyleSheetNode();
    }



    protected String getTempFileName()
    {
        return "lnStyleSheetTmp";
    }



    protected Data getDOMNodeType()
    {
        return (Data) UIText.DE("Stilvorlage");
    }

    /**
     * Reads the attributes that fillXMLElement2 writes. A missing flag counts as false. valueOf
     * throws if the stored scope name matches no constant. The list is reset before loading, and
     * each workspace oid is resolved through the IdentifiableManager. An oid that cannot be found
     * is logged and skipped, so the load goes on with the rest.
     */
    private void loadFromElement(final LNElement cptContentElement)
    {
        Transaction transaction = Transaction.current();

        setStoredField(StyleSheetScope.valueOf(XMLUtil.getString(cptContentElement, "styleSheetScope")), SCOPE_INDEX,transaction);
        setStoredField(XMLUtil.getBoolean(cptContentElement, "useOnlyForCurrentWorkspace", false), USE_ONLY_CURRENT_WORKSPACE_INDEX,transaction);

        setStoredField(new PersistentArrayList<WorkspaceElement>(), WORKSPACE_LIST_INDEX, transaction);
        IdentifiableManager identifiableManager = IdentifiableManager.current();
        for(LNElement workspaceElement : (List<LNElement>) (List) cptContentElement.getChildren("workspace"))
        {
            try
            {
                ((PersistentArrayList<WorkspaceElement>)getStoredField(WORKSPACE_LIST_INDEX, transaction)).add((Workspace) identifiableManager.getIdentifiable(XMLUtil.getLong(workspaceElement, "oid")));
            } catch (IdentifiableNotFoundException e)
            {
                Logger.fatal((Data) Text.safeValueOf("snh: could not find workspace with oid: " + XMLUtil.getLong(workspaceElement, "oid")));
            }
        }
    }

    /**
     * Indices below 11 belong to the superclass. Indices 11 to 14 map in order to nodeConfig,
     * scope, useOnlyForCurrentWorkspace and workspaceList, matching the *_INDEX offsets. For
     * example, index 13 gives 13 - 11 = 2, which is the flag. Any other index throws.
     */
    @Override
    public Object _ln_getFieldValue(int index)
    {
        if (index < 11)
        {
            return super._ln_getFieldValue(index);
        } else
        {
            switch (index - 11)
            {
                case 0:
                    return nodeConfig;
                case 1:
                    return scope;
                case 2:
                    return useOnlyForCurrentWorkspace;
                case 3:
                    return workspaceList;

                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    /**
     * Uses the same index layout as _ln_getFieldValue. Each value is cast to its field's type, so
     * a value of the wrong type fails with a ClassCastException.
     */
    @Override
    public void _ln_setFieldValue(int index, Object value)
    {
        if (index < 11)
        {
            super._ln_setFieldValue(index, value);
        } else
        {
            switch (index - 11)
            {
                case 0:
                    nodeConfig = (StyleSheetNodeConfig) value;
                    break;
                case 1:
                    scope = (StyleSheetScope) value;
                    break;
                case 2:
                    useOnlyForCurrentWorkspace = (boolean) value;
                    break;
                case 3:
                    workspaceList = (PersistentArrayList<WorkspaceElement>) value;
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    /**
     * 15 is the 11 inherited fields plus the four declared here.
     */
    @Override
    public int _ln_getFieldCount()
    {
        return 15;
    }

    @Override
    public String _ln_getFieldName(int index)
    {
        if (index < 11)
        {
            return super._ln_getFieldName(index);
        } else
        {

            switch (index - 11)
            {
                case 0:
                    return "nodeConfig";
                case 1:
                    return "scope";
                case 2:
                    return "useOnlyForCurrentWorkspace";
                case 3:
                    return "workspaceList";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    /**
     * None of the four local fields is swapped.
     */
    @Override
    public boolean _ln_isSwappedField(int index)
    {
        if (index < 11)
        {
            return super._ln_isSwappedField(index);
        } else
        {
            switch (index - 11)
            {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    /**
     * Goes through the transaction's change manager instead of the plain field, so reads see the
     * values held for that transaction.
     */
    private Object getStoredField(int offset, Transaction transaction)
    {
        return _ln_getChangeManager(transaction).getFieldValue(this, offset + 11, transaction);
    }


    private void setStoredField(Object value, int offset, Transaction transaction)
    {
        _ln_getChangeManager(transaction).setFieldValue(this, offset + 11, value, transaction);
    }

    private Object readSwapValue(int offset, Transaction transaction)
    {
        return transaction.readSwapData(this, offset + super._ln_getFieldCount());
    }

    private void writeSwapValue(Object value, int offset, Transaction transaction)
    {
        transaction.writeSwapData(this, offset + super._ln_getFieldCount(), (Data) value);
    }


    public StyleSheetNode(LogConstructorElement element)
    {
        super(element);
    }


    public StyleSheetNode(InstanceConstructorElement element)
    {
        super(element);
    }
}
