/*
 * Models a task tree. Each node is either a leaf task with its own status and deadline, or a
 * folder whose done state and deadline come from its children. Children are kept in a list sorted
 * by name when sortChildren is set, and each child points back to its parent. New ids come from
 * the Root at the top, reached by following parent links through nextId. toPersistent writes the
 * whole subtree as nested StatusElement XML elements, and the Root string constructor reads it
 * back, loading each child recursively.
 */
package com.calnolio.adam.shared;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Equality and hashing use only the id, while ordering uses the name, so two elements with the
 * same name sort next to each other but stay distinct.
 */
public class StatusElement implements Serializable, FormatableNode, Comparable<StatusElement> {

	public static final String STATUS_OPEN = "open";
	public static final String STATUS_DONE = "done";

	/**
	 * Ids are assigned only by addChild; elements attached through setChildren or loaded from XML
	 * keep the id they already carry.
	 */
	private long id;
	private String name;
	private String responsable;
	private String description;
	/**
	 * Never null; Date.NIL means no deadline. Folders ignore this field and derive their deadline
	 * from their children instead.
	 */
	private @NotNull Date deadLine = Date.NIL;
	private String status;
	private List<StatusElement> children;
	private StatusElement parent;
	private boolean folder;
	/**
	 * When false, children stay in insertion order; the flag is saved and loaded with the tree.
	 */
	private boolean sortChildren = true;
	private boolean markedAsCut = false;

	public StatusElement(String name, boolean folder) {
		this.name = name;
		this.folder = folder;
	}

	private StatusElement(LNElement element) {
		loadFromXml(element);
	}

	public int getRowFormatID() {

		Date deadLine = getDeadLine();

		int redFormatId = folder ? Resources.FORMAT_FOLDER_4_STANDARD_RED : Resources.FORMAT_CONTENT_RED;
		int blueFormatId = folder ? Resources.FORMAT_FOLDER_4_STANDARD : Resources.FORMAT_CONTENT_BLUE;

		// A row is red only when the element is not done, has a deadline, and today is not before
		// the day after that deadline. Example: with a deadline on the 10th, the row is still blue
		// on the 10th and turns red on the 11th.
		if (isDone()|| deadLine.isNIL() || Date.today().isBefore((Date) deadLine.add(Days.valueOf(1)))) {
			return blueFormatId;
		}else {
			return redFormatId;
		}
		
	}

	@Override
	public @NotNull Symbol getSymbol() {
		return folder ? Symbol.FOLDER_16 : Symbol.BULLET_GREEN_16;
	}

	public void setName(String name) {
		this.name = name;
		// A new name can move this element within the parent's name-sorted list, so the parent
		// re-sorts.
		if (parent != null) {
			parent.sortChildList();
		}
	}
	
	public void setResponsable(String responsable) {
		this.responsable = responsable;
	}
	
	public void setDeadLine(@NotNull Date deadLine) {
		this.deadLine = deadLine;
	}
	
	public String getName() {
		return name;
	}
	
	public String getResponsable() {
		return responsable;
	}
	
	/**
	 * For folders, the latest deadline of all children.
	 */
	public @NotNull Date getDeadLine() {
		// Recursive: nested folders report their own derived deadline, so the result is the latest
		// non-NIL deadline anywhere below; it is NIL when no leaf below has one.
		if (folder) {
			Date latestDeadLineInFuture = Date.NIL;
			if (children != null) {
				for (StatusElement statusElement : children) {
					if (!statusElement.getDeadLine().isNIL()) {
						if(latestDeadLineInFuture.isNIL() || statusElement.getDeadLine().isAfter(latestDeadLineInFuture)) {
							latestDeadLineInFuture = statusElement.getDeadLine();
						}
					}
				}
			}
			
			return latestDeadLineInFuture;
		}
		return deadLine;
	}
	
	public void setMarkedAsCut(boolean markedAsCut) {
		this.markedAsCut = markedAsCut;
	}
	
	public boolean isMarkedAsCut() {
		return markedAsCut;
	}
	
	public String getStatus() {
		return status;
	}
	
	public boolean isFolder() {
		return folder;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String text) {
		this.description = text;
	}
	
	public StatusElement getParent() {
		return parent;
	}
	
	public int getChildCount() {
		return children != null ? children.size() : 0;
	}

	public boolean isRoot() {
		return false;
	}
	
	public boolean isDone() {
		// A folder is done when every child is done, which includes a folder with no children. A
		// leaf is done only when its status is STATUS_DONE, so a null status counts as open.
		if (folder) {
			if (children == null) {
				return true;
			}
			for (StatusElement statusElement : children) {
				if (statusElement.isDone() == false) {
					return false;
				}
			}
			return true;
		}
		return STATUS_DONE.equals(status);
	}

	public boolean isHalfDone() {
		// Unlike isDone, a folder with no children is not half done; a folder becomes half done as
		// soon as any leaf below it is done.
		if (folder) {
			if (children == null) {
				return false;
			}
			for (StatusElement statusElement : children) {
				if (statusElement.isHalfDone()) {
					return true;
				}
			}
			return false;
		}
		return STATUS_DONE.equals(status);
	}

	public void setDone(boolean value) {
		// Only leaves hold a status; a folder's state is derived from its children, so setting it
		// throws.
		if (folder)
			throw new IllegalArgumentException("not allowed for folder: " + value);
		if (value)
			status = STATUS_DONE;
		else
			status = STATUS_OPEN;
	}

	public void addChild(StatusElement child) {
		// Takes a fresh id from the Root before attaching, so this element must already be linked
		// to a Root through its parents.
		child.id = nextId();
		attachChild(child);
	}

	public StatusElement getChild(int index) {
		return children == null ? null : children.get(index);
	}

	public boolean getSortChildren() {
		return sortChildren;
	}

	public int indexOfChild(StatusElement child) {
		return children == null ? -1 : children.indexOf(child);
	}

	public boolean removeChild(StatusElement child) {
		// The parent link is cleared even when the child is not in this list; the return value
		// tells whether it was.
		child.parent = null;
		return children == null ? false : children.remove(child);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(@NotNull StatusElement other) {
		return toString().compareTo(other.toString());
	}

	public String superToString() {
		return super.toString();
	}
	
	long nextId() {
		// Passes the request upward until it reaches Root, which overrides this to count.
		return parent.nextId();
	}

	/**
	 * Creates the list on first use and re-sorts after every insert, so with sorting on the list
	 * stays ordered at all times.
	 */
	private void attachChild(StatusElement newChild) {
		if (children == null) {
			children = new ArrayList<StatusElement>();
		}
		children.add(newChild);
		newChild.parent = this;
		sortChildList();
	}

	private void sortChildList() {
		if (sortChildren) {
			Collections.sort(children);
		}
	}

	public String toPersistent() {
		return XMLUtil.transformXMLElementToString(toXml());
	}

	void loadFromXml(LNElement element) {
		id = XMLUtil.getLong(element, "id");
		name = XMLUtil.getString(element, "name");
		description = XMLUtil.getString(element, "description");
		responsable = XMLUtil.getString(element, "responsable");
		status = XMLUtil.getString(element, "status");
		// A deadLine attribute holds an encoded day; when it is absent, the Encodings form written
		// by toXml under deadLineDate is read instead.
		if (XMLUtil.containsAttribute(element, "deadLine")) {
			deadLine = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getString(element, "deadLine"));
		} else {
			String encodedDeadlineDate = XMLUtil.getString(element, "deadLineDate");
			deadLine = (Date) Encodings.decodeFromXML(encodedDeadlineDate);
		}
		folder = XMLUtil.getBoolean(element, "folder", false);
		sortChildren = XMLUtil.getBoolean(element, "sortChildren", true);

		// Each nested element is built through the private constructor, which loads its own
		// subtree, and is then attached and sorted. Ids come from the XML and are not reassigned.
		for (LNElement childElement : (List<LNElement>) (List) element.getChildren("StatusElement")) {
			final StatusElement attachChild = new StatusElement(childElement);
			attachChild(attachChild);
		}
	}

	LNElement toXml() {
		LNElement e = new LNElement("StatusElement");
		e.setAttribute("id", XMLUtil.toString(id));
		e.setAttribute("name", XMLUtil.toString(name));
		e.setAttribute("description", XMLUtil.toString(description));
		e.setAttribute("responsable", XMLUtil.toString(responsable));
		e.setAttribute("status", XMLUtil.toString(status));
		// Only deadLineDate is written, so saved data is always read back through the else branch
		// of loadFromXml.
		e.setAttribute("deadLineDate", Encodings.encodeToXML((Data) deadLine));
		e.setAttribute("folder", XMLUtil.toString(folder));
		e.setAttribute("sortChildren", XMLUtil.toString(sortChildren));
		
		for (int i = 0; children != null && i < children.size(); i++) {
			LNElement chXml = children.get(i).toXml();
			e.addChild(chXml);
		}
		return e;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof StatusElement))
			return false;

		StatusElement statusElement = (StatusElement) o;

		if (id != statusElement.id)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	public StatusElement getRoot() {
		return parent.getRoot();
	}
	
	/**
	 * Replaces both the children and the sort mode; each given element keeps its id and is
	 * re-parented to this one.
	 */
	public void setChildren(StatusElement[] children, boolean sortChildren) {
		this.sortChildren = sortChildren;
		if (this.children != null) {
			this.children.clear();
		}
		for (StatusElement child : children) {
			attachChild(child);
		}
	}

	public StatusElement lookup(StatusElement statusElement) {
		// Searches this subtree depth first for the element with the same id and returns null when
		// none matches; because equality is by id, this maps an element from another copy to the
		// node in this tree.
		return findById(statusElement.id);
	}
	
	/**
	 * Clears the cut mark on this element and every element below it.
	 */
	public void removeMarks() {
		if (isMarkedAsCut()) {
			setMarkedAsCut(false);
		}
		for (int i = 0; i < getChildCount(); i++) {
			StatusElement child = getChild(i);
			child.removeMarks();
		}
	}
	
	private StatusElement findById(long id) {
		if (id == this.id)
			return this;
		for (int i = 0; i < getChildCount(); i++) {
			StatusElement probe = getChild(i).findById(id);
			if (probe != null)
				return probe;
		}
		return null;
	}

	
	/**
	 * Top element of a status tree. It hands out the ids of the elements below it.
	 */
	public static class Root extends StatusElement {

		/**
		 * The id handed out most recently; the next one is lastId + 1. It is saved as lastID so
		 * numbering continues after a reload.
		 */
		private long lastId;
		/**
		 * Identifies the tree for equals and hashCode; it is not written to the XML.
		 */
		private long rootId;

		public Root(long rootId) {
			super("Alle Aufgaben", true);
			this.rootId = rootId;
		}

		public Root(String contentString) {
			// The super constructor calls loadFromXml, which dispatches to this class's override,
			// so lastId is read during construction.
			super(parseXml(contentString));
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof Root))
				return false;

			Root root = (Root) o;

			if (rootId != root.rootId)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			return (int) (rootId ^ (rootId >>> 32));
		}

		@Override
		long nextId() {
			lastId += 1;
			return lastId;
		}

		@Override
		public boolean isRoot() {
			return true;
		}

		@Override
		public StatusElement getRoot() {
			return this;
		}

		private static LNElement parseXml(String contentString) {
			try {
				return XMLUtil.transformStringToXMLElement(contentString);
			} catch (IOException e) {
				// Parse failures surface as an unchecked IllegalStateException carrying the
				// original exception's class and message.
				throw new IllegalStateException("snh: " + e.getClass().getName() + ": " + e.getMessage());
			}
		}

		@Override
		void loadFromXml(LNElement element) {
			super.loadFromXml(element);
			lastId = XMLUtil.getLong(element, "lastID");
		}

		@Override
		LNElement toXml() {
			LNElement e = super.toXml();
			e.setAttribute("lastID", XMLUtil.toString(lastId));
			return e;
		}

	}

}
