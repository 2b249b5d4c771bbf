package com.calnolio.lisa.util.search;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.lisa.util.SearchContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the elements of a structure.
 */
public final class SearchUtil {

	private SearchUtil() {
	}

	/**
	 * The element the context asks for: where it gives an object ID, the element with that ID;
	 * else the next element (in the context's direction from its pivot) whose name or text matches.
	 *
	 * @return null if no element qualifies
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	public static <T> T search(@NotNull SearchContext context, @NotNull SearchElementStructureManager structure) {
		if (context.getSearchParameter() instanceof SearchContext.ObjectIDSearchParameter) {
			long objectID = ((SearchContext.ObjectIDSearchParameter) context.getSearchParameter()).getKey();
			for (SearchElement element : structure.getAllElements()) {
				if (element instanceof Identifiable && ((Identifiable) element).getObjectID() == objectID) {
					return (T) element;
				}
			}
			return null;
		}
		return (T) structure.search(context);
	}
}
