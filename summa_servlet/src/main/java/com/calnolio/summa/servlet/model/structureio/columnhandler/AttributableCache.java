/*
 * Indexes attributables per range identifier by attribute key and value, mapping each pair to one
 * object ID so getAttributable can resolve an element from an attribute value. buildCache fills a
 * range once from an iterator and must run before addAttributable is used for that range, while
 * removeAttributable and getAttributable tolerate an unknown range. When two different objects
 * share a key and value, the pair is marked ambiguous and looking it up fails.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.xml.XMLUtil;

/**
 * Manager for cache objects to find multiple {@link Identifiable} by given
 * {@link PersistentAttribute} and {@link PersistentAttribute} value.
 *
 */
public class AttributableCache {

	/**
	 * Outer key is the range identifier; the inner map goes from an attribute key and value pair
	 * to an object ID or MULTIPLE_MATCHES.
	 */
	private final Map<Long,Map<AttributeValueKey,Long>> cache = new HashMap<Long, Map<AttributeValueKey, Long>>();

	/**
	 * Marker stored in place of an object ID once a pair matches more than one object.
	 */
	private static final long MULTIPLE_MATCHES = -1000;

	public void buildCache(long rangeIdentifier, PersistentAttribute attribute, Iterator<? extends Identifiable> identifiables) {
		// A range that already exists is left as it is, so a later call with another attribute or
		// iterator for it changes nothing and does not consume the iterator.
		if (!cache.containsKey(rangeIdentifier)) {
			cache.put(rangeIdentifier,new HashMap<AttributeValueKey, Long>());
			final AttributeValueModel attributeModel = SummaRoot.current().getAttributeValueModel();
			final String key = attribute.getKey();
			while (identifiables.hasNext()) {
				final Attributable attributable = (Attributable) identifiables.next();
				Object value = attributeModel.getAttributeValue(attributable, key);
				// Objects with no value for the attribute are skipped; values are keyed by their
				// toString form.
				if (value != null) {
					addAttributable(rangeIdentifier, key, value.toString(), attributable);
				}
			}
		}
	}
	
	public void addAttributable(long rangeIdentifier, String attributeKey, String attributeValue, Attributable attributable) {
		if (attributable != null) {
			Map<AttributeValueKey, Long> elements = cache.get(rangeIdentifier);
			if (elements == null) {
				throw new IllegalStateException("build cache before use!");
			}
			final AttributeValueKey keyOoid = new AttributeValueKey(attributeKey, attributeValue);
			Long ld = elements.get(keyOoid);
			// Example: adding object 5 and then object 7 under the same pair stores -1000, while
			// adding 5 twice keeps 5; once marked, any later add of a different object keeps the
			// marker.
			if (ld != null && ld.longValue() != attributable.getObjectID()) {
				elements.put(keyOoid, MULTIPLE_MATCHES);
			} else {
				elements.put(keyOoid, attributable.getObjectID());
			}
		}
	}

	public void removeAttributable(long rangeIdentifier, String attributeKey, String attributeValue) {
		Map<AttributeValueKey, Long> elements = cache.get(rangeIdentifier);
		if (elements != null) {
			final AttributeValueKey keyOoid = new AttributeValueKey(attributeKey, attributeValue);
			// Removes the whole pair, including an ambiguity marker.
			elements.remove(keyOoid);
		}
	}

	public Attributable getAttributable(long rangeIdentifier, String attributeKey, String attributeValue) throws LNActionException {
		Map<AttributeValueKey, Long> elements = cache.get(rangeIdentifier);
		if (elements == null) {
			return null;
		}
		final AttributeValueKey keyOoid = new AttributeValueKey(attributeKey, attributeValue);
		final Long ld = elements.get(keyOoid);
		if (ld == null) {
			return null;
		} else if (ld.longValue() == MULTIPLE_MATCHES) {
			// An ambiguous pair raises an error naming the key and value instead of picking one of
			// the objects.
			throw LNActionException.createInternalError(UIText.textDE("Es wurden mehrere Elemente für das Attribut '%1'" +
					"und die ID '%2' gefunden!")
					.param("%1", Text.safeValueOf(attributeKey))
					.param("%2", VarChar.valueOf(attributeValue)).build());
		}
		return (Attributable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ld);
	}

	/**
	 * clears all cache objects
	 */
	public void clear() {
		cache.clear();
	}

	/**
	 * Both fields take part in equals and hashCode, so attributeKey must not be null.
	 */
	private static class AttributeValueKey {
		private final String attributeKey;
		private final String attributeValue;

		private AttributeValueKey(String attributeKey, String attributeValue) {
			this.attributeKey = attributeKey;
			// The value is normalised through XMLUtil.enhanceName, so inserts, removals and
			// lookups all compare the normalised form.
			this.attributeValue = XMLUtil.enhanceName(attributeValue);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			AttributeValueKey that = (AttributeValueKey) o;

			if (!attributeKey.equals(that.attributeKey)) {
				return false;
			}
			if (!attributeValue.equals(that.attributeValue)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			int result = attributeKey.hashCode();
			result = 31 * result + attributeValue.hashCode();
			return result;
		}
	}



}
