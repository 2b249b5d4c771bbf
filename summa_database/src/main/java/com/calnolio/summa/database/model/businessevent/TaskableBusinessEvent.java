/*
 * Adds task nodes, a rich-text description and change-event logging to a business event. The
 * TaskableHandler and the PersistentMediaDocument are kept in two persistent fields that follow
 * the eight inherited ones. getSlot and setSlot reach these fields through the current
 * Transaction's change manager by adding 8 to the slot number. The _ln_ methods expose the same
 * two fields at indices 8 and 9. The creating and XML-deserializing constructors install a fresh
 * handler, and doKill deletes the document and kills the handler. Renaming, closing and deleting
 * the event each also record a change event against it.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.sarah.database.model.task.TaskNode;
import com.calnolio.sarah.database.model.task.Taskable;
import com.calnolio.sarah.database.model.task.TaskableHandler;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBE;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;

import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for BusinessEvents that can have TaskNodes.
 *
 */
public abstract class TaskableBusinessEvent extends BusinessEvent 
    implements  SingleTransactionCurrencyCapable, Taskable, Chapter, ChangeEventOwner, ChangeEventContextProvider, DefaultObjectGraphMember  {

    
    
    /**
     * Backing fields for slots 0 and 1. Only the _ln_ accessors touch them directly, by index; the
     * rest of the class goes through getSlot and setSlot.
     */
    private TaskableHandler taskableHandler;
    private PersistentMediaDocument persistentMediaDocument;
    
    /**
     * Slot numbers are relative to the inherited field count, so HANDLER_SLOT and DOCUMENT_SLOT
     * map to field indices 8 and 9.
     */
    private static int HANDLER_SLOT = 0;
    private static int DOCUMENT_SLOT = 1;
    private static int RESERVED_SLOT = 2;
    
    /**
     * Creates a new empty BusinessEvent for the given {@link FinancialArea} and {@link TimeLevel}.
     * 
     * @param timeLevel the timeLevel (not null)
     */
    protected TaskableBusinessEvent(@NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea) {
        super(timeLevel, financialArea);
        // The handler is stored through the current transaction's change manager, so a transaction
        // must be active when the event is constructed.
        Transaction t = Transaction.current();
        setSlot(new TaskableHandler(this), HANDLER_SLOT, t);
       }

    /**
     * Deserialization constructor.
     */
    protected TaskableBusinessEvent(LNElement input) {
        super(input);
        Transaction t = Transaction.current();
        // A deserialized event also gets a new handler; none is read from the input element.
        setSlot(new TaskableHandler(this), HANDLER_SLOT, t);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        Transaction t = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getSlot(DOCUMENT_SLOT, t)).getText();
    }

    /**
     * Returns the MediaDocument
     */
    @Override
    public MediaDocument getMediaDocument() {
        Transaction t = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getSlot(DOCUMENT_SLOT, t));
    }
    
    public void setDescriptionMediaDocument(MediaDocument doc) {
        Transaction t = Transaction.current();
        // updateBy receives the stored document, the new content and this object's ID, and its
        // result replaces the slot value.
        setSlot(PersistentMediaDocument.updateBy((PersistentMediaDocument) getSlot(DOCUMENT_SLOT, t), doc, getObjectID()), DOCUMENT_SLOT, t);
    }

    public void setDescriptionMediaDocument(PersistentMediaDocument doc) {
        Transaction t = Transaction.current();
        
        // The old stored document is deleted first. Then a copy of the given document, tied to
        // this object's ID, is stored, not the argument itself.
        PersistentMediaDocument.delete((PersistentMediaDocument) getSlot(DOCUMENT_SLOT, t));
        setSlot(PersistentMediaDocument.createCopy(doc, getObjectID()), DOCUMENT_SLOT, t);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Chapter[] getChapterChildren() {
        // A business event is a leaf chapter and has no sub-chapters.
        return no_children;
    }

 
    
    /**
     * Delegates to the handler and passes this event as the owner of the node.
     */
    public void addTaskNode(TaskNode node) {
        Transaction t = Transaction.current();
        
        ((TaskableHandler) getSlot(HANDLER_SLOT, t)).addTaskNode(this, node);
    }

    @Override
    public Set<TaskNode> getTaskNodes() {
        Transaction t = Transaction.current();
        return ((TaskableHandler) getSlot(HANDLER_SLOT, t)).getTaskNodes();
    }

    public List<NavigationPoint> getTaskNodeNavigationPoints() {
        Transaction t = Transaction.current();
        return ((TaskableHandler) getSlot(HANDLER_SLOT, t)).getTaskNodeNavigationPoints();
    }
    
    /**
     * Builds the display symbol. A closed event gets only the lock overlay. Otherwise, a
     * value-dependent event gets a warning overlay when its state is Expired and an error overlay
     * on Configuration_Error. Any other event or state keeps the plain symbol.
     */
    public Symbol getOriginSymbol() {
      Symbol symbol = getSymbol();
      if (isClosed()) {
        symbol = Symbol.createMultiSymbol(symbol, Symbol.LOCKED_16);
      } else if (this instanceof ValueDependentBE) {
        ValueDependentBE vdbe = (ValueDependentBE)this;
        BusinessEventState.Type state = SummaRoot.current().getTimeLevelModel()
          .getValueDependentBEHandler().getState(vdbe).getType();
        if (state == BusinessEventState.Type.Expired) {
          symbol = Symbol.createMultiSymbol(symbol, Symbol.WARNING_16);
        } else if (state == BusinessEventState.Type.Configuration_Error) {
          symbol = Symbol.createMultiSymbol(symbol, Symbol.ERROR_16);
        }
      }
      return symbol;
    }

    @Override
    public void close() {
      super.close();
      // Records change event 5005 after super.close returns, with this event as both owner and
      // context provider.
      ChangeEventService.get().create(this, this, 5005);
    }

    @Override
    public boolean setName(NameData name, boolean changeDB) {
        // Setting an equal name returns false at once and records no change event.
        if (Util.equals(getNameData(), name)) {
            return false;
        }
       boolean result =  super.setName(name, changeDB);
       // The change event is recorded whatever super returns, and it carries the name as read back
       // after the update.
       ChangeEventService.get().create(this, this, 1007, new NameParameter(getNameData()));
       return result;
    }

    /**
     * Return the ChangeEventContextOID. 
     */
    @Override
    public long getChangeEventContextOID() {
        // Change events of this business event are grouped under its journal's object ID.
        return getJournal().getObjectID();
    }

    /**
     * @return the changeEvent category ID
     */
    public short getChangeEventCategoryID() {
      return 63;
    }
    
    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol defaultSymbol, int hierarchyNumber) {
        Transaction t = Transaction.current();
        TreeDataNode node = super.createTreeDataNode(defaultSymbol, hierarchyNumber);
        // The handler derives the node symbol from the one super produced, so task state can alter
        // the default symbol.
        node.setSymbol(((TaskableHandler) getSlot(HANDLER_SLOT, t)).getSymbol(node.getSymbol()));
        node.setShowChangeEventProtocolEnabled();
        return node;
    }

    @Override
    public void scheduleModelEditEvent() {
      super.scheduleModelEditEvent();
      // The task nodes' edit event is scheduled after the inherited one.
      scheduleTaskNodeModelEditEvent();
    }
    
    /**
     * intern method for scheduling model edit event
     * 
     */
    public void scheduleTaskNodeModelEditEvent() {
        Transaction t = Transaction.current();
        ((TaskableHandler) getSlot(HANDLER_SLOT, t)).scheduleTaskNodeModelEditEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NameData getName(UITranslationService uiTranslationService) {
        return getNameData();
    }
    
    /**
     * Return the class names of the module sections that display this business event when associated with a
     * Task.
     * 
     * @return the class names
     */
    public abstract String[] getDPSectionJavaClassNamesForTaskView();
    
    /**
     * Return the persistent media document, if any.
     * 
     * @return the document or null, if no document is set
     */
    protected PersistentMediaDocument getPersistentMediaDocument() {
        Transaction t = Transaction.current();
        return (PersistentMediaDocument) getSlot(DOCUMENT_SLOT, t);
    }
    
    /**
     * Set the persistent document.
     * 
     * @param document the document
     */
    protected void setPersistentMediaDocument(PersistentMediaDocument document) {
        Transaction t = Transaction.current();
        setSlot(document, DOCUMENT_SLOT, t);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        Transaction t = Transaction.current();
        // The document is deleted first, and the slot takes the return value of delete. The
        // deletion change event captures the name before super.doKill runs, and the handler is
        // killed last.
        setSlot(PersistentMediaDocument.delete((PersistentMediaDocument) getSlot(DOCUMENT_SLOT, t)), DOCUMENT_SLOT, t);
        ChangeEventService.get().create(this, this, 1008, new HiddenNameParameter(getNameData()));
        super.doKill(hints);
        ((TaskableHandler) getSlot(HANDLER_SLOT, t)).kill();
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 7 belong to the superclass and 8 and 9 to this class; any higher index
        // throws. The setter, name and swap methods below split indices the same way.
        if (index < 8) {
            return super._ln_getFieldValue(index);
        } else {
            switch (index-8) {
            case 0: return taskableHandler;
            case 1: return persistentMediaDocument;
            default: throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 8) {
            super._ln_setFieldValue(index, value);
        } else {
            switch (index-8) {
            case 0: taskableHandler = (TaskableHandler) value; break;
            case 1: persistentMediaDocument = (PersistentMediaDocument) value; break;
            default: throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must stay in step with the switch cases and with the +8 offset in getSlot and setSlot;
        // adding a field means updating all of them together.
        return 8+2;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 8) {
            return super._ln_getFieldName(index);
        } else {
            switch (index-8) {
            case 0: return "taskableHandler";
            case 1: return "persistentMediaDocument";
            default: throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 8) {
            return super._ln_isSwappedField(index);
        } else {
            switch (index-8) {
            // Neither added field is marked as swapped.
            case 0: return false;
            case 1: return false;
            default: throw new IllegalStateException("wrong index: " + index);
            }
        }
    }
    
    private Object getSlot(int slot, Transaction t) {
        // Reads through the change manager of t instead of reading the field directly.
        return _ln_getChangeManager(t).getFieldValue(this, slot+8, t);
    }
    
    private void setSlot(Object value, int slot, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, slot+8, value, t);
    }
    
    private Object readSwapSlot(int slot, Transaction t) {
        return t.readSwapData(this, slot+super._ln_getFieldCount());
    }
    
    private void writeSwapSlot(final Object value, int slot, Transaction t) {
        t.writeSwapData(this, slot+super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Restores an instance from a log constructor element.
     */
    public TaskableBusinessEvent (LogConstructorElement ctor) {
        // Unlike the creating and XML-deserializing constructors, this one installs no handler
        // itself.
        super(ctor);
    }

    /**
     * Restores an instance from an instance constructor element.
     */
    public TaskableBusinessEvent (InstanceConstructorElement ctor) {
        super(ctor);
    }

}
