package com.calnolio.sarah.database.model.attribute.rqlsearch.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.rqlsearch.AttributesSearchMode;
import com.calnolio.sarah.database.model.attribute.rqlsearch.NameAndAttributesSearchRequest;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the model elements that match a search request by name and attribute values.
 */
public final class RQLAttributeSearch {

	private RQLAttributeSearch() {
	}

	/**
	 * The elements of the current model that match the request: of its class (if given), with its
	 * name (if given, compared without regard to case) and with its attribute values (elements
	 * without attributes match only a request without attribute values).
	 */
	@NotNull
	public static Iterator<Identifiable> findIdentifiables(@NotNull NameAndAttributesSearchRequest request) {
		List<Identifiable> result = new ArrayList<>();
		for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
			if (matches(identifiable, request)) {
				result.add(identifiable);
			}
		}
		return result.iterator();
	}

	private static boolean matches(@NotNull Identifiable identifiable, @NotNull NameAndAttributesSearchRequest request) {
		if (request.getClazz() != null && !request.getClazz().isInstance(identifiable)) {
			return false;
		}
		if (!request.getName().isNIL()
				&& !request.getName().stringValue().equalsIgnoreCase(identifiable.getNameData().getGlobalName().stringValue())) {
			return false;
		}
		Map<String, Data<?>> wanted = request.getAttributes();
		if (wanted.isEmpty()) {
			return true;
		}
		if (!(identifiable instanceof Attributable)) {
			return false;
		}
		Map<String, Data<?>> values = ModelRoot.current().getAttributeValueModel().getAttributeValues((Attributable) identifiable);
		if (request.getMode() == AttributesSearchMode.PART_OF) {
			for (Map.Entry<String, Data<?>> entry : wanted.entrySet()) {
				if (!Objects.equals(entry.getValue(), values.get(entry.getKey()))) {
					return false;
				}
			}
		}
		return true;
	}
}
