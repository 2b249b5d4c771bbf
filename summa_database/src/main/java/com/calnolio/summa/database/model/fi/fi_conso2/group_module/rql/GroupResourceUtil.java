/*
 * Static helpers for group and consolidation area hierarchies. Two overloads compute an element's
 * depth by walking its parent chain. createConsolidationFolder creates a new folder whose kind
 * matches a given element, dispatching to the matching GroupModuleFactory method.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql;

import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder.ConsolidationAreaFolderRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder.GroupFolder;

import ln.base_data.text.NameData;

/**
 * Provides generic methods working on Consolidation Area Elements
 */
public class GroupResourceUtil {

	/**
	 * Walks getChildParentSupport().getParent_2() until it returns null and counts the steps. For
	 * example, an element without a parent gives 0, and a child of a top-level element gives 1.
	 */
	public static int getLevelInHierarchy( ConsolidatableElement el ) {
		int level = 0;
		ConsolidatableElement parent = el . getChildParentSupport() . getParent_2();
		while ( parent != null ) {
			level++ ;
			parent = parent . getChildParentSupport() . getParent_2();
		}
		return level;
	}

	/**
	 * Same counting as above, but it follows SearchElement.getParent().
	 */
	public static int getLevelInHierarchy( SearchElement el ) {
		int level = 0;
		SearchElement parent = el . getParent();
		while ( parent != null ) {
			level++ ;
			parent = parent . getParent();
		}
		return level;
	}

	/**
	 * Checks the type of parentToCopyTypeFrom in this order: GroupFolder,
	 * ConsolidationDimensionFolder, ConsolidationDimension, ConsolidationAreaFolder. The first
	 * match wins, so an object that is several of these takes the earliest branch. The GroupFolder
	 * branch casts to PersistentGroupFolder.
	 */
	public static ConsolidationAreaFolderRQLCapable createConsolidationFolder( NameData name, ConsolidationAreaElement parentToCopyTypeFrom ) {
		try {
			if ( parentToCopyTypeFrom instanceof GroupFolder ) {
				return GroupModuleFactory . createGroupFolder( name, ( PersistentGroupFolder ) parentToCopyTypeFrom, true );
			}
		} catch ( IllegalArgumentException e ) {
			// identityException returns e unchanged, so any IllegalArgumentException from the
			// factory reaches the caller as it was thrown.
			throw identityException( e );
		}
		try {
			if ( parentToCopyTypeFrom instanceof ConsolidationDimensionFolder ) {
				return GroupModuleFactory . createConsolidationDimensionFolder( name, parentToCopyTypeFrom, true );
			}
		} catch ( IllegalArgumentException e ) {
			throw identityException( e );
		}
		try {
			if ( parentToCopyTypeFrom instanceof ConsolidationDimension ) {
				return GroupModuleFactory . createConsolidationDimensionElementFolder( name, parentToCopyTypeFrom, true );
			}
		} catch ( IllegalArgumentException e ) {
			throw identityException( e );
		}
		try {
			if ( parentToCopyTypeFrom instanceof ConsolidationAreaFolder ) {
				return GroupModuleFactory . createConsolidationAreaFolder( name, parentToCopyTypeFrom, true );
			}
		} catch ( IllegalArgumentException e ) {
			throw identityException( e );
		}
		// Reached when parentToCopyTypeFrom is null or matches none of the four types.
		throw new IllegalArgumentException( "Unknown type" );
	}

	/**
	 * Identity method for exceptions
	 * @param ex the exception
	 * @return the given exception
	 */
	private static IllegalArgumentException identityException(
			IllegalArgumentException ex ) {
		return ex;
	}

}
