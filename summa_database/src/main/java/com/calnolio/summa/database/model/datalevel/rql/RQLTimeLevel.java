package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.summa.shared.SummaPermissions;

/**
 * Interface for all time level elements that are rql and contribute to
 * the rql tree.
 */
public interface RQLTimeLevel extends TimeLevelElementRQLCapable, DomainIdentifiable {

	/**
	 * {@inheritDoc}
	 * 
	 * @return
	 *         <code>true</code>, iff it is readable with the structure or has
	 *         value read permission, else <code>false</code>
	 */
	@Override
	public default boolean hasStructureReadAccess() {
		// Value read permission also grants structure read. A user can therefore see a level whose
		// values they may read without holding SHOW_TIME_LEVELS.
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS) || hasValueReadAccess();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return
	 *         <code>true</code>, iff the time levels may be configured,
	 *         else <code>false</code>
	 */
	@Override
	public default boolean hasStructureWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
	}
	
	@Override
	public default boolean hasValueReadAccess() {
		// Permission is per object and built from this level's object ID. false asks for read
		// access, true for write access (see below).
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(getObjectID(), false));
	}

	@Override
	public default boolean hasValueWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(getObjectID(), true));
	}
}
