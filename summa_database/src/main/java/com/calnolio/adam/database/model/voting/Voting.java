/*
 * Holds one persistent poll: a question text, how many votes each user may cast, an ordered list
 * of VotingOption counters, the set of user ids that have already voted, and a closed flag.
 * Accessors read and write these through readField and writeField with the current Transaction, so
 * the change manager sees every change; the raw fields are touched only by the _ln_ slot methods.
 * vote checks the closed flag and the voter set before incrementing options by position, and the
 * XML methods write the same attribute and child names that readFromXMLElement parses.
 */
package com.calnolio.adam.database.model.voting;

import com.calnolio.adam.shared.VotingOptionContainer;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

@Persistent
public class Voting extends DefaultPersistentObject implements DefaultObjectGraphMember{
    private String votingText;
    private int votingCount;
    private PersistentList<VotingOption> votingOptions;
    private PersistentSet<Long> alreadyVotedUserIds;
    private boolean closed;

    /**
     * Slot numbers of the fields above; they must match the case numbers in the _ln_ methods, for
     * example closedIndex 4 is case 4 returning this.closed.
     */
    private static int votingTextIndex = 0;
    private static int votingCountIndex = 1;
    private static int votingOptionsIndex = 2;
    private static int alreadyVotedUserIdsIndex = 3;
    private static int closedIndex = 4;
    private static int extraIndex = 5;

    public Voting() {
        Transaction txn = Transaction.current();
        writeField("", votingTextIndex, txn);
        // A new voting allows one vote per user, is open, and has no options and no voters.
        writeField(1, votingCountIndex, txn);
        writeField(new PersistentArrayList<VotingOption>(), votingOptionsIndex, txn);
        writeField(new PersistentHashSet<Long>(), alreadyVotedUserIdsIndex, txn);
        writeField(false, closedIndex, txn);
    }

    public Voting(Voting old) {
        Transaction txn = Transaction.current();
        writeField(old.getVotingText(), votingTextIndex, txn);
        writeField(old.getVotingCount(), votingCountIndex, txn);
        // setOptions also reopens the copy and empties its voter set. Copying a closed voting with
        // votes therefore yields an open voting with copied options and no voters.
        setOptions(old.getVotingOptions());
    }

    List<VotingOptionContainer> getOptionContainers(){
        List<VotingOptionContainer> res = new ArrayList<VotingOptionContainer>();
        for(VotingOption o : getVotingOptions()){
            // One container per option in list order; vote relies on this order, pairing container
            // i with option i.
            res.add(o.createVotingOptionContainer());
        }
        return res;
    }

    void vote(long participantUserOID, List<VotingOptionContainer> votingOptionContainers) {
        // A closed voting ignores votes silently instead of throwing.
        if(isClosed()) {
            return;
        }

        if(getAlreadyVotedUserIds().contains(participantUserOID)){
            // Each user id may vote once; a second call with the same id throws before any option
            // changes.
            throw new IllegalArgumentException(UserModel.currentUser().getNameAsString() + " voted already.");
        }

        // Containers pair with options by position: if container 2 is marked voted, the third
        // option's count rises by 1, and unmarked containers leave their option unchanged.
        for(int i = 0; i < votingOptionContainers.size(); i++) {
            if(votingOptionContainers.get(i).isVoted()) {
                getVotingOptions().get(i).incrementBy(1);
            }
        }
        // The user is recorded only after counting, so an exception while counting leaves the user
        // unrecorded.
        addAlreadyVotedUser(participantUserOID);
        
        assert getAlreadyVotedUserIds().contains(participantUserOID);
    }

    void setOptions(List<VotingOption> options){
        Transaction txn = Transaction.current();
        // Replacing options through this method also reopens the voting and clears every recorded
        // voter. Each given option is added as the result of createVotingOptionCopy.
        writeField(false, closedIndex, txn);
        writeField(new PersistentHashSet<Long>(), alreadyVotedUserIdsIndex, txn);
        writeField(new PersistentArrayList<VotingOption>(), votingOptionsIndex, txn);
        for(VotingOption votingOption : options){
            ((PersistentList<VotingOption>)readField(votingOptionsIndex, txn)).add(votingOption.createVotingOptionCopy());
        }
    }

    String getVotingText(){
        Transaction txn = Transaction.current();
        return (String) readField(votingTextIndex, txn);
    }
    void setVotingText(@Nullable String votingText) {
        Transaction txn = Transaction.current();
        if(votingText == null) {
            // null is stored as an empty string, so the text read back after this setter is never
            // null.
            writeField("", votingTextIndex, txn);
        } else {
            writeField(votingText, votingTextIndex, txn);
        }
    }

    int getVotingCount(){
        Transaction txn = Transaction.current();
        return (int) readField(votingCountIndex, txn);
    }
    void setVotingCount(int votingCount) {
        Transaction txn = Transaction.current();
        // Zero or negative counts are rejected: 0 throws, and 1 is the smallest accepted value.
        if(votingCount <= 0) {
            throw new IllegalArgumentException("The voting count for every user has to be at least 1 to n.");
        }
        writeField(votingCount, votingCountIndex, txn);
    }

    List<VotingOption> getVotingOptions(){
        Transaction txn = Transaction.current();
        return (PersistentList<VotingOption>) readField(votingOptionsIndex, txn);
    }

    Set<Long> getAlreadyVotedUserIds() {
        Transaction txn = Transaction.current();
        // Returns an unmodifiable snapshot copied from the persistent set; adding to it throws
        // UnsupportedOperationException, so new voters go through addAlreadyVotedUser.
        return Collections.unmodifiableSet(new HashSet<Long>((PersistentSet<Long>) readField(alreadyVotedUserIdsIndex, txn)));
    }

    void addAlreadyVotedUser(long otherOID)  {
        // Adds to the persistent set itself, not to a snapshot; an id already present leaves the
        // set unchanged.
        Transaction txn = Transaction.current();
        ((PersistentSet<Long>) readField(alreadyVotedUserIdsIndex, txn)).add(otherOID);
        assert getAlreadyVotedUserIds().contains(otherOID);
    }


    void addVotingOption(VotingOption votingOption) {
        Transaction txn = Transaction.current();
        ((PersistentList<VotingOption>) readField(votingOptionsIndex, txn)).add(votingOption);
    }

    /**
     * Unlike setOptions, this rebuilds the options from containers without reopening the voting or
     * clearing the voter set.
     */
    void setOptionsFromContainers(List<VotingOptionContainer> votingOptionContainers){
        Transaction txn = Transaction.current();
        writeField(new PersistentArrayList<VotingOption>(), votingOptionsIndex, txn);
        for(VotingOptionContainer c : votingOptionContainers){
            ((PersistentList<VotingOption>) readField(votingOptionsIndex, txn)).add(new VotingOption(c));
        }
    }

    boolean isClosed(){
        Transaction txn = Transaction.current();
        return (boolean) readField(closedIndex, txn);
    }

    void close() {
        Transaction txn = Transaction.current();
        writeField(true, closedIndex, txn);
    }

    void readFromXMLElement(LNElement source) {
        // Applies the XML on top of the current state: the closed flag is only set here, never
        // cleared, and options and voters are appended to the existing collections. On a freshly
        // constructed Voting the result matches the XML; on a populated one, entries accumulate.
        setVotingText(XMLUtil.getString(source, "xmlVotingText"));
        // A missing xmlVotingState means open, through the default false.
        if (XMLUtil.getBoolean(source, "xmlVotingState", false)){
            close();
        }
    	
        // setVotingCount rejects values of 0 or less, so such a stored count throws here.
        setVotingCount(XMLUtil.getInteger(source, "xmlVotingCount"));

        List<LNElement> xmlVotingOptions = (List<LNElement>) (List) source.getChildren("XmlVotingOption");
        for(LNElement voting : xmlVotingOptions){
            addVotingOption(new VotingOption(voting));
        }

        List<LNElement> xmlVotingUsers = (List<LNElement>) (List) source.getChildren("XmlVotingUsers");
        for(LNElement user : xmlVotingUsers){
            // Each XmlVotingUsers child holds one id; a non-numeric value makes Long.parseLong
            // throw NumberFormatException.
            addAlreadyVotedUser(Long.parseLong(user.getValue("xmlVotingUser")));
        }
    }
    
    public void fillXMLElement(LNElement target) {
    	// These attribute names are the ones readFromXMLElement reads back.
    	target.setAttribute("xmlVotingText", XMLUtil.toString(getVotingText()));
    	target.setAttribute("xmlVotingState", XMLUtil.toString(isClosed()));
    	target.setAttribute("xmlVotingCount", XMLUtil.toString(getVotingCount()));
    	
    	for(VotingOption option : getVotingOptions()){
    		option.fillXMLElement(target);
    	}
    	// Writes one XmlVotingUsers child per voter, the form readFromXMLElement parses.
    	for(Long otherId : getAlreadyVotedUserIds()){
    		LNElement votingUser = new LNElement("XmlVotingUsers");
    		votingUser.setAttribute("xmlVotingUser", String.valueOf(otherId));
    		target.addChild(votingUser);
    	}
    }
    
    
    	public Object _ln_getFieldValue(int p0) {
    try {
    // Maps slot numbers to raw fields in the order of the static index constants; an unknown slot
    // throws IllegalStateException.
    switch(p0){
    case 0 : return this.votingText;
    case 1 : return this.votingCount;
    case 2 : return this.votingOptions;
    case 3 : return this.alreadyVotedUserIds;
    case 4 : return this.closed;
    }
    throw new IllegalStateException("wrong index: "+p0); 
    } catch (IllegalStateException e) { throw e; }
    }

    public void _ln_setFieldValue(int p0, Object p1) {
    try {
    switch(p0){
    case 0 : this.votingText = (String)p1; return;
    case 1 : this.votingCount = (int)p1; return;
    case 2 : this.votingOptions = (PersistentList)p1; return;
    case 3 : this.alreadyVotedUserIds = (PersistentSet)p1; return;
    case 4 : this.closed = (boolean)p1; return;
    }
    throw new IllegalStateException("wrong index: "+p0); 
    } catch (IllegalStateException e) { throw e; }
    }

    public int _ln_getFieldCount() {
    return 5;
    }

    public String _ln_getFieldName(int p0) {
    try {
    switch(p0){
    case 0 : return "votingText";
    case 1 : return "votingCount";
    case 2 : return "votingOptions";
    // Slot 3 is reported as allAlreadyVotedUserOIDs, not as the Java field name
    // alreadyVotedUserIds; changing either string changes what callers of this method receive.
    case 3 : return "allAlreadyVotedUserOIDs";
    case 4 : return "closed";
    }
    throw new IllegalStateException("wrong index: "+p0); 
    } catch (IllegalStateException e) { throw e; }
    }

    public boolean _ln_isSwappedField(int p0) {
    try {
    switch(p0){
    case 0 : return false;
    case 1 : return false;
    case 2 : return false;
    case 3 : return false;
    case 4 : return false;
    }
    throw new IllegalStateException("wrong index: "+p0); 
    } catch (IllegalStateException e) { throw e; }
    }

    private Object readField(int index, Transaction txn) {
    // Slot numbers equal the index constants directly, since this class's slots start at 0; reads
    // go through the transaction's change manager.
    return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
    }

    private void writeField(Object val, int index, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, index, val, txn);
    }

    private Object readSwappedField(int index, Transaction txn) {
    return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object val, int index, Transaction txn) {
    txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)val);
    }


    /**
     * Restores from a log entry; unlike the no-argument constructor it writes no defaults.
     */
    public Voting(LogConstructorElement log) {
    super(log);
    }


    public Voting(InstanceConstructorElement intern) {
    super(intern);
    }


}
