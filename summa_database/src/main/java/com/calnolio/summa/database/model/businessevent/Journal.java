package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaNavigationPointFactory;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.database.model.businessevent.criticalassociation.CriticalAssociationCopyInformation;
import com.calnolio.summa.database.model.businessevent.report.JournalCopyHelper;
import com.calnolio.summa.database.model.businessevent.report.JournalElementCopyingPolicy;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.JournalFolderHandler;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.modelutil.BusinessEventManager;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.factory.Sets;
import org.jetbrains.annotations.NotNull;

/**
 * A journal object contains all {@link BusinessEvent}s of
 * corresponding {@link TimeLevel} and {@link FinancialArea}.
 *
 */
public class Journal extends DefaultIdentifiable implements Navigatable, PersistentListenerSubject, DefaultObjectGraphMember {
  
  /**
   * Slot numbers for this class's own persistent fields, counted after the 3 fields of the
   * superclass. getStoredValue and setStoredValue add 3, so timeLevelIndex 0 is field 3 and
   * counterBookingIndex 4 is field 7. The _ln_ switch cases must keep this same order.
   */
  private static int timeLevelIndex = 0;
  private static int financialAreaIndex = 1;
  private static int eventNumberIndex = 2;
  private static int folderHandlerIndex = 3;
  private static int counterBookingIndex = 4;
  private static int spareIndex = 5;

  /**
   * These fields are read and written only through the _ln_ accessors. All other code reaches them
   * through the change manager with the current transaction.
   */
  private byte timeLevelByteID;
  private FinancialArea financialArea;
  private int lastBusinessEventNumber;
  
  private JournalFolderHandler journalFolderHandler;
  private JournalCounterBookingHandler journalCounterBookingHandler;






  /** Constructor.
   * @param lnelement
   * the object's {@link LNElement}.
   */
  public Journal(LNElement lnelement)
  {
    super(lnelement);
    Transaction lntransaction = Transaction.current();
    // The counter starts at 0 so that the slot is never empty. restoreReferences then overwrites
    // it with the value read from XML.
    setStoredValue(Integer.valueOf(0), eventNumberIndex, lntransaction);
    try
    {
      restoreReferences(lnelement);
      // A value of 0 counts as absent, and a new object ID is drawn for the folder handler.
      long l = XMLUtil.getLong(lnelement, "journalFolderHandlerOID");
      if(l == 0L)
        l = ModelRoot.current().getNextObjectID();
      // The counter-booking handler is not set here. initCounterBookingHandler must set it later,
      // before the model is initialized.
      setStoredValue(JournalFolderHandler.createJournalFolderHandlerForXMLImport(this, l, XMLUtil.getInteger(lnelement, "journalFolderHandlerDomainID")), folderHandlerIndex, lntransaction);
      
    }
    catch(IdentifiableNotFoundException identifiablenotfoundexception)
    {
      // A constructor cannot pass on the checked not-found exception, so it is rethrown as that
      // exception's runtime form.
      throw identifiablenotfoundexception.getRuntimeException();
    }
  }


/**
 * Constructor.
 *
 * @param timeLevel
 *          the {@link TimeLevel} of the journal (may not be null).
 * @param financialArea
 *          the {@link FinancialArea} of the journal (may not be null).
 * @see #Journal(TimeLevel, FinancialArea, boolean)
 */
public Journal(TimeLevel timeLevel, FinancialArea financialArea)
  {
    this(timeLevel, financialArea, true);
  }

/**
 * Constructor.
 *
 * @param timeLevel
 *          the {@link TimeLevel} of the journal (may not be null).
 * @param financialArea
 *          the {@link FinancialArea} of the journal (may not be null).
 * @param shouldContainRootFolder
 *          should contain a root folder?
 */
public Journal(TimeLevel timeLevel, FinancialArea financialArea, boolean shouldContainRootFolder)
  {
    super();
    Transaction lntransaction = Transaction.current();
    setStoredValue(Integer.valueOf(0), eventNumberIndex, lntransaction);
    // Only the byte ID of the time level is stored. getTimeLevel resolves it again through the
    // indexed manager on every call.
    setStoredValue(Byte.valueOf(timeLevel.getByteID()), timeLevelIndex, lntransaction);
    setStoredValue(financialArea, financialAreaIndex, lntransaction);
    // The folder handler is created before the counter-booking handler. getNameData and toString
    // read the root folder through it.
    setStoredValue(JournalFolderHandler.createJournalFolderHandler(this, shouldContainRootFolder), folderHandlerIndex, lntransaction);
    setStoredValue(new JournalCounterBookingHandler(this), counterBookingIndex, lntransaction);
  }




  /**
   * Convenience method to get an iterator for all {@link BusinessEvent}s of this journal.
   *
   * @return an iterator for all business events
   */
  public Iterator<BusinessEvent> getBusinessEvents()
  {
    Transaction lntransaction = Transaction.current();
    return BusinessEventManager.getBusinessEvents(getTimeLevel(), (FinancialArea)getStoredValue(financialAreaIndex, lntransaction));
  }

  /**
   * Convenience method to get an iterator for all {@link BusinessEvent}s of this journal of
   * that kind which can be assigned to the passed class.
   *
   * @param businessEventClass
   *          specifies class of business event
   * @return an iterator for a subset of all business events
   */
  public <T extends BusinessEvent> Iterator<T> getBusinessEvents(Class<?> businessEventClass)
  {
    Transaction lntransaction = Transaction.current();
    return BusinessEventManager.getBusinessEvents(getTimeLevel(), (FinancialArea)getStoredValue(financialAreaIndex, lntransaction), businessEventClass);
  }

  /**
   * Convenience method to get a singleton {@link BusinessEvent} of this journal of that kind
   * which can be assigned to the passed class.
   *
   * @param businessEventClass
   *          specifies class of business event
   * @return the one and only business event of that class, or null if there is none at all
   * @throws IllegalStateException
   *           if more than one business event of that kind exists
   * @see #getBusinessEvents(Class)
   */
  public BusinessEvent getUniqueBusinessEvent(Class<?> businessEventClass)
  {
    // The loop throws as soon as a second match is found. No match returns null, exactly one
    // returns that event, and two or more throw IllegalStateException.
    BusinessEvent businessEvent = null;
    for(Iterator<BusinessEvent> iterator = getBusinessEvents(businessEventClass); iterator.hasNext();)
    {
      if(businessEvent != null)
        throw new IllegalStateException("BusinessEventClass: " + businessEventClass + " not unique in Journal " + getFinancialArea() + "|" + getTimeLevel());
      businessEvent = iterator.next();
    }

    return businessEvent;
  }

  /** Get the financial area of this journal.
  * @return the financial area
  */
  @NotNull
  public FinancialArea getFinancialArea()
  {
    Transaction lntransaction = Transaction.current();
    return (FinancialArea)getStoredValue(financialAreaIndex, lntransaction);
  }

  /** Get the journal's time level.
  * @return the time level
  */
  @NotNull
  public TimeLevel getTimeLevel()
  {
    Transaction lntransaction = Transaction.current();
    // The stored byte is the time level's index in the time-level model. A journal is therefore
    // tied to whichever time level holds that byte ID at read time.
    return (TimeLevel)SummaRoot.current().getTimeLevelModel().getIndexedIdentifiableManager().getIdentifiable((Byte)getStoredValue(timeLevelIndex, lntransaction));
  }


public JournalFolderHandler getJournalFolderHandler()
  {
    Transaction lntransaction = Transaction.current();
    return (JournalFolderHandler)getStoredValue(folderHandlerIndex, lntransaction);
  }



public JournalCounterBookingHandler getJournalCounterBookingHandler()
  {
    Transaction lntransaction = Transaction.current();
    return (JournalCounterBookingHandler)getStoredValue(counterBookingIndex, lntransaction);
  }

/**
 * The order matters. The folders go first. Then every remaining business event must be an
 * AutoKillBusinessEvent, or the kill fails with IllegalStateException. Each is cancelled before
 * the counter-booking handler and the sales taxes are killed. The journal leaves its time level
 * last.
 */
@Override
protected void doKill(Set<OptionalStructureChangeHint> optionalstructurechangehint)
  {
    Transaction lntransaction = Transaction.current();
    ((JournalFolderHandler)getStoredValue(folderHandlerIndex, lntransaction)).kill(optionalstructurechangehint);

    for(Iterator<BusinessEvent> iterator = getBusinessEvents(); iterator.hasNext();)
    {
      BusinessEvent businesseventcore = iterator.next();
      if(!(businesseventcore instanceof AutoKillBusinessEvent))
        throw new IllegalStateException("Be present: " + businesseventcore);
      businesseventcore.cancelOrThrowRuntimeException();
    }

    ((JournalCounterBookingHandler)getStoredValue(counterBookingIndex, lntransaction)).kill(optionalstructurechangehint);
    SummaRoot.current().getSalesTaxFacade().killAllSalesTaxes(this);
    getTimeLevel().removeJournal(this);
  }
  
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {}

@Override
public String getNameAsString()
  {
    // The display name is the root folder's text, so this needs a folder handler with a root
    // folder.
    return toString();
  }

@Override
@NotNull
public NameData getNameData()
  {
    Transaction lntransaction = Transaction.current();
    return ((JournalFolderHandler)getStoredValue(folderHandlerIndex, lntransaction)).getRootFolder().getNameData();
  }

@Override
public String toString()
  {
    Transaction lntransaction = Transaction.current();
    return ((JournalFolderHandler)getStoredValue(folderHandlerIndex, lntransaction)).getRootFolder().toString();
  }

@Override
@NotNull
public Set<Permission> getWriteAccessPermissions()
  {
    // Writing needs the permissions of both the time level and the financial area together.
    return Sets.union(getTimeLevel().getWriteAccessPermissions(), getFinancialArea().getWriteAccessPermissions());
  }

/**
 * Creates an identical copy of the given journal for the given planning time level. This includes not only the
 * BusinessEvents themselves, but also all structure elements as well as accordant JournalFolders.
 * See {@link #createCopyFor(TimeLevel, JournalElementCopyingPolicy, CriticalAssociationCopyInformation)}.
 *
 * @param targetTimeLevel
 * 		the provided TimeLevel the copy of this Journal will be assigned to,
 *      which has to be a planning TimeLevel.
 */
public void createCopyFor(TimeLevel targetTimeLevel)
  {
    createCopyFor(targetTimeLevel, JournalElementCopyingPolicy.ALL,
            new CriticalAssociationCopyInformation(CriticalAssociationCopyInformation.Context.DELETE_CRITICAL_ASSOCIATION));
  }

/**
 * Creates an identical copy of the given journal for the given planning time level. This includes not only the
 * BusinessEvents themselves, but also all structure elements as well as accordant JournalFolders.
 *
 * @param targetTimeLevel
 * 			the provided TimeLevel the copy of this Journal will be assigned to,
 * 		    which has to be a planning TimeLevel.
 * @param copyOptionsController
 * 			the {@link JournalElementCopyingPolicy} that determines the scope of the data being copied.
 * @param preserveBackReferenceMode
 * 			if two BusinessEvents hold a critical association towards each other
 * 			preserveBackReferenceMode determines if the back reference, which is
 * 			already subject to a copy operation, gets preserved or neutralized
 */
public void createCopyFor(TimeLevel targetTimeLevel, JournalElementCopyingPolicy copyOptionsController,
                          CriticalAssociationCopyInformation preserveBackReferenceMode)
  {
    // The target journal is the one that the target time level already holds for this journal's
    // financial area. This method does not create it.
    Journal targetJournal = targetTimeLevel.getJournal(getFinancialArea());
    JournalFolder originalRootFolder = getJournalFolderHandler().getRootFolder();
    JournalFolder targetRootFolder = targetJournal.getJournalFolderHandler().getRootFolder();
    targetRootFolder.setSortAlphabetically(originalRootFolder.isSortAlphabetically());

    // This controller never aborts. Reason codes 7, 8 and 2 stop the whole copy with
    // IllegalArgumentException. Any other code returns without throwing.
    JournalCopyHelper.Controller journalCopyHelperController = new JournalCopyHelper.Controller()
    {
      @Override
      public boolean isPleaseAbort()
      {
        return false;
      }

      @Override
      public void moveFailed(BusinessEvent businessEventCore, byte reason, @NotNull Data value)
      {
        final String reasonString;
        switch(reason)
        {
          case 7:
            reasonString = "BusinessEvent to actual";
            break;
          case 8:
            reasonString = "BusinessEvent to planning";
            break;
          case 2:
            reasonString = "Missing counterBooking";
            break;
          default:
            return;
        }
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
        builder.append("BusinessEvent: '").append(businessEventCore.getNameData()).append("', ");
        builder.append("Journal: '").append(Journal.this.getJournalFolderHandler().getRootFolder().getNameData()).append("' ");
        builder.append("could not be copied due to ").append(reasonString).append(", ").append(value);
        throw new IllegalArgumentException(builder.toString());
      }
    };

    // The children list is copied into a new ArrayList before the helper uses it. The helper is
    // skipped entirely when the root folder has no children.
    final List<?> originalTreeElements = originalRootFolder.getChildren();
    EntryUpdateHandler entryUpdateHandler = new EntryUpdateHandler(targetTimeLevel,
            StructureChangeEntryUpdateValidator.getNewPlanningTimeLevelValidatorInstance());

    if(!originalTreeElements.isEmpty())
      new JournalCopyHelper(journalCopyHelperController, entryUpdateHandler).createCopy(targetRootFolder, new ArrayList(originalTreeElements),
              copyOptionsController, preserveBackReferenceMode);

    // PlanningStartValueSynchronizer events are copied in a separate pass. An event whose copied
    // data has an invalid month range is skipped.
    Iterator<BusinessEvent> originalBusinessEvents = getBusinessEvents(PlanningStartValueSynchronizer.class);
    while(originalBusinessEvents.hasNext())
    {
      BusinessEvent businessEvent = originalBusinessEvents.next();
      BusinessEventDataContainer businessEventDataContainer = businessEvent.createCopyFor(targetJournal);
      if(BusinessEventDataContainer.isInvalidMonthRangeContainer(businessEventDataContainer))
        continue;

      AccountValueStoringEngine.storeBusinessEvent(businessEvent.newInstance(targetJournal), businessEventDataContainer, entryUpdateHandler, () -> { /*do nothing*/ });
    }

    // Entries collected by the shared EntryUpdateHandler are stored once, after both copy passes.
    AccountValueStoringEngine.storeEntries(entryUpdateHandler);
  }

@Override
public InternalNavigationPoint createNavigationPoint() throws NavigationException
  {
    try
    {
      return SummaNavigationPointFactory.createJournalNavigationPoint(this);
    }
    catch(IdentifiableNotFoundException identifiablenotfoundexception)
    {
      throw NavigationException.invalidNotFound(toString());
    }
  }

 // <editor-fold defaultstate="collapsed" desc="Write - Operation - Security">
/**
 * Write access is also allowed while a planning time level is created or a financial area is killed.
 * {@inheritDoc}
 */
@Override
public boolean contextAllowsWriteAccess()
  {
    Transaction lntransaction = Transaction.current();
    // Both context flags default to false when absent, so only the superclass rule applies outside
    // those two contexts.
    return super.contextAllowsWriteAccess() || ((Boolean)lntransaction.getContext(lntransaction, "CreatePlanningTimeLevelContext", false)).booleanValue() || ((Boolean)lntransaction.getContext(lntransaction, "KillFinancialAreaContext", false)).booleanValue();
  }
 // </editor-fold>

/**
 * Add a business event to this journal.
 *
 * @param businessEventCore
 *          Business Event to be added
 * @param location
 *          Month for the folder
 */
void addBusinessEvent(BusinessEvent businessEventCore, Month location)
  {
    // Each check throws through rejectEvent. The event is marked stored and registered only after
    // all four checks pass.
    Transaction lntransaction = Transaction.current();
    TimeLevel timelevel = getTimeLevel();

    if(!businessEventCore.getTimeLevel().equals(timelevel))
    {
      rejectEvent(businessEventCore, "wrong timelevel!");
    }
    if(!businessEventCore.getFinancialArea().equals((FinancialArea)getStoredValue(financialAreaIndex, lntransaction)))
      rejectEvent(businessEventCore, "wrong financial area!");
    if(businessEventCore.isStored())
      rejectEvent(businessEventCore, "BusinessEvent is already stored!");
    if(!businessEventCore.isAddToJournalAllowed(this))
      rejectEvent(businessEventCore, "BE may not be added to journal!");
    businessEventCore.setStored(true);
    // The event is registered under this journal's time level and financial area, and then filed
    // in the folder for the given month.
    BusinessEventManager.putBusinessEvent(timelevel, (FinancialArea)getStoredValue(financialAreaIndex, lntransaction), businessEventCore);
    ((JournalFolderHandler)getStoredValue(folderHandlerIndex, lntransaction)).addToFolder(businessEventCore, location);
  }

/**
 * The inverse of registration: it must belong to this journal and be stored. It is unregistered
 * and then marked not stored.
 */
void removeBusinessEvent(BusinessEvent businessEventCore)
  {
    Transaction lntransaction = Transaction.current();
    if(!Util.equals(businessEventCore.getJournal(), this))
      rejectEvent(businessEventCore, "BusinessEvent doesn't belong to this journal");
    if(!businessEventCore.isStored())
      rejectEvent(businessEventCore, "BusinessEvent has not been stored!");
    BusinessEventManager.removeBusinessEvent(getTimeLevel(), (FinancialArea)getStoredValue(financialAreaIndex, lntransaction), businessEventCore);
    businessEventCore.setStored(false);
  }

/**
 * Pre-increment: a stored 41 becomes 42, and 42 is returned. A new journal hands out 1 first.
 * Nothing guards against int overflow past Integer.MAX_VALUE.
 */
int nextBusinessEventNumber()
  {
    Transaction lntransaction = Transaction.current();
    int i = ((Integer)getStoredValue(eventNumberIndex, lntransaction)).intValue() + 1;
    setStoredValue(Integer.valueOf(i), eventNumberIndex, lntransaction);
    return i;
  }

/**
 * Always throws, so callers never continue after a rejection.
 */
private void rejectEvent(BusinessEvent businesseventcore, String s)
  {
    throw new IllegalArgumentException(businesseventcore + ": " + s);
  }

/** {@inheritDoc} */
@Override
public LNElement getXMLElement(String s)
  {
    Transaction lntransaction = Transaction.current();
    LNElement lnelement = super.getLNXMLElement(s, false);
    // These attribute names must match those read back in restoreReferences and the LNElement
    // constructor: timeLevelOID, benOID, lastBusinessEventNumber, journalFolderHandlerOID and
    // journalFolderHandlerDomainID.
    lnelement.setAttribute("timeLevelOID", XMLUtil.toString(getTimeLevel().getObjectID()));
    lnelement.setAttribute("benOID", XMLUtil.toString(((FinancialArea)getStoredValue(financialAreaIndex, lntransaction)).getObjectID()));
    lnelement.setAttribute("lastBusinessEventNumber", XMLUtil.toString(((Integer)getStoredValue(eventNumberIndex, lntransaction)).intValue()));
    lnelement.setAttribute("journalFolderHandlerOID", XMLUtil.toString(((JournalFolderHandler)getStoredValue(folderHandlerIndex, lntransaction)).getObjectID()));
    lnelement.setAttribute("journalFolderHandlerDomainID", XMLUtil.toString(((JournalFolderHandler)getStoredValue(folderHandlerIndex, lntransaction)).getDomainID()));
    lnelement.setAttribute("rootFolderOID", XMLUtil.toString(((JournalFolderHandler)getStoredValue(folderHandlerIndex, lntransaction)).getRootFolder().getObjectID()));
    lnelement.setAttribute("rootFolderDomainID", XMLUtil.toString(((JournalFolderHandler)getStoredValue(folderHandlerIndex, lntransaction)).getRootFolder().getDomainID()));
    return lnelement;
  }

  /** Initialize the {@link JournalCounterBookingHandler} using an XML element.
   * May only be called while the model is not yet initialized.
   * @param element
   * the element from which the handler is created.
   */
  public void initCounterBookingHandler(LNElement element)
  {
    Transaction lntransaction = Transaction.current();
    // Rejected once the model is initialized, so the handler can only be replaced while loading.
    if(ModelRoot.isModelInitialized())
      throw new IllegalStateException("May only be called during model initialization!");
    setStoredValue(new JournalCounterBookingHandler(element), counterBookingIndex, lntransaction);
  }

  /** Initialize a {@link BusinessEvent} using an XML element.
   * @param lnelement
   * the element from which the BusinessEvent is created.
   * @param handler
   * the accordant {@link AccountValueStoringEngine.XMLHandler} to be applied.
   */
  public void initBusinessEvent(LNElement lnelement, AccountValueStoringEngine.XMLHandler handler)
  {
    Transaction lntransaction = Transaction.current();

    String s = XMLUtil.getString(lnelement, "javaClassName");

    // These two legacy class names are refused outright instead of being instantiated.
    if(Util.equals(s, "com.calnolio.summa.server.model.automaticbooking.LeadOverBE") || Util.equals(s, "com.calnolio.summa.server.model.automaticbooking.LeadOverCorrectionBE"))
    {
      throw new UnsupportedOperationException("snh: no support for 9.0 legacy. Try CalnoLio 9.0 first.");
    }

    BusinessEvent businesseventcore = createBusinessEvent(s, lnelement);
    // The license check runs before the event is registered, so an event that fails it is never
    // added.
    businesseventcore.checkLicense(LicenseController.getInstance().getLicense());
    if(!Util.equals(businesseventcore.getJournal(), this))
    {
      throw new RuntimeException("BusinessEvent doesn't belong to this journal: " + businesseventcore.getNameAsString() + " with journal " + businesseventcore.getJournal() + " vs. " + this);
    }
    else
    {
      // Unlike addBusinessEvent, no folder placement and no stored-state check happen here. The
      // passed handler receives the event after registration.
      businesseventcore.setStored(true);
      BusinessEventManager.putBusinessEvent(getTimeLevel(), (FinancialArea)getStoredValue(financialAreaIndex, lntransaction), businesseventcore);
      handler.applyXmlElement(businesseventcore, lnelement);
      return;
    }
  }

  private void restoreReferences(LNElement lnelement)
    throws IdentifiableNotFoundException
  {
    Transaction lntransaction = Transaction.current();
    setStoredValue((FinancialArea)XMLRestoreContext.getIdentifiable(lnelement, "benOID"), financialAreaIndex, lntransaction);
    setStoredValue(Byte.valueOf(((TimeLevel)XMLRestoreContext.getIdentifiable(lnelement, "timeLevelOID")).getByteID()), timeLevelIndex, lntransaction);
    setStoredValue(Integer.valueOf(XMLUtil.getInteger(lnelement, "lastBusinessEventNumber")), eventNumberIndex, lntransaction);
  }

  private BusinessEvent createBusinessEvent(String businessEventClassName, LNElement lnelement)
  {
    // The class name may be mapped by XMLClassNameConverter first. The class must have a
    // constructor that takes a single LNElement.
    return (BusinessEvent)ReflectionUtil.newInstanceForClassName(XMLClassNameConverter.convertIfConvertable(businessEventClassName), new Object[] {
      lnelement
    });
  }

  public Journal(LogConstructorElement element) { super(element); }


  public Journal(InstanceConstructorElement element) { super(element); }


/** {@inheritDoc} */
@Override
public Object _ln_getFieldValue(int i)
  {
    // Indices 0 to 2 belong to the superclass. 3 to 7 map to this class's fields in the order of
    // the static index constants.
    if(i < 3)
      return super._ln_getFieldValue(i);
    switch(i - 3)
    {
    case 0: // '\0'
      return Byte.valueOf(timeLevelByteID);

    case 1: // '\001'
      return financialArea;

    case 2: // '\002'
      return Integer.valueOf(lastBusinessEventNumber);

    case 3: // '\003'
      return journalFolderHandler;

    case 4: // '\004'
      return journalCounterBookingHandler;
    }
    throw new IllegalStateException((new StringBuilder()).append("wrong index: ").append(i).toString());
  }

/** {@inheritDoc} */
@Override
public void _ln_setFieldValue(int i, Object obj)
  {
    if(i < 3)
    {
      super._ln_setFieldValue(i, obj);
      return;
    }
    switch(i - 3)
    {
    case 0: // '\0'
      timeLevelByteID = ((Byte)obj).byteValue();
      break;

    case 1: // '\001'
      financialArea = (FinancialArea)obj;
      break;

    case 2: // '\002'
      lastBusinessEventNumber = ((Integer)obj).intValue();
      break;

    case 3: // '\003'
      journalFolderHandler = (JournalFolderHandler)obj;
      break;

    case 4: // '\004'
      journalCounterBookingHandler = (JournalCounterBookingHandler)obj;
      break;

    default:
      throw new IllegalStateException((new StringBuilder()).append("wrong index: ").append(i).toString());
    }
  }

/** {@inheritDoc} */
@Override
public int _ln_getFieldCount()
  {
    // 3 superclass fields plus the 5 fields of this class.
    return 8;
  }

/** {@inheritDoc} */
@Override
public String _ln_getFieldName(int i)
  {
    if(i < 3)
      return super._ln_getFieldName(i);
    switch(i - 3)
    {
    case 0: // '\0'
      return "timeLevelByteID";

    case 1: // '\001'
      return "financialArea";

    case 2: // '\002'
      return "lastBusinessEventNumber";

    case 3: // '\003'
      return "journalFolderHandler";

    case 4: // '\004'
      return "journalCounterBookingHandler";
    }
    throw new IllegalStateException((new StringBuilder()).append("wrong index: ").append(i).toString());
  }

/** {@inheritDoc} */
@Override
public boolean _ln_isSwappedField(int i)
  {
    if(i < 3)
      return super._ln_isSwappedField(i);
    switch(i - 3)
    {
    case 0: // '\0'
      return false;

    case 1: // '\001'
      return false;

    case 2: // '\002'
      return false;

    case 3: // '\003'
      return false;

    case 4: // '\004'
      return false;
    }
    throw new IllegalStateException((new StringBuilder()).append("wrong index: ").append(i).toString());
  }

/**
 * Get the value stored in a field of this object through the change manager.
 * @param index
 * index of the field.
 * @param transaction
 * the current transaction.
 * @return
 * the field value.
 */
private Object getStoredValue(int index, Transaction transaction)
  {
    // Adds 3 to move past the superclass fields, matching the index shift in the _ln_ accessors.
    return _ln_getChangeManager(transaction).getFieldValue(this, index + 3, transaction);
  }

/**
 * Set the value of a field of this object through the change manager.
 * @param value
 * the field value.
 * @param index
 * the field index.
 * @param transaction
 * the current transaction.
 */
private void setStoredValue(Object value, int index, Transaction transaction)
  {
    _ln_getChangeManager(transaction).setFieldValue(this, index + 3, value, transaction);
  }

/**
 * Read a value from the swap data of a field.
 * @param index
 * the field index.
 * @param transaction
 * the current transaction.
 * @return
 * the value stored there.
 */
private Object readSwapValue(int index, Transaction transaction)
  {
    return transaction.readSwapData(this, index + super._ln_getFieldCount());
  }

/**
 * Write a value into the swap data of a field.
 * @param value
 * the value to store.
 * @param index
 * the field index.
 * @param transaction
 * the current transaction.
 */
private void writeSwapValue(Object value, int index, Transaction transaction)
  {
    transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
  }
}
