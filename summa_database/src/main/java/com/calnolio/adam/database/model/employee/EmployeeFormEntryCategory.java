/*
 * Defines a persistent task-capable tree node that groups EmployeeFormEntry objects in an ordered
 * persistent list, its single own field. The category registers with its entries and drops an
 * entry from the list when that entry is killed. Panel edits replace the list contents and fire a
 * formEntryEdit property change plus a modified notification. XML export writes one FormEntry
 * child per entry carrying its object ID, and import resolves those IDs later in a global import
 * finalizer. Like the entry class, it keeps itself in its SummaIndexManager class index, schedules
 * insert, edit and remove events, and exposes its field to the persistence layer at absolute index
 * 11.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.database.model.employee.generators.GenericEditEvent;
import com.calnolio.adam.database.model.employee.generators.GenericInsertEvent;
import com.calnolio.adam.database.model.employee.generators.GenericRemoveEvent;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class EmployeeFormEntryCategory extends TaskableNode implements PersistentListenerSubject, PersistentListener, UsageOwner, ElementUser, DefaultObjectGraphMember {


  /**
   * Class-wide key attached to each insert, edit and remove event this class schedules.
   */
  public static NotificationKey EMPLOYEE_FORM_ENTRY_CATEGORY_KEY = new ClassNotificationKey(EmployeeFormEntryCategory.class.getName());

  /**
   * Client section class names handed to DPSectionJavaClassNameInfo.create; the class is named by
   * string only.
   */
  private static String[] dpSectionClassNames = new String[] {"com.calnolio.adam.client.sections.employee.EmployeeFormEntryCategoryDPSection"};

  @Override
   public NodeID getNodeID(){
      return NodeIDs.EMPLOYEE_FORM_ENTRY_CATEGORY;
   }

  @Override
  public void scheduleModelEditEvent() {
    // Super always runs; only the class-specific edit event is skipped for categories newly
    // created in this database access or being killed, which are covered by the insert and remove
    // events.
    super.scheduleModelEditEvent();
    if ( DatabaseAccess.current().isNewCreated(this)) {
      // do nothing when creating elements
      return;
    }
    if (isKillingInProgress()) {
      // do nothing while the element is being killed
      return;
    }
    NotificationHandler.current().schedule(new GenericEditEvent(EMPLOYEE_FORM_ENTRY_CATEGORY_KEY, SummaIndexManager.current().getEmployeeFormEntryCategoryClassIndex(), this));
  }

  public Iterator<? extends ElementUser> getPossibleElementUsers() {
    // Candidate users of a category are every element in the employee position class index.
    return SummaIndexManager.current().getEmployeePositionClassIndex().getAllElements();
  }

  @Override
  @NotNull
  public Map<String, Object> getPanelData() {
    Map<String, Object> data = super.getPanelData();
    // The list goes out converted by SarahServerUtil.convertToIdentifiableViewArrayList, not as
    // the persistent list itself.
    data.put("formEntries", SarahServerUtil.convertToIdentifiableViewArrayList(formEntries));
    data.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_FORM_ENTRY_CATEGORY).getTypeName());
    data.put("oid", getObjectID());
    UsageFactory.addUsageToPanelData(this, data);
    return data;
  }

  @Override
  public void setPanelData(Map<String, Object> data) {
    super.setPanelData(data);
    // The incoming value is cast unchecked to a list of entries. When Util.equals finds it matches
    // the stored list, nothing is changed or fired.
    List<EmployeeFormEntry> formEntries = (List<EmployeeFormEntry>) data.get("formEntries");
    if (!Util.equals(this.formEntries, formEntries)) {
      // The list is updated in place with clear and addAll, so the same persistent list object
      // stays in the field. Example: stored [A, B] and incoming [B, C] end as [B, C], followed by
      // one formEntryEdit change and one modified notification.
      this.formEntries.clear();
      this.formEntries.addAll(formEntries);
      IdentifiableDependencyManager.current().firePropertyChange(this, DefaultPropertyChangeEvent.createEditEvent(this, "formEntryEdit"));
      // fire modified events
      fireListenerModified();
    }
  }

  @Override
  public void register(ListenerRegistrationHelper helper) {
    // Registration covers the entries in the list at the time of the call.
    helper.registerAll(formEntries);
  }

  public void subjectKilled(PersistentListenerSubject subject) {
    // Only killed EmployeeFormEntry subjects are handled, and other subject types are ignored. The
    // entry is removed and a formEntryEdit change is fired, without the fireListenerModified call
    // that setPanelData makes.
    if(subject instanceof EmployeeFormEntry) {
      this.formEntries.remove(subject);
      IdentifiableDependencyManager.current().firePropertyChange(this, DefaultPropertyChangeEvent.createEditEvent(this, "formEntryEdit"));
    }
  }

    /** Hierarchy */

    @NotNull
    public NameData getType() {
        // The meta info type name is cast to NameData, so this throws ClassCastException if it is
        // of another kind.
        return (NameData) NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_FORM_ENTRY_CATEGORY).getTypeName();
    }

    public List<NameData> getPathToParent() {
        return getStringPathToRoot(this);
    }

    public Set<? extends UsageOwner> getUsedObjects() {
        // A fresh HashSet: duplicate entries collapse, and changes to the result do not touch
        // formEntries.
        return new HashSet<UsageOwner>(formEntries);
    }


    /** DP section */

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }

    //Basic DB operations
    @Override
    protected void addToIndex() {
      // The category joins the class index before the insert event is scheduled.
      super.addToIndex();
      // add this element to the index
      SummaIndexManager.current().getEmployeeFormEntryCategoryClassIndex().getOrAdd(this);
      NotificationHandler.current().schedule(new GenericInsertEvent(EMPLOYEE_FORM_ENTRY_CATEGORY_KEY, SummaIndexManager.current().getEmployeeFormEntryCategoryClassIndex(), this));
    }

    @Override
    protected void removeFromIndex() {
      super.removeFromIndex();
      // The remove event is scheduled while the category is still in the class index, and only
      // then is it removed.
      NotificationHandler.current().schedule(new GenericRemoveEvent(EMPLOYEE_FORM_ENTRY_CATEGORY_KEY, SummaIndexManager.current().getEmployeeFormEntryCategoryClassIndex(), this));
      // remove this element from the index
      SummaIndexManager.current().getEmployeeFormEntryCategoryClassIndex().remove(this);
    }

    /** Tree structure */

    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Categories accept no child nodes in the tree.
        return AddableChildrenConfig.empty();
    }

    /**
     * The entries of formEntries are added here to the copy, which newInstance starts with the
     * empty list from the no-arg constructor.
     */
    protected void configureNode(@NotNull CopyContext context, @NotNull Node newElement) {
      ((EmployeeFormEntryCategory) newElement).formEntries.addAll(formEntries);
    }

    protected void fillXMLElement2(LNElement element) {
      // Each entry becomes one FormEntry child, in list order, carrying only its object ID in
      // formEntryOID; duplicates in the list give duplicate children. The LNElement constructor
      // reads these children back.
      for(EmployeeFormEntry formEntry : formEntries) {
        LNElement formEntryElement = new LNElement("FormEntry");
        formEntryElement.setAttribute("formEntryOID", XMLUtil.toString(formEntry.getObjectID()));
        element.addChild(formEntryElement);
      }
    }

    @Override
    protected HierarchyElement newInstance(CopyContext context) {
        return new EmployeeFormEntryCategory();
    }

  public EmployeeFormEntryCategory() {
    super();
    // Each new category gets its own empty persistent list and the symbol from the node meta info.
    formEntries = new PersistentArrayList();
    setSymbol(NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_FORM_ENTRY_CATEGORY).getSymbol());
  }

/**
 * Employee form entry category XML constructor
 * @param element  XML representation of the Employee Form Entry Category bean
 */
  public EmployeeFormEntryCategory(LNElement element){
    super(element);
    // The list starts empty. The FormEntry children are captured now, but their IDs are resolved
    // only when the registered finalizer runs after construction.
    formEntries = new PersistentArrayList();
    final List<LNElement> formEntryElements = element.getChildren("FormEntry");
    XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableFinalizer<EmployeeFormEntryCategory>(this) {
      @Override
      protected void run(EmployeeFormEntryCategory identifiable) {
        // The list is read through readField in the transaction that is current when the finalizer
        // runs, not the one active during construction.
        Transaction transaction = Transaction.current();
        for(LNElement formElement : formEntryElements) {
          // Each formEntryOID attribute is resolved and cast to EmployeeFormEntry, then appended
          // in document order.
          EmployeeFormEntry formEntry = (EmployeeFormEntry) XMLRestoreContext.getIdentifiableThrowRuntimeException(formElement, "formEntryOID");
          ((PersistentList)identifiable.readField(formEntriesIndex, transaction)).add(formEntry);
        }
      }
    });
  }


  /**
   * Accessor to the list of {@link EmployeeFormEntry}s.
   * @return  An immutable list of Employee forms
   */
  public List<EmployeeFormEntry> getFormEntries(){
    // A read-only view over the live list: attempts to change it throw
    // UnsupportedOperationException, and later changes to formEntries show through.
    return Collections.unmodifiableList(formEntries);
  }



	/**
	 * Changed in place by setPanelData, subjectKilled, configureNode and the import finalizer, and
	 * reached by the persistence layer at absolute index 11.
	 */
	private PersistentList<EmployeeFormEntry> formEntries;
	/**
	 * Relative index; readField and writeField add the fixed base 11.
	 */
	private static int formEntriesIndex = 0;
	private static int ownFieldCount = 1;

	@Override
	public Object _ln_getFieldValue(int ln_fieldIndex) {
		try {
			// Indexes below 11 go to TaskableNode, 11 maps to formEntries, and higher ones throw.
			// Example: readField(formEntriesIndex) asks for 0 + 11 = 11, which lands on case 0.
			if (ln_fieldIndex < 11) {
				return super._ln_getFieldValue(ln_fieldIndex);
			} else {
				switch (ln_fieldIndex - 11) {
				case 0:
					return formEntries;
				}
			}
			throw new IllegalStateException("wrong index: " + ln_fieldIndex);
		} catch (IllegalStateException ise) {
			// passThroughError returns the exception unchanged, so the same IllegalStateException
			// is rethrown.
			throw passThroughError(ise);
		}
	}

	@Override
	public void _ln_setFieldValue(int ln_fieldIndex, Object ln_newValue) {
		try {
			// Same split as the getter; the unchecked cast does not check element types.
			if (ln_fieldIndex < 11) {
				super._ln_setFieldValue(ln_fieldIndex, ln_newValue);
				return;
			}
			switch (ln_fieldIndex - 11) {
			case 0: {
				formEntries = (PersistentList<EmployeeFormEntry>) ln_newValue;
				break;
			}
			default:
				throw new IllegalStateException("wrong index: " + ln_fieldIndex);
			}
		} catch (IllegalStateException ise) {
			throw passThroughError(ise);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// The fixed base 11 plus one own field, 11 + 1 = 12; it must move together with the base
		// used in every _ln_ method and in readField and writeField.
		return 12;
	}

	@Override
	public String _ln_getFieldName(int ln_fieldIndex) {
		try {
			if (ln_fieldIndex < 11) {
				return super._ln_getFieldName(ln_fieldIndex);
			} else {
				switch (ln_fieldIndex - 11) {
				case 0:
					return "formEntries";
				}
			}
			throw new IllegalStateException("wrong index: " + ln_fieldIndex);
		} catch (IllegalStateException ise) {
			throw passThroughError(ise);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int ln_fieldIndex) {
		try {
			if (ln_fieldIndex < 11) {
				return super._ln_isSwappedField(ln_fieldIndex);
			} else {
				switch (ln_fieldIndex - 11) {
				case 0:
					// formEntries is an ordinary field, not swap data.
					return false;
				}
			}
			throw new IllegalStateException("wrong index: " + ln_fieldIndex);
		} catch (IllegalStateException ise) {
			throw passThroughError(ise);
		}
	}

	private Object readField(int ownFieldIndex, Transaction tx) {
		return _ln_getChangeManager(tx).getFieldValue(this, ownFieldIndex + 11, tx);
	}

	private void writeField(Object newValue, int ownFieldIndex, Transaction tx) {
		_ln_getChangeManager(tx).setFieldValue(this, ownFieldIndex + 11, newValue, tx);
	}

	private Object readSwapField(int ownFieldIndex, Transaction tx) {
		// Swap offsets come from super._ln_getFieldCount() at call time, not from the fixed base
		// 11.
		return tx.readSwapData(this, ownFieldIndex + super._ln_getFieldCount());
	}

	private void writeSwapField(Object newSwapValue, int ownFieldIndex, Transaction tx) {
		tx.writeSwapData(this, ownFieldIndex + super._ln_getFieldCount(), (Data) newSwapValue);
	}

	public EmployeeFormEntryCategory(LogConstructorElement logConstructorArgument) {
		// Unlike the no-argument and XML constructors, these leave formEntries unassigned; within
		// this class it is set here only through _ln_setFieldValue.
		super(logConstructorArgument);
	}

	public EmployeeFormEntryCategory(InstanceConstructorElement instanceConstructorArgument) {
		super(instanceConstructorArgument);
	}

	private static IllegalStateException passThroughError(IllegalStateException ise) {
		// Returns its argument unchanged, so each catch rethrows the exception it caught.
		return ise;
	}

}
