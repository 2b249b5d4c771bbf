/*
 * Tree node for a business event that adds, to the TreeDataNode it extends, a validity state, a
 * closed flag and whether the event can be closed at all. updateBy copies the state and the closed
 * flag from another node of this type after the base update.
 */
package com.calnolio.summa.shared.container.businessevent;

import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * TreeDataNode implementation for BusinessEvents.
 */
public final class BusinessEventTreeDataNode
		extends TreeDataNode {

	/**
	 * A new node starts valid and not closed.
	 */
	private BusinessEventState state          = BusinessEventState.createValidState();
	private boolean            closed         = false;
	private boolean            closableBE = false;

	public BusinessEventTreeDataNode( long oid, @NotNull NameData name, String displayNo,
									  @NotNull TaskableComponentConfiguration taskConfiguration,
									  boolean closableBE, URIPath uri ) {
		super( oid, name, displayNo, taskConfiguration, uri );
		this.closableBE = closableBE;
	}

	public BusinessEventState getState() {
		return state;
	}

	public void setState( BusinessEventState state ) {
		this.state = state;
	}

	public boolean isClosableBE() {
		return closableBE;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed( boolean closed ) {
		this.closed = closed;
	}

	/**
	 * closableBE is not taken from the source; it stays as set at construction. When the source is
	 * some other Updatable, only the base update runs.
	 */
	@Override
	public void updateBy( Updatable source ) {
		super.updateBy( source );
		if( source instanceof BusinessEventTreeDataNode ) {
			final BusinessEventTreeDataNode castedSource = (BusinessEventTreeDataNode)source;
			setState( castedSource.getState() );
			setClosed( castedSource.isClosed() );
		}
	}
}
