/*
 * A tree node for a time level in the time levels dimension, with activation, synchronisation and
 * closed flags and an optional month range. stripToTreeDataNode, and strip through it, pass the
 * actual-time-level flag to the constructor and copy the rest through updateBy. updateBy copies
 * the four mutable values but not actualTimeLevel, which therefore comes only from the
 * constructor.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class TimeLevelTreeDataNode extends TreeDataNode implements IdentifiableViewDimNode {

	/**
	 * A new node starts activated. The other flags start false and the month range starts null.
	 */
	private boolean activated = true;
	private boolean synchronised;
	private boolean closed;
	/**
	 * Stored and handed over by reference, including to stripped copies through updateBy.
	 */
	private MonthRange timeLevelMonthRange;
	/**
	 * Not copied by updateBy, so updating from another node keeps this node's own value.
	 */
	private boolean actualTimeLevel;

	public TimeLevelTreeDataNode(long objectID, @NotNull NameData name, String delegateClass, boolean actualTimeLevel,
								 URIPath uriPath) {
		super(objectID, name, delegateClass, uriPath);
		this.actualTimeLevel = actualTimeLevel;
	}

	@Override
	public SummaKeys.Constants.Dimension getDimension() {
		return SummaKeys.Constants.Dimension.TimeLevels;
	}

	@Override
	public IdentifiableView getIdentifiableView() {
		// The node serves as its own view for the dimension interface.
		return this;
	}

	public boolean isActualTimeLevel() {
		return actualTimeLevel;
	}

	public void setSynchronized(boolean b) {
		this.synchronised = b;
	}

	public void setTimeLevelMonthRange(MonthRange timeLevelMonthRange) {
		this.timeLevelMonthRange = timeLevelMonthRange;
	}

	public MonthRange getTimeLevelMonthRange() {
		return timeLevelMonthRange;
	}

	public boolean isSynchronized() {
		return synchronised;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean isClosed() {
		return this.closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	@Override
	public TimeLevelTreeDataNode stripToTreeDataNode() {
		final TimeLevelTreeDataNode newTimeLevel = new TimeLevelTreeDataNode(
					getObjectID(), getNameData(), getDelegateClass(), isActualTimeLevel(), getUriPath());
		// Without this call the copy would lose the flags and the month range, and activated would
		// fall back to true.
		newTimeLevel.updateBy(this);
		return newTimeLevel;
	}

	@Override
	public TimeLevelTreeDataNode strip() {
		return stripToTreeDataNode();
	}

	@Override
	public void updateBy(Updatable item) {
		super.updateBy(item);
		// On a foreign type the base update above still applies, and these four values stay as
		// they were.
		if (item instanceof TimeLevelTreeDataNode) {
			final TimeLevelTreeDataNode timeLevelTreeDataNode = (TimeLevelTreeDataNode) item;
			setSynchronized(timeLevelTreeDataNode.isSynchronized());
			setTimeLevelMonthRange(timeLevelTreeDataNode.getTimeLevelMonthRange());
			setActivated(timeLevelTreeDataNode.isActivated());
			setClosed(timeLevelTreeDataNode.isClosed());
		} else {
			Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + item.getClass().getName()));
		}
	}

}
