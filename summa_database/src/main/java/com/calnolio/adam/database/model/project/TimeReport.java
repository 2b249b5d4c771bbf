/*
 * Holds one user's time report for one month as a persistent tree node, with one row per day. Its
 * own fields are read and written through the current Transaction's change manager, using small
 * indexes that getField and setField shift past the 11 inherited fields. A report is either built
 * from a Month, which creates the day rows and takes the current user, or restored from the XML
 * that fillXMLElement2 writes. When the referenced user is killed, subjectKilled keeps that user's
 * name in userName, and every getter, panel and XML path falls back to that name while the user is
 * null. Panel data exchanges rows as containers matched by position, and copying is refused.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.timereport.TimeReportRowContainer;
import com.calnolio.adam.shared.timereport.UserAndMonthTreeDataNode;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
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

public class TimeReport extends TaskableNode implements PersistentListener, DefaultObjectGraphMember {
    private User user;
    private Name userName;
    private int month;
    private boolean legacy;
    private PersistentList<TimeReportRow> rows;
    
    /**
     * These are positions among this class's own fields, not absolute indexes: getField adds 11,
     * so monthIndex 2 becomes field 13, which _ln_getFieldValue maps back to case 2, month.
     */
    private static int userIndex;
    private static int userNameIndex;
    private static int monthIndex;
    private static int legacyIndex;
    private static int rowsIndex;
    private static int spareIndex;
    
    static {
        userIndex = 0;
        userNameIndex = 1;
        monthIndex = 2;
        legacyIndex = 3;
        rowsIndex = 4;
        spareIndex = 5;
    }

    /**
     * Constructor
     *
     * @param month Month of the time report
     */
    public TimeReport(Month month) {
        // The rows list is set before createRows because createRows appends to it, and setUser
        // also fires a listener change.
        super();
        Transaction txn = Transaction.current();
        
        setField(new PersistentArrayList(), rowsIndex, txn);
        
        setField(Integer.valueOf(month.toPersistent()), monthIndex, txn);

        setUser(UserModel.currentUser());
        
        // One row is added per day, numbered from 0, so a 30-day month gets rows 0 to 29.
        createRows(month);

        setSymbol(Symbol.EDIT_16);
        setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        
        // New reports are never legacy, while restored ones default to legacy (see the XML
        // constructor).
        setField(Boolean.FALSE, legacyIndex, txn);
    }

    /**
     * Constructor restoring a time report from XML
     */
    public TimeReport(LNElement xml) {
    	super(xml);
        Transaction txn = Transaction.current();

        setField(new PersistentArrayList(), rowsIndex, txn);
        
        // XML without an isLegacy attribute restores as legacy, because the default passed here is
        // true.
        setField(Boolean.valueOf(XMLUtil.getBoolean(xml, "isLegacy", true)), legacyIndex, txn);
        // The empty rows list must exist first because restoreFromXML appends each restored row to
        // it.
        restoreFromXML(xml);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.TIMEREPORT;
    }

    @Override
    public String getNameAsString() {
        Transaction txn = Transaction.current();
        if (getField(userIndex, txn) == null) {
            // With no user reference, the stored fallback name is used, giving text such as the
            // user's name, then " - ", then the month name.
            return getField(userNameIndex, txn) + " - " + MonthFactory.createMonth((Integer)getField(monthIndex, txn)).getName();
        } else {
            return ((User) getField(userIndex, txn)).getNameAsString() + " - " + MonthFactory.createMonth((Integer)getField(monthIndex, txn)).getName();
        }
    }

    @NotNull
    @Override
    public NameData getNameData() {
        Transaction txn = Transaction.current();
        if (getField(userIndex, txn) == null) {
            // The name is built like getNameAsString, using the fallback name when the user
            // reference is null.
            return (NameData) Name.valueOf(getField(userNameIndex, txn) + " - " + MonthFactory.createMonth((Integer)getField(monthIndex, txn)).getName());
        } else {
            return (NameData) Name.valueOf(((User) getField(userIndex, txn)).getName().stringValue() + " - " + MonthFactory.createMonth((Integer)getField(monthIndex, txn)).getName());
        }
    }

    public boolean isCustomizable() {
        return false;
    }

    public Name getUserName() {
        Transaction txn = Transaction.current();
        if (getField(userIndex, txn) == null) {
            // This is the name saved by subjectKilled or restored from the XML userName attribute.
            return (Name)getField(userNameIndex, txn);
        } else {
            return ((User) getField(userIndex, txn)).getName(); 
        }
    }
    
    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
    	Transaction txn = Transaction.current();
        Map<String, Object> layoutDataMap = super.getPanelData();
        // The month is stored as its persistent integer form and turned back into a Month on each
        // read.
        layoutDataMap.put("time_month", MonthFactory.createMonth((Integer)getField(monthIndex, txn)));
        if (getField(userIndex, txn) == null) {
            // User was deleted or doesn't exist at all
            layoutDataMap.put("time_user", new IdentifiableView((NameData)getField(userNameIndex, txn), null));

            // Without a user, the open-projects list is empty.
            layoutDataMap.put("openProjects", Collections.emptyList());
        } else {
        	layoutDataMap.put("time_user", ((User) getField(userIndex, txn)).createIdentifiableView());
            layoutDataMap.put("openProjects", Project.getOpenProjects((User) getField(userIndex, txn), false));
        }
        // Containers keep row order, so position i in time_rowList is row i of the report, which
        // setPanelData relies on.
        List<TimeReportRowContainer> timeRowList = new ArrayList<TimeReportRowContainer>(((PersistentList<TimeReportRow>) getField(rowsIndex, txn)).size());
        for (TimeReportRow row : (PersistentList<TimeReportRow>) getField(rowsIndex, txn)) {
        	timeRowList.add(row.createContainer());
        }
        layoutDataMap.put("time_rowList", timeRowList);
        return layoutDataMap;
    }
    
    @Override
    public void setPanelData(Map<String, Object> layoutDataMap) {
    	Transaction txn = Transaction.current();
        super.setPanelData(layoutDataMap);

        // Each incoming container updates the stored row at the same index, so the list must not
        // be longer than the stored rows, and a missing time_rowList entry fails on size().
        List<TimeReportRowContainer> timeRowList = (List<TimeReportRowContainer>)layoutDataMap.get("time_rowList");
        for (int i = 0; i < timeRowList.size(); i++) {
        	TimeReportRowContainer tmpRow = timeRowList.get(i);
            ((PersistentList<TimeReportRow>) getField(rowsIndex, txn)).get(i).updateFromContainer(tmpRow);
        }
    }

    @Override
    public boolean isCopyable() {
        return false;
    }

    public User getUser() {
        Transaction txn = Transaction.current();
        return (User) getField(userIndex, txn);
    }
    
	@Override
	public void register(final ListenerRegistrationHelper helper) {
		Transaction txn = Transaction.current();
		// This registers the report against the user it currently references, which lets
		// subjectKilled be called for that user.
		helper.register((User) getField(userIndex, txn));
	}

    public void subjectKilled(PersistentListenerSubject subject) {
    	Transaction txn = Transaction.current();
    	
        // This acts only when the killed subject is this report's user. The name is copied before
        // setUser(null) clears the reference, so that name getters and XML export still have a
        // name afterwards.
        if(Util.equals((User) getField(userIndex, txn), subject)) {
            setField(((User) getField(userIndex, txn)).getName(), userNameIndex, txn);
            setUser(null);
        }
    }
    
    @Override
    protected HierarchyElement newInstance(CopyContext ctx) {
        // Copy support is refused outright, matching isCopyable returning false.
        throw new UnsupportedOperationException();
    }

    protected void configureNode(@NotNull CopyContext ctx, @NotNull Node copy) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
    	Transaction txn = Transaction.current();
        // Each row's project assignments are killed before the superclass kills the node itself.
        for (final TimeReportRow row : (PersistentList<TimeReportRow>) getField(rowsIndex, txn)) {
            row.killAllProjectAssignments();
        }

        // Kill myself
        super.doKill(hints);
    }
    
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		// The legacy flag selects which of the two section class names is returned.
		return DPSectionJavaClassNameInfo.create(true,
				new String[] { legacy ?
				"com.calnolio.adam.client.sections.project.LegacyTimeReportDPSection" : 
			    "com.calnolio.adam.client.sections.project.DefaultTimeReportDPSection" });
	}

    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.empty();
    }

    @Override
    protected TreeDataNode doCreateTreeDataNode() {
        // The tree node carries the user name and month from the getters, and a task count taken
        // from getTaskNodes.
        return new UserAndMonthTreeDataNode(
                        getObjectID(),
                        getNameData(),
                        getClass().getName(),
                        getUserName(),
                        getMonth(),
                        IdentifiableUtil.getURIPath(this),
                        TaskableComponentConfiguration.create(getTaskNodes().size()));
    }
    
    /**
     * This rebuilds a Month from the stored integer on each call.
     */
    Month getMonth() {
    	Transaction txn = Transaction.current();
        return MonthFactory.createMonth((Integer)getField(monthIndex, txn));
    }
    
    boolean isLegacy() {
    	return legacy;
    }
    
    /**
     * Set the user
     *
     * @param user User
     */
    private void setUser(User user) {
    	Transaction txn = Transaction.current();
        setField(user, userIndex, txn);
        // The field is written before fireListenerModified, so anything reacting to that call sees
        // the new user.
        fireListenerModified();
    }

    /**
     * Create rows for whole month
     *
     * @param month Month
     */
    private void createRows(Month month) {
    	Transaction txn = Transaction.current();
        // The loop runs once per day of the month, and each row gets its zero-based day index.
        for (int i = 0; i < month.getDayCount(); i++) {
        	((PersistentList<TimeReportRow>) getField(rowsIndex, txn)).add(new TimeReportRow(this, i));
        }
    }

    protected void fillXMLElement2(LNElement element) {
    	Transaction txn = Transaction.current();
        // Store user if existent, name if user was deleted. We have the username as a backup in case the user was deleted.
        if (getField(userIndex, txn) != null) {
            // A live user is saved only by object ID, and the name is saved only when the user is
            // gone; restoreFromXML reads them back in the same either-or way.
            element.setAttribute("userOID", XMLUtil.toString(((User) getField(userIndex, txn)).getObjectID()));
        } else {
            element.setAttribute("userName", XMLUtil.toString(((Name) getField(userNameIndex, txn)).stringValue()));
        }
        // The month is written as its persistent integer, the same value the constructor stored.
        element.setAttribute("month", XMLUtil.toString(((Integer) getField(monthIndex, txn)).intValue()));
        element.setAttribute("isLegacy", XMLUtil.toString(legacy));

        // The rows go under a single Rows child in list order, and that order is what
        // restoreFromXML uses as the day position.
        LNElement rowsXml = new LNElement("Rows");
        element.addChild(rowsXml);
        for (TimeReportRow row : (PersistentList<TimeReportRow>) getField(rowsIndex, txn)) {
            rowsXml.addChild(row.toXMLElement());
        }
    }

    /**
     * Restore attributes from an xml
     *
     * @param xml LNElement
     */
    private void restoreFromXML(LNElement xml) {
    	Transaction txn = Transaction.current();
        long userOID = XMLUtil.getLong(xml, "userOID");
        // A userOID of 0 is treated as no user, so the userName attribute is read instead.
        if (userOID != 0) {
            setUser((User) XMLRestoreContext.getIdentifiableThrowRuntimeException(xml, "userOID"));
        } else {
            // use only the name; this is the "backup" for deleted users
            setField(Name.valueOf(XMLUtil.getString(xml, "userName")), userNameIndex, txn);
        }
        setField(Integer.valueOf(XMLUtil.getInteger(xml, "month")), monthIndex, txn);

        // A Rows child is required here, and its children are restored in document order.
        List<LNElement> rows = xml.getChild("Rows").getChildren();
        for (int i = 0; i < rows.size(); i++) {
            LNElement row = rows.get(i);
            // Rows without project assignments get their day in month written explicitly
            if (row.getChildren("TimeReportProjectAssignment").isEmpty()) {
                // The dayInMonth value is the row's position, so the third row gets 2, matching
                // createRows numbering from 0.
                row.setAttribute("dayInMonth", XMLUtil.toString(i));
            }
            TimeReportRow tmpRow = new TimeReportRow(this, row);
            ((PersistentList<TimeReportRow>) getField(rowsIndex, txn)).add(tmpRow);
        }
    }
    
	/**
	 * These constructors only pass the element on to the superclass and set none of this class's
	 * fields.
	 */
	public TimeReport(LogConstructorElement xml) {
		super(xml);
	}
	
	public TimeReport(InstanceConstructorElement xml) {
		super(xml);
	}
    


public Object _ln_getFieldValue(int ix) { 
  // Indexes 0 to 10 belong to the superclass, and 11 to 15 map to this class's five fields; for
  // example, 14 gives case 3, legacy.
  if (ix < 11) return super._ln_getFieldValue(ix);
  switch (ix - 11) {
      case 0: return user;
      case 1: return userName;
      case 2: return month;
      case 3: return legacy;
      case 4: return rows;
      default: throw new IllegalStateException("wrong index: "+ix);
  }
}

public void _ln_setFieldValue(int ix, Object val) { 
  if (ix < 11) {
    super._ln_setFieldValue(ix, val);
    return;
  }
  switch (ix - 11) {
      case 0: user = (com.calnolio.user.database.model.User)val; break;
      case 1: userName = (ln.base_data.text.Name)val; break;
      // The Integer value is unboxed into the int field, so a null value here would fail.
      case 2: month = (java.lang.Integer)val; break;
      case 3: legacy = (java.lang.Boolean)val; break;
      case 4: rows = (ln.imdb.persistent.collections.PersistentList)val; break;
      default: throw new IllegalStateException("wrong index: "+ix);
  }
}

public int _ln_getFieldCount() {
  // The count is 16, which is the 11 inherited fields plus the five declared here.
  return 16;
}

public String _ln_getFieldName(int ix) {
  if (ix < 11) return super._ln_getFieldName(ix);
  switch (ix - 11) {
     case 0: return "user";
     case 1: return "userName";
     case 2: return "month";
     // The persisted names differ from the Java names for two fields: legacy is stored as isLegacy
     // and rows as rowList.
     case 3: return "isLegacy";
     case 4: return "rowList";
     default: throw new IllegalStateException("wrong index: "+ix);
  } 
}

/**
 * None of this class's own fields is marked as swapped.
 */
public boolean _ln_isSwappedField(int ix) {
  if (ix < 11) return super._ln_isSwappedField(ix);
  switch (ix - 11) {
      case 0: return false;
      case 1: return false;
      case 2: return false;
      case 3: return false;
      case 4: return false;
      default: throw new IllegalStateException("wrong index: "+ix);
  }
}

private Object getField(int ix, Transaction txn) {
  // The offset of 11 turns a local index such as rowsIndex 4 into absolute field 15 before asking
  // the change manager.
  return _ln_getChangeManager(txn).getFieldValue(this, ix + 11, txn);
}

private void setField(Object v, int ix, Transaction txn) {
  _ln_getChangeManager(txn).setFieldValue(this, ix + 11, v, txn);
}

private Object getSwapData(int ix, Transaction txn) {
  // Swap data is keyed by the superclass field count plus the local index, instead of the fixed 11
  // that getField uses.
  return (Object)txn.readSwapData(this, ix + super._ln_getFieldCount());
}

private void setSwapData(Object val, int ix, Transaction txn) {
  txn.writeSwapData(this, ix + super._ln_getFieldCount(), (Data)val);
}

private static UnsupportedOperationException rethrow(UnsupportedOperationException ex) {
  return ex;
}

}
