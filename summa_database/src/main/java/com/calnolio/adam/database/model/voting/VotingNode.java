/*
 * A taskable tree node that holds one Voting and a persistent description document, and connects
 * them to the panel, XML import and export, copying and deletion. Both values live in persistent
 * fields that are never read or written directly. Every access goes through readField or
 * writeField, which shift the local index past the 11 superclass fields and route it through the
 * current transaction's change manager. Panel and XML code get the Voting from getVoting and
 * change that object itself, while setDescription writes the description back as a new value.
 * Voting actions check or change the closed state, then schedule a model edit event and record
 * change events.
 */
package com.calnolio.adam.database.model.voting;

import com.calnolio.adam.shared.AdamKeys;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.VotingOptionContainer;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.user.database.model.UserModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class VotingNode extends TaskableNode implements MediaDocumentProvider, DefaultObjectGraphMember {

	private static String[] DP_SECTION_CLASS_NAMES = {"com.calnolio.adam.client.sections.voting.VotingDPSection"};

    /**
     * Backing slot for the Voting at absolute index 11; only the _ln_ accessors touch it directly.
     */
    private Voting _ln_voting;

	/**
	 * Backing slot for the description at absolute index 12.
	 */
	private PersistentMediaDocument _ln_descriptionDocument;

    // indices of this class's persistent fields, relative to the superclass's fields
    private static int VOTING_INDEX = 0;
    private static int DESCRIPTION_INDEX = 1;
    /**
     * FIELD_COUNT matches the two cases handled past index 11, while _ln_getFieldCount returns 11
     * + 2 = 13 as a literal, so both must change together.
     */
    private static int FIELD_COUNT = 2;

    /**
     * Starts with an empty Voting, records a change event carrying the node's name and sets the
     * node's symbol; newInstance also goes through this constructor.
     */
    public VotingNode()
    {
        super();
        Transaction transaction = Transaction.current();
        writeField(new Voting(), VOTING_INDEX, transaction);
        ChangeEventService.get().create(this, this, 1005, new NameParameter(getNameData()));
        setSymbol(Symbol.QUESTION_ANSWER_16);
    }

    /**
     * The empty Voting must be written before initByXMLElement runs, because that method fills the
     * Voting returned by getVoting instead of creating one. This path records no change event.
     */
    public VotingNode(LNElement initFromXML) {
        super(initFromXML);
        Transaction transaction = Transaction.current();
        writeField(new Voting(), VOTING_INDEX, transaction);
        initByXMLElement(initFromXML);
    }

    @Override public NodeID getNodeID(){
        return NodeIDs.VOTING;
    }

    /**
     * Extends the superclass map. setPanelData reads VotingInitialText, VotingCount, VotingOption
     * and description back with the same types, so renaming a key breaks the round trip.
     * setPanelData does not read VotingState or VotingUsers.
     */
    @Override
	@NotNull
    public Map<String, Object> getPanelData() {
        Transaction transaction = Transaction.current();
        Map<String,Object> map = super.getPanelData();
        map.put("key_type", AdamKeys.Voting.TITLE);
        map.put("oid", getObjectID());
        map.put("name", getNameData());

		map.put("VotingInitialText", getVoting().getVotingText());
		// The count travels as a FormattedNumber and comes back through intValue in setPanelData.
		map.put("VotingCount", new FormattedNumber(getVoting().getVotingCount(), 0, false));
		map.put("VotingState", getVoting().isClosed());
		map.put("VotingOption", getVoting().getOptionContainers());
		map.put("VotingUsers", getVoting().getAlreadyVotedUserIds());

		// Converts the stored PersistentMediaDocument into a MediaDocument, the same conversion
		// getMediaDocument performs.
		map.put("description",
                PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(DESCRIPTION_INDEX, transaction)));
        return map;
    }

    /**
     * Expects a map shaped like the one from getPanelData. The casts throw ClassCastException on
     * other types, and a missing VotingCount fails at intValue. The Voting is updated before the
     * superclass handles the rest of the map.
     */
    @Override
    public void setPanelData(Map<String, Object> data) {
        Voting voting = getVoting();
        voting.setOptions(voting.getVotingOptions());
        voting.setVotingText((String)data.get("VotingInitialText"));
        voting.setVotingCount(((FormattedNumber)data.get("VotingCount")).intValue());
        voting.setOptionsFromContainers((List<VotingOptionContainer>) data.get("VotingOption"));

		setDescription((MediaDocument) data.get("description"));
        super.setPanelData(data);
    }

	/**
	 * Merges the given document into the stored one through PersistentMediaDocument.updateBy,
	 * keyed by this node's object id, and writes the result back to index 12.
	 */
	public void setDescription(MediaDocument doc){
		Transaction transaction = Transaction.current();
		writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(DESCRIPTION_INDEX, transaction), doc,
                getObjectID()), DESCRIPTION_INDEX, transaction);
	}
	/**
	 * Adds the current user's selections to the Voting. A closed voting is rejected before
	 * anything changes. After a successful vote, a model edit event is scheduled and a change
	 * event without parameters is recorded.
	 */
	public void sendVotings(List<VotingOptionContainer> selectedVotingOptions){
		if (getVoting().isClosed()) {
			throw new IllegalStateException("The voting was already closed. Votings cannot be placed anymore.");
		}
		getVoting().vote(UserModel.currentUser().getObjectID(), selectedVotingOptions);
		scheduleModelEditEvent();
        ChangeEventService.get().create(this, this, 1007);
	}
	/**
	 * Does nothing if the voting is already closed, so the close change event is recorded at most
	 * once. That event is created before the Voting is marked closed.
	 */
	public void closeVoting(){
        if (!getVoting().isClosed()){
            ChangeEventService.get().create(this, this, 5005, new NameParameter(getNameData()));

			getVoting().close();
            scheduleModelEditEvent();
        }

	}

    /**
     * Returns the stored Voting object itself, and callers such as setPanelData and
     * initByXMLElement change it through its own methods without calling writeField.
     */
    public Voting getVoting(){
        Transaction transaction = Transaction.current();
        return (Voting) readField(VOTING_INDEX, transaction);
    }

    @Override
    public MediaDocument getMediaDocument() {
        Transaction transaction = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(DESCRIPTION_INDEX, transaction));
    }
    /**
     * The fresh node comes from the no-argument constructor, so it starts with an empty Voting.
     * configureNode is where the copy receives a copy of this node's Voting.
     */
    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        return new VotingNode();
    }

    @Override protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.empty();
    }

	/**
	 * Deletes the description document before the superclass teardown runs.
	 */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints)
	{
        Transaction transaction = Transaction.current();
		PersistentMediaDocument.delete((PersistentMediaDocument) readField(DESCRIPTION_INDEX, transaction));

		super.doKill(hints);
	}


    /**
     * Writes a new Voting built from this node's Voting into the copy. The cast assumes newNode is
     * a VotingNode, such as one made by newInstance.
     */
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node newNode) {
        Transaction transaction = Transaction.current();
        VotingNode copy = (VotingNode)newNode;
        copy.writeField(new Voting(this.getVoting()), VOTING_INDEX, transaction);
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(DP_SECTION_CLASS_NAMES);
    }


    /**
     * Fills the existing Voting from the element and replaces the description with one read under
     * XmlVotingDescription. fillXMLElement2 writes under the same name, so the two must stay in
     * step.
     */
    protected void initByXMLElement(LNElement node) {
        Transaction transaction = Transaction.current();
        getVoting().readFromXMLElement(node);
        writeField(PersistentMediaDocument.fromXMLElement(node, "XmlVotingDescription", null, getObjectID()),
                DESCRIPTION_INDEX, transaction);

    }

    protected void fillXMLElement2(LNElement root) {
        Transaction transaction = Transaction.current();
        getVoting().fillXMLElement(root);
        PersistentMediaDocument.fillXMLElement(root, (PersistentMediaDocument) readField(DESCRIPTION_INDEX, transaction),
                "XmlVotingDescription");
    }

    // indices below 11 belong to the superclass
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 11) {
            return super._ln_getFieldValue(index);
        }
        // Local offset: absolute 11 is the voting and 12 the description, and any higher index
        // throws.
        switch (index - 11) {
            case 0:
                return _ln_voting;
            case 1:
                return _ln_descriptionDocument;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 11) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 11) {
            case 0:
                _ln_voting = (Voting) value;
                return;
            case 1:
                _ln_descriptionDocument = (PersistentMediaDocument) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 13;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 11) {
            return super._ln_getFieldName(index);
        }
        switch (index - 11) {
            case 0:
                return "voting";
            case 1:
                return "descriptionMediaDocument";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 11) {
            return super._ln_isSwappedField(index);
        }
        // Neither field is swapped, so both go through readField and writeField rather than the
        // swap data helpers.
        switch (index - 11) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // field access goes through the transaction's change manager
    private Object readField(int index, Transaction transaction) {
        // Example: readField(DESCRIPTION_INDEX, t) asks the change manager for absolute index 1 +
        // 11 = 12.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 11, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 11, value, transaction);
    }

    /**
     * Offsets by the superclass's reported field count instead of the literal 11.
     */
    private Object readSwappedField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Unlike the public constructors, these two write no fields and record no change event.
     */
    public VotingNode(LogConstructorElement element) {
        super(element);
    }

    public VotingNode(InstanceConstructorElement element) {
        super(element);
    }

}
