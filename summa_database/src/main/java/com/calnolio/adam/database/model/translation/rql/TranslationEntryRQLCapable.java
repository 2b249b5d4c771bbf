/*
 * Lets a SourceCodeString act as a REST translation entry below the TranslationEntryRQLManager
 * held by SummaRoot. The read handler reports the original text, the translation-necessary flag
 * and a list of occurrences, one for each release key of the string manager that the entry's
 * releases contain, each pairing the key with an LN URI built from its path segment. Update
 * changes only the flag, delete removes the entry's translations before the entry itself, and the
 * entry's TranslationRQLManager is reachable as child "O". OccurrenceContent is the persistent
 * holder for one occurrence.
 */
package com.calnolio.adam.database.model.translation.rql;

import com.calnolio.adam.database.model.translation.SourceCodeString;
import com.calnolio.adam.database.model.translation.rql._message._TranslationEntryRQLCapable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.other.Bool;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.URIScheme;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URI;
import ln.base_data.uri.URIAuthority;
import ln.base_data.uri.URIPath;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;

public interface TranslationEntryRQLCapable extends RQLCapable<SourceCodeString, TranslationEntryRQLManager> {

	@Override
	default TranslationEntryRQLManager getRQLManager() {
		return SummaRoot.current().getTranslationEntryRQLManager();
	}

	default Resource getParentResource() {
		return getRQLManager();
	}

	@Read
	default void readTranslationEntry(@NotNull _TranslationEntryRQLCapable.Read read) throws ResourceException {
		SourceCodeString entry = this.getCastedInstance();
		VarChar original = VarChar.valueOf(entry.getOriginalText());
		Bool necessary = Bool.valueOf(entry.isTranslationNecessary());

		read.setKey(original);
		read.setTranslationNecessary(necessary);

		// Keeps the string manager's key order, not the order of entry.getReleases(); a release
		// the entry lists but the manager lacks yields no occurrence.
		List<OccurrenceContent> occurrenceList = SummaRoot.current().getSourceCodeStringManager().getReleaseKeys()
				.stream()
				.filter(key -> entry.getReleases().contains(key))
				.map(this::createOccurrenceContent)
				.collect(Collectors.toList());

		// The iterator returns the single Occurrences object from read.getOccurrences() on each
		// call and overwrites its source and URI, so a consumer must use each result before
		// calling next again.
		read.setOccurrencesIterator(new ObjectIterator<_TranslationEntryRQLCapable.Read.Occurrences>() {
			_TranslationEntryRQLCapable.Read.Occurrences occurrence = read.getOccurrences();
			Iterator<OccurrenceContent> iterator = occurrenceList.iterator();

			@Override
			public boolean hasNext() {
				return this.iterator.hasNext();
			}

			@Override
			public _TranslationEntryRQLCapable.Read.Occurrences next() {
				// Fields are read through the change manager of the transaction current when next
				// is called, not straight from the object's fields.
				Transaction tx = Transaction.current();
				OccurrenceContent nextContent = this.iterator.next();
				occurrence.setSource((SourceRQLCapable) nextContent.readField(OccurrenceContent.sourceIndex, tx));
				occurrence.setUriInSource((URI) nextContent.readField(OccurrenceContent.uriIndex, tx));
				return occurrence;
			}
		});

		read.fillRowData();
	}

	@Update
	default void updateTranslationEntry(_TranslationEntryRQLCapable.Update update) throws ResourceException {
		SourceCodeString entry = this.getCastedInstance();

		// Only the translation-necessary flag can be updated; the original text is left unchanged.
		entry.setTranslationNecessary(update.istranslationNecessary(false));
	}

	@Delete
	default void deleteResource() {
		SourceCodeString entry = this.getCastedInstance();

		// Translations are deleted first, through the entry's translation manager, while the entry
		// can still be reached by getCastedInstance.
		entry.getTranslationRQLManager().translations().forEach(TranslationRQLCapable::deleteResource);

		this.delete();
		// After the entry is deleted, it is removed from the manager and its domain ID is
		// released.
		this.getRQLManager().removeEntry(this);

		removeDomainID();
	}

	@Override
	default boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager.current()
				.hasPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION);
	}

	default boolean hasStructureWriteAccess() {
		// Writing needs the translation administration permission, not the permission that reading
		// checks.
		return com.calnolio.permission.SecurityManager.current()
				.hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION);
	}

	@Child("O")
	default TranslationRQLManager getTranslationRQLManagerChild() {
		return this.getCastedInstance().getTranslationRQLManager();
	}

	default OccurrenceContent createOccurrenceContent(SourceRQLCapable sourceRQLCapable) {
		OccurrenceContent content = new OccurrenceContent();
		content.source = sourceRQLCapable;
		// Example: a source with path segment S gives an LN URI with NIL authority and the
		// one-segment path S, with both VarChar parts set to VarChar.NIL.
		content.uriInSource = URI.valueOf(URIScheme.LN, URIAuthority.NIL, URIPath.valueOf(new URIPathSegment[]{sourceRQLCapable.getPathSegment()}), VarChar.NIL, VarChar.NIL);
		return content;
	}

	@Persistent
	class OccurrenceContent extends DefaultPersistentObject implements DefaultObjectGraphMember {
		private SourceRQLCapable source;
		private URI uriInSource;

		// field indices used by the persistence layer
		private static int sourceIndex = 0;
		private static int uriIndex = sourceIndex + 1;
		/**
		 * Works out to 2, the same count that _ln_getFieldCount returns.
		 */
		private static int fieldIndex = uriIndex + 1;

		public OccurrenceContent() {
		}

		public Object _ln_getFieldValue(int index) {
			switch (index) {
				case 0:
					return this.source;
				case 1:
					return this.uriInSource;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		public void _ln_setFieldValue(int index, Object value) {
			switch (index) {
				case 0:
					this.source = (SourceRQLCapable) value;
					return;
				case 1:
					this.uriInSource = (URI) value;
					return;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		@Override
		public int _ln_getFieldCount() {
			return 2;
		}

		public String _ln_getFieldName(int index) {
			switch (index) {
				case 0:
					return "source";
				case 1:
					return "uriInSource";
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		public boolean _ln_isSwappedField(int index) {
			// Neither field is marked as swapped.
			switch (index) {
				case 0:
					return false;
				case 1:
					return false;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		private Object readField(int index, Transaction transaction) {
			// Plain fields use the index unchanged and go through the transaction's change
			// manager.
			return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
		}

		private void writeField(Object value, int index, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
		}

		private Object readSwapField(int index, Transaction transaction) {
			// Swap slots are numbered after the superclass's fields, so index 0 here maps to
			// super._ln_getFieldCount().
			return transaction.readSwapData(this, index + super._ln_getFieldCount());
		}

		private void writeSwapField(Object value, int index, Transaction transaction) {
			transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
		}

		/**
		 * The element constructors pass the persistence element to DefaultPersistentObject.
		 */
		public OccurrenceContent(LogConstructorElement element) {
			super(element);
		}

		public OccurrenceContent(InstanceConstructorElement element) {
			super(element);
		}
	}
}
