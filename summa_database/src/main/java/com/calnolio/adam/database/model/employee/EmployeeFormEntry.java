/*
 * Defines a persistent tree node that holds one rich-text description, stored as a
 * PersistentMediaDocument in its single own field and read and written in the current transaction
 * through readField and writeField. The description goes to the client through getPanelData and
 * doCreateTreeDataNode and comes back through setPanelData. It is written to XML by
 * fillXMLElement2 and rebuilt from XML by the LNElement constructor. It is copied when the entry
 * is duplicated and deleted in doKill. Lifecycle hooks keep the entry in its SummaIndexManager
 * class index and schedule insert, edit and remove events under EMPLOYEE_FORM_ENTRY_KEY.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.database.model.employee.generators.GenericEditEvent;
import com.calnolio.adam.database.model.employee.generators.GenericInsertEvent;
import com.calnolio.adam.database.model.employee.generators.GenericRemoveEvent;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.DatabaseAccess;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

@Persistent
public class EmployeeFormEntry extends Node implements PersistentListenerSubject, UsageOwner, DefaultObjectGraphMember {

  /**
   * Class-wide key attached to each insert, edit and remove event this class schedules.
   */
  public static NotificationKey EMPLOYEE_FORM_ENTRY_KEY = new ClassNotificationKey(EmployeeFormEntry.class.getName());

  /**
   * Client section class names handed to DPSectionJavaClassNameInfo.create; the class is named by
   * string only, so a rename on the client side is not caught at compile time.
   */
  private static String[] dpSectionClassNames = new String[] {"com.calnolio.adam.client.sections.employee.EmployeeFormEntryDPSection"};

  /**
   * The name must be a NameData instance or the cast throws ClassCastException. The path string
   * becomes a MediaDocument, which updateBy merges into whatever document the new entry holds,
   * under its object ID. A current transaction is required.
   */
  public static EmployeeFormEntry testInstance(Name entryNumber, String filePath) {
    Transaction transaction = Transaction.current();
    EmployeeFormEntry entry = new EmployeeFormEntry();
    entry.setName((NameData) entryNumber);
    MediaDocument doc = MediaDocument.fromString(filePath, false);
    entry.writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) entry.readField(descriptionIndex, transaction), doc, entry.getObjectID()), descriptionIndex, transaction);
    return entry;
  }

  @Override
   public NodeID getNodeID(){
      return NodeIDs.EMPLOYEE_FORM_ENTRY;
   }

  @Override
  @NotNull
  public Map<String, Object> getPanelData() {
    Transaction transaction = Transaction.current();
    Map<String, Object> data = super.getPanelData();
    // A null description field becomes an empty MediaDocument instead of being passed on as null.
    MediaDocument mDoc = this.readField(descriptionIndex, transaction) == null ? new MediaDocument() : ((PersistentMediaDocument) readField(descriptionIndex, transaction)).createMediaDocument();
    data.put("mediaDocument",mDoc);
    // key_type carries the type name from the node meta info and oid the object ID, alongside the
    // base panel data.
    data.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_FORM_ENTRY).getTypeName());
    data.put("oid", getObjectID());
    UsageFactory.addUsageToPanelData(this, data);
    return data;
  }

  @Override
  public void setPanelData(Map<String, Object> data) {
    Transaction transaction = Transaction.current();
    super.setPanelData(data);
    // The mediaDocument value must be a MediaDocument or the cast throws. Super runs first, so
    // base fields are applied before updateBy merges the document into the stored one and the
    // result replaces the field.
    MediaDocument mDoc =  (MediaDocument)data.get("mediaDocument");
    writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(descriptionIndex, transaction), mDoc, getObjectID()), descriptionIndex, transaction);
  }

  //Listener Stuff
  @Override
  public void scheduleModelEditEvent() {
    // Super always runs. Only the class-specific edit event is skipped for entries newly created
    // in this database access or being killed; those cases are reported by the insert and remove
    // events from addToIndex and removeFromIndex.
    super.scheduleModelEditEvent();
    if ( DatabaseAccess.current().isNewCreated(this)) {
      // do nothing when creating elements
      return;
    }
    if (isKillingInProgress()) {
      // do nothing while the element is being killed
      return;
    }
    NotificationHandler.current().schedule(new GenericEditEvent(EMPLOYEE_FORM_ENTRY_KEY, SummaIndexManager.current().getEmployeeFormEntryClassIndex(), this));
  }

  /**
   * Candidate users are every element in the EmployeeFormEntryCategory class index, not only
   * categories that contain this entry.
   */
  public Iterator<? extends ElementUser> getPossibleElementUsers() {
    return SummaIndexManager.current().getEmployeeFormEntryCategoryClassIndex().getAllElements();
  }

  @Override
  protected void doKill(Set<OptionalStructureChangeHint> optionalStructureChangeHints) {
    Transaction transaction = Transaction.current();
    // After the base kill, the stored document is passed to PersistentMediaDocument.delete and its
    // return value is written back into the field.
    super.doKill(optionalStructureChangeHints);
    PersistentMediaDocument persistentMediaDocument =  (PersistentMediaDocument) readField(descriptionIndex, transaction);
    writeField(PersistentMediaDocument.delete(persistentMediaDocument), descriptionIndex, transaction);
  }


  @Override
  protected void addToIndex() {
    // The entry joins the class index before the insert event is scheduled.
    super.addToIndex();
    // add this element to the index
    SummaIndexManager.current().getEmployeeFormEntryClassIndex().getOrAdd(this);
    NotificationHandler.current().schedule(new GenericInsertEvent(EMPLOYEE_FORM_ENTRY_KEY, SummaIndexManager.current().getEmployeeFormEntryClassIndex(), this));
  }

  @Override
  protected void removeFromIndex() {
    super.removeFromIndex();
    // The order is reversed here: the remove event is scheduled while the entry is still in the
    // class index, and only then is it removed.
    NotificationHandler.current().schedule(new GenericRemoveEvent(EMPLOYEE_FORM_ENTRY_KEY, SummaIndexManager.current().getEmployeeFormEntryClassIndex(), this));
    // remove this element from the index
    SummaIndexManager.current().getEmployeeFormEntryClassIndex().remove(this);
  }

  @Override
  protected TreeDataNode doCreateTreeDataNode() {
    Transaction transaction = Transaction.current();
    TreeDataNode node = super.doCreateTreeDataNode();

    // Same null handling as getPanelData.
    MediaDocument mDoc = this.readField(descriptionIndex, transaction) == null ? new MediaDocument() : ((PersistentMediaDocument) readField(descriptionIndex, transaction)).createMediaDocument();
    node.setUserObject("mediaDocument", mDoc);
    return node;
  }

    /** DP section */
    
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames()   {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }
    /** Tree structure */

    protected AddableChildrenConfig getAddableChildrenConfig() {
      // Entries accept no child nodes.
      return AddableChildrenConfig.empty();
    }

    protected void configureNode(@NotNull CopyContext context, @NotNull Node newElement) {
      // newElement must be an EmployeeFormEntry. A copy of this document, owned by the new
      // element's object ID, replaces the document its copy constructor already stored.
      Transaction tx = Transaction.current();
      ((EmployeeFormEntry)newElement).writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) this.readField(descriptionIndex, tx), newElement.getObjectID()), descriptionIndex, tx);
    }

    protected void fillXMLElement2(LNElement element) {
      // Writes under the name description, the name the LNElement constructor reads back.
      Transaction tx = Transaction.current();
        // This code handles Persistent documents.

        PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument) readField(descriptionIndex, tx), "description");
    }

    protected HierarchyElement newInstance(CopyContext context) {
        // The copy constructor duplicates the name and the document.
        return new EmployeeFormEntry(this);
    }

  /**
   * Copy constructor
   */
  public EmployeeFormEntry(EmployeeFormEntry copyFrom){
    super();
    Transaction transaction = Transaction.current();
    // The name is copied with setNameWithoutFiring, and the document is copied under this object's
    // own ID rather than shared. Unlike the no-argument constructor, no symbol is set.
    setNameWithoutFiring(copyFrom.getNameData());
    // This code handles Persistent documents.
    writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) copyFrom.readField(descriptionIndex, transaction), getObjectID()), descriptionIndex, transaction);
  }


  public EmployeeFormEntry() {
      super();
      setSymbol(NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_FORM_ENTRY).getSymbol());
    }

  public EmployeeFormEntry(LNElement element) {
    super(element);
    Transaction transaction = Transaction.current();
    // Rebuilds the document from the description child written by fillXMLElement2, with null as
    // third argument and this object's ID as owner.
    writeField(PersistentMediaDocument.fromXMLElement(element, "description", null, getObjectID()), descriptionIndex, transaction);
  }



	PersistentMediaDocument getPersistentDocument(){
		Transaction transaction = Transaction.current();
		// Package-private read in the current transaction; the result may be null.
		return (PersistentMediaDocument) readField(descriptionIndex, transaction);
	}

	/**
	 * Reached by this class through readField and writeField with descriptionIndex, and by the
	 * persistence layer through the _ln_ methods at absolute index 10.
	 */
	private PersistentMediaDocument description;
	/**
	 * Relative index; readField and writeField add the fixed base 10.
	 */
	private static int descriptionIndex = 0;
	private static int ownFieldCount = 1;

	@Override
	public Object _ln_getFieldValue(int ln_fieldIndex) {
		try {
			// Indexes below 10 go to Node, 10 maps to description, and higher ones fall out of the
			// switch into the exception. Example: readField(descriptionIndex) asks for 0 + 10 =
			// 10, which lands on case 0.
			if (ln_fieldIndex < 10) {
				return super._ln_getFieldValue(ln_fieldIndex);
			} else {
				switch (ln_fieldIndex - 10) {
				case 0:
					return description;
				}
			}
			throw new IllegalStateException("wrong index: " + ln_fieldIndex);
		} catch (IllegalStateException ise) {
			throw passThroughError(ise);
		}
	}

	@Override
	public void _ln_setFieldValue(int ln_fieldIndex, Object ln_newValue) {
		try {
			// Same split as the getter; a value that is not a PersistentMediaDocument makes the
			// cast throw ClassCastException.
			if (ln_fieldIndex < 10) {
				super._ln_setFieldValue(ln_fieldIndex, ln_newValue);
				return;
			}
			switch (ln_fieldIndex - 10) {
			case 0: {
				description = (PersistentMediaDocument) ln_newValue;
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
		// The fixed base 10 plus one own field; it must move together with the base used in every
		// _ln_ method and in readField and writeField.
		return 11;
	}

	@Override
	public String _ln_getFieldName(int ln_fieldIndex) {
		try {
			if (ln_fieldIndex < 10) {
				return super._ln_getFieldName(ln_fieldIndex);
			} else {
				switch (ln_fieldIndex - 10) {
				case 0:
					return "description";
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
			if (ln_fieldIndex < 10) {
				return super._ln_isSwappedField(ln_fieldIndex);
			} else {
				switch (ln_fieldIndex - 10) {
				case 0:
					// description is an ordinary field, not swap data.
					return false;
				}
			}
			throw new IllegalStateException("wrong index: " + ln_fieldIndex);
		} catch (IllegalStateException ise) {
			throw passThroughError(ise);
		}
	}

	private Object readField(int ownFieldIndex, Transaction tx) {
		return _ln_getChangeManager(tx).getFieldValue(this, ownFieldIndex + 10, tx);
	}

	private void writeField(Object newValue, int ownFieldIndex, Transaction tx) {
		_ln_getChangeManager(tx).setFieldValue(this, ownFieldIndex + 10, newValue, tx);
	}

	private Object readSwapField(int ownFieldIndex, Transaction tx) {
		// Swap offsets come from super._ln_getFieldCount() at call time, not from the fixed base
		// 10.
		return tx.readSwapData(this, ownFieldIndex + super._ln_getFieldCount());
	}

	private void writeSwapField(Object newSwapValue, int ownFieldIndex, Transaction tx) {
		tx.writeSwapData(this, ownFieldIndex + super._ln_getFieldCount(), (Data) newSwapValue);
	}

	public EmployeeFormEntry(LogConstructorElement logConstructorArgument) {
		// Restoring constructors only delegate to Node; description is not assigned here.
		super(logConstructorArgument);
	}

	public EmployeeFormEntry(InstanceConstructorElement instanceConstructorArgument) {
		super(instanceConstructorArgument);
	}

	private static IllegalStateException passThroughError(IllegalStateException ise) {
		// Returns its argument unchanged, so each catch rethrows the exception it caught,
		// including one from the superclass.
		return ise;
	}

}
