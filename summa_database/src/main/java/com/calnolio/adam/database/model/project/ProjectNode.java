/*
 * Ties a tree node to a DefaultProject and keeps a description and a billed flag beside it, all
 * stored as persistent fields that are read and written through the current transaction's change
 * manager. Renaming, panel edits, killing and copying on the node are also passed on to the
 * project, so both stay in step. The node's three own fields sit after the eleven inherited ones,
 * so each local index is shifted by 11 before it reaches the change manager and the _ln_
 * accessors. XML loading and writing mirror each other through a Project child element and billed
 * and description attributes.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as a KillingVetoer by reporting its project's category, and as an object graph member whose
 * persistent state is exposed through the _ln_ field accessors below.
 */
public class ProjectNode extends TaskableNode implements KillingVetoer, DefaultObjectGraphMember {

    /**
     * Handed to DPSectionJavaClassNameInfo.create by getDPSectionJavaClassNames; this class only
     * passes the string on and does not load it.
     */
    private static String[] dpSectionClassNames =
            {
                    "com.calnolio.adam.client.sections.project.ProjectDPSection"
            };

    /**
     * Java fields behind the persistent values: only _ln_getFieldValue and _ln_setFieldValue touch
     * them directly, and everything else goes through readField and writeField.
     */
    private String description;
    private boolean billed;
    private DefaultProject project;

    // Indices of the persistent fields, relative to the fields of the super class
    private static int DESCRIPTION = 0;
    private static int BILLED = 1;
    private static int PROJECT = 2;
    private static int OWN_FIELD_COUNT = 3;
    
    /** Creates a project node whose project uses the given transaction currency. */
	public ProjectNode(TransactionCurrency currency) {
		// The lambda captures the currency, and the protected constructor hands it this node so
		// the new project is built with a reference to its owner.
		this((p) -> new DefaultProject(p, currency));
		this.setSymbol(Symbol.PROJECT_16);
		this.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
	}
	
	/**
	 * Lets subclasses supply a DefaultProject subtype; billed starts as false, and description is
	 * not written here.
	 */
	protected ProjectNode(Function<ProjectNode, ? extends DefaultProject> projectCreator) {
		super();
		Transaction transaction = Transaction.current();
		writeField(false, BILLED, transaction);
		// The creator receives this before construction has finished, so it must not rely on
		// subclass state already being set.
		writeField(projectCreator.apply(this), PROJECT, transaction);
	}
	
	public ProjectNode(LNElement el) {
		super(el);
		Transaction transaction = Transaction.current();
		// Sets a default first; loadFromXml then overwrites billed from the attribute, falling
		// back to false when the attribute is missing.
		writeField(false, BILLED, transaction);
		this.loadFromXml(el);
	}
	
    /** {@inheritDoc} */
	public NodeID getNodeID() {
        return NodeIDs.PROJECT;
    }

	public void setCategory(SimpleCategoryMember cat) {
		Transaction transaction = Transaction.current();
		// The category is stored and vetoer listeners notified only when Util.equals reports a
		// change, so setting the same value fires nothing.
		if (!Util.equals(((DefaultProject) readField(PROJECT, transaction)).getCategory(), cat)) {
			((DefaultProject) readField(PROJECT, transaction)).setCategory(cat);
			this.fireVetoerModified();
		}
	}
	
	/**
	 * Returns the symbol of this node, disabled if the project is closed.
	 */
    @NotNull
    @Override
	public Symbol getOriginSymbol() {
        Transaction transaction = Transaction.current();
        if (((DefaultProject) readField(PROJECT, transaction)).isClosed()) {
            return Symbol.createDisabledSymbol(super.getOriginSymbol());
        } else {
            return super.getOriginSymbol();
        }
    }
	
    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction transaction = Transaction.current();
        Map panelData = super.getPanelData();
        panelData.put("billed", ((Boolean) readField(BILLED, transaction)).booleanValue());
        panelData.put("description", (String) readField(DESCRIPTION, transaction));
        // The category goes out as an identifiable view, or as null when the project has none; the
        // project then adds its own entries to the same map.
        panelData.put("category",
                ((DefaultProject) readField(PROJECT, transaction)).getCategory() == null ? null
                        : ((DefaultProject) readField(PROJECT, transaction)).getCategory().createIdentifiableView());
        ((DefaultProject) readField(PROJECT, transaction)).fillPanelData(panelData);
        return panelData;
    }

    @Override
    public void setPanelData(Map<String, Object> panelData) {
        Transaction transaction = Transaction.current();
        ((DefaultProject) readField(PROJECT, transaction)).setPanelData(panelData);
        // Requires a Boolean under billed: a missing value makes the unboxing throw
        // NullPointerException, and by then the project has already taken its panel data.
        writeField(((Boolean) panelData.get("billed")).booleanValue(), BILLED, transaction);
        writeField((String) panelData.get("description"), DESCRIPTION, transaction);
        // Goes through setCategory so vetoer listeners fire only on a real change.
        setCategory((SimpleCategoryMember) panelData.get("category"));

        super.setPanelData(panelData);
    }

    @Override
    public boolean setName(@NotNull NameData nd, boolean dispachEvents) {
        Transaction transaction = Transaction.current();
        // The result reports only whether the node's own name changed; the project is renamed
        // either way.
        boolean changed = super.setName(nd, dispachEvents);
        ((DefaultProject) readField(PROJECT, transaction)).setName(nd);
        return changed;
    }

    @Override
    public boolean setNameWithoutFiring(NameData nd) {
        Transaction transaction = Transaction.current();
        boolean changed = super.setNameWithoutFiring(nd);
        ((DefaultProject) readField(PROJECT, transaction)).setNameWithoutFiring(nd);
        return changed;
    }

    public DefaultProject getProject() {
        Transaction transaction = Transaction.current();
        return (DefaultProject) readField(PROJECT, transaction);
    }

    public void fillKillingVetos(KillingVetoableSet set) {
        Transaction transaction = Transaction.current();
        // A project without a category adds nothing to the set.
        if (((DefaultProject) readField(PROJECT, transaction)).getCategory() != null) {
            set.add(((DefaultProject) readField(PROJECT, transaction)).getCategory());
        }
    }

    @Override
    protected void addToIndex() {
        super.addToIndex();
        // Keeps the per-class project node index in step with the inherited indexing;
        // removeFromIndex undoes both in the same order.
        SummaIndexManager.current().getProjectNodeClassIndex().getOrAdd(this);
    }
    
    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getProjectNodeClassIndex().remove(this);
    }
    
    @SuppressWarnings("java:S2129")
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }
    
    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.empty();
    }
    
    @Override
    protected HierarchyElement newInstance(CopyContext cc) {
        Transaction transaction = Transaction.current();
        // Only the currency is carried over here; configureNode later copies the rest into the
        // project that this constructor creates.
        return new ProjectNode(((DefaultProject) readField(PROJECT, transaction)).getTransactionCurrency());
    }
    
    protected void configureNode(@NotNull CopyContext cc, @NotNull Node copy) {
        Transaction transaction = Transaction.current();
        ProjectNode copyProjectNode = (ProjectNode)copy;
        // Values are written into the copy under the same transaction; the copy keeps its own
        // project object and only receives this project's state through copyFrom.
        copyProjectNode.writeField((String) readField(DESCRIPTION, transaction), DESCRIPTION, transaction);
        copyProjectNode.writeField(((Boolean) readField(BILLED, transaction)).booleanValue(), BILLED, transaction);
        ((DefaultProject) copyProjectNode.readField(PROJECT, transaction)).copyFrom((DefaultProject) readField(PROJECT, transaction));
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> mediaBlocks) {
        Transaction transaction = Transaction.current();
        super.fillWithKillRejectingReasons(mediaBlocks);
        // The project's reasons are consulted only when the list is still empty after the
        // inherited checks, so at most one of the two sources fills it.
        if (mediaBlocks.isEmpty()) {
            Optional<List<MediaBlock>> projectMediaBlocks = ((DefaultProject) readField(PROJECT, transaction)).getKillRejectingReasons();
            if (projectMediaBlocks.isPresent()) {
                mediaBlocks.addAll(projectMediaBlocks.get());
            }
        }
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> changeHints) {
        Transaction transaction = Transaction.current();
        // The node is killed before its project, and both receive the same change hints.
        super.doKill(changeHints);
        ((DefaultProject) readField(PROJECT, transaction)).kill(changeHints);
    }

    protected void fillXMLElement2(LNElement el) {
        Transaction transaction = Transaction.current();
        // Mirrors loadFromXml: billed and description are written as attributes, and the project
        // as a child element named Project.
        el.setAttribute("billed", XMLUtil.toString(((Boolean) readField(BILLED, transaction)).booleanValue()));
        el.setAttribute("description", XMLUtil.toString((String) readField(DESCRIPTION, transaction)));
        el.addChild(((DefaultProject) readField(PROJECT, transaction)).getLNXMLElement("Project"));
    }
    
    /**
     * Overridable so subclasses can restore a DefaultProject subtype from the Project element.
     */
    protected DefaultProject createProject(LNElement element) {
    	return new DefaultProject(this, element);
    }
	
	// #################
	// Private Functions
	// #################
    private void loadFromXml(LNElement el) {
    	Transaction transaction = Transaction.current();
    	// The project is created first from the Project child; billed defaults to false when the
    	// attribute is absent.
    	writeField(createProject(el.getChild("Project")), PROJECT, transaction);
    	writeField(XMLUtil.getBoolean(el, "billed", false), BILLED, transaction);
        writeField(XMLUtil.getString(el, "description"), DESCRIPTION, transaction);
    }

    // The super class owns the persistent fields 0 to 10
    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 10 belong to the super class; above that, for example, 12 - 11 = 1 selects
        // billed, and any index from 14 up throws.
        if (index < 11) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 11) {
            case 0:
                return description;
            case 1:
                return billed;
            case 2:
                return project;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Same split as in _ln_getFieldValue; a null value for billed would fail on unboxing.
        if (index < 11) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 11) {
            case 0:
                description = (String) value;
                return;
            case 1:
                billed = (Boolean) value;
                return;
            case 2:
                project = (DefaultProject) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Eleven inherited fields plus the three own ones.
        return 14;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 11) {
            return super._ln_getFieldName(index);
        }
        switch (index - 11) {
            case 0:
                return "description";
            case 1:
                return "billed";
            case 2:
                return "project";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of the three own fields is kept as swapped data.
        if (index < 11) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 11) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction transaction) {
        // Shifts the local index by 11 and reads the value the change manager holds for this
        // transaction, not the Java field.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 11, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 11, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public ProjectNode(LogConstructorElement element) {
        // Only the super constructor runs here; none of the own fields is written.
        super(element);
    }

    public ProjectNode(InstanceConstructorElement element) {
        super(element);
    }
}
