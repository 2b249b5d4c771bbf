package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.shared.datamodel.task.UserWatchesDataModelGenerator;

/**
 * The tasks watched by the session's user.
 */
public class UserWatchesDataModelGeneratorImpl extends AbstractUserTasksDMG implements UserWatchesDataModelGenerator {

	public UserWatchesDataModelGeneratorImpl() {
		super(true);
	}
}
