/*
 * Marks a position as changed, forcing outdated only when it was not newly created in the current
 * database access; execute does nothing.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.model.position.Position;

import ln.imdb.DatabaseAccess;

public class PositionChangedAction extends AbstractAVABChangeAction {

	private static boolean isExistingPosition(Position position) {
		return !DatabaseAccess.current().isNewCreated(position);
	}

	public PositionChangedAction(Position position) {
		super(isExistingPosition(position));
	}

	@Override
	public void execute() {
	}
}
