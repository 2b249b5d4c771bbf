/*
 * Lets a ReleaseKey act as a REST resource below the SourceRQLManager held by SummaRoot, with read
 * and update handlers for its release key name and a delete handler. Structure reads and writes
 * both need the at-least-one-translation permission.
 */
package com.calnolio.adam.database.model.translation.rql;

import com.calnolio.adam.database.model.translation.ReleaseKey;
import com.calnolio.adam.database.model.translation.rql._message._SourceRQLCapable;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.summa.database.model.SummaRoot;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;

public interface SourceRQLCapable extends RQLCapable<ReleaseKey, SourceRQLManager> {

	@Override
	default @NotNull SourceRQLManager getRQLManager() {
		return SummaRoot.current().getSourceRQLManager();
	}

	default Resource getParentResource() {
	    return this.getRQLManager();
    }

    @Read
	default void readSource(@NotNull _SourceRQLCapable.Read read) {
		read.setName(this.getCastedInstance().getReleaseKeyName());
	}

	@Update
	default void updateSource(_SourceRQLCapable.Update update) throws ResourceException {
		// Only the release key name is changed, taken as is from the update.
		this.getCastedInstance().setReleaseKeyName(update.getName());
	}

	@Delete
	default void deleteResource() {
		this.delete();
		this.getRQLManager().removeCapable(this);
		removeDomainID();
	}

	@Override
	default boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager.current()
				.hasPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION);
	}

	default boolean hasStructureWriteAccess() {
		return com.calnolio.permission.SecurityManager.current()
				.hasPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION);
	}
}
