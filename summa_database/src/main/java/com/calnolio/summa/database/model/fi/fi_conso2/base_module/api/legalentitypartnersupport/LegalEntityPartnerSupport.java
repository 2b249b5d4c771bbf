/*
 * Keeps a persistent set of legal entity partner items and renders it as a media document. Callers
 * add and remove partners, read them through an unmodifiable view, or ask for the one partner when
 * exactly one is held. createLegalEntityPartnerMediaDocument calls createDocumentFromCollection.
 * For an empty set that method returns a placeholder paragraph; otherwise it copies and sorts the
 * items and hands them to createDocumentFromList, which builds a comma-separated paragraph of
 * links. The _ln_ methods expose the single persisted field by index.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport;

import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

@Persistent
public class LegalEntityPartnerSupport extends DefaultPersistentObject implements DefaultObjectGraphMember {
    /**
     * The no-argument constructor creates this set empty; the other two constructors do not assign
     * it here, and _ln_setFieldValue at index 0 can replace it.
     */
    private PersistentSet<LegalEntityPartnerItem> legalEntityPartnerItemSet;

    public Set<LegalEntityPartnerItem> getLegalEntityPartnerItemSet() {
        // This is a read-only view over the live set, so later adds and removes show through, but
        // callers cannot change the set through it.
        return Collections.unmodifiableSet( legalEntityPartnerItemSet );
    }

    public void addLegalEntityPartner( LegalEntityPartnerItem partner ) {
        legalEntityPartnerItemSet.add(partner);
    }

    public void removeLegalEntityPartner( LegalEntityPartnerItem legalEntityPartnerItem ) {
        legalEntityPartnerItemSet.remove(legalEntityPartnerItem);
    }

    public MediaDocument createLegalEntityPartnerMediaDocument() {
        return createDocumentFromCollection( legalEntityPartnerItemSet );
    }

    public Set<? extends UsageOwner> getUsedObjects() {
        // Returns the set itself, not the read-only view that getLegalEntityPartnerItemSet
        // returns.
        return legalEntityPartnerItemSet;
    }

    public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
        // Zero partners and several partners both give an empty Optional: a set of {A} yields A,
        // while {} or {A, B} yields empty.
        if( legalEntityPartnerItemSet.size() == 1 ) {
            return Optional.of( legalEntityPartnerItemSet.iterator().next() );
        }
        else {
            return Optional.empty();
        }
    }

    private MediaDocument createDocumentFromCollection( Collection<LegalEntityPartnerItem> collection ) {
        if ( collection.isEmpty() ) {
            return createEmptyDocument();
        }
        else {
            // A set has no defined order, so the items are copied into a list and sorted with the
            // translation service's object comparator to give a stable display order.
            List<LegalEntityPartnerItem> legalEntityPartnerItemList = new ArrayList<>( collection );
            Collections.sort( legalEntityPartnerItemList, UILocaleManager.getTranslationService().getObjectComparator() );
            return createDocumentFromList( legalEntityPartnerItemList );
        }
    }

    private MediaDocument createDocumentFromList( List<LegalEntityPartnerItem> listOfAffectedEntities ) {
        final MediaDocument document = new MediaDocument();
        ParagraphBlock paragraphBlock = new ParagraphBlock();
        Iterator<LegalEntityPartnerItem> it = listOfAffectedEntities.iterator();
        while( it.hasNext() ) {
            LegalEntityPartnerItem next = it.next();
            // Each link shows the item's name data and points to the internal URL built from its
            // object ID.
            paragraphBlock.addContent( new HyperlinkContent( next.getNameData(), InternalURL.create( next.getObjectID() ).toString() ) );
            // A separator is added after every item except the last, so A, B, C becomes link A,
            // comma, link B, comma, link C.
            if ( it.hasNext() ) {
                paragraphBlock.addContent( new TextContent( ", " ) );
            }
        }
        document.addBlock( paragraphBlock );
        return document;
    }

    private MediaDocument createEmptyDocument() {
        MediaDocument entitiesDocument = new MediaDocument();
        // Shown in place of an empty paragraph when there are no partners.
        entitiesDocument.addBlock( new ParagraphBlock( new TextContent( (Data) UIText.DE( "keine" ) ) ) );
        return entitiesDocument;
    }

/**
 * Index 0 is the only field. Any other index throws IllegalStateException, as in the three index
 * lookups below.
 */
public Object _ln_getFieldValue ( int idx ){
  switch ( idx ) {
    case 0:
      return legalEntityPartnerItemSet;
  }
  throw new IllegalStateException ( "wrong index: " + idx );
}
public void _ln_setFieldValue ( int idx, Object value ){
  switch ( idx ) {
    case 0:
      legalEntityPartnerItemSet = ( PersistentSet<LegalEntityPartnerItem> ) value;
      return;
  }
  throw new IllegalStateException ( "wrong index: " + idx );
}
@Override
public int _ln_getFieldCount (){
  // Must stay equal to the number of indices the _ln_ accessors handle.
  return 1;
}
public String _ln_getFieldName ( int idx ){
  switch ( idx ) {
    case 0:
      return "legalEntityPartnerItemSet";
  }
  throw new IllegalStateException ( "wrong index: " + idx );
}
public boolean _ln_isSwappedField ( int idx ){
  switch ( idx ) {
    case 0:
      return false;
  }
  throw new IllegalStateException ( "wrong index: " + idx );
}
//change listener code
private Object readFieldValue(final int idx, final Transaction txn) {
    return _ln_getChangeManager(txn).getFieldValue(this, 0 + idx, txn);
}

private void writeFieldValue(final Object value, final int idx, final Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, 0 + idx, value, txn);
}

private Object readSwapValue(final int idx, final Transaction txn) {
    // Swap slots are numbered after the superclass's fields, so idx is shifted by
    // super._ln_getFieldCount(); readFieldValue and writeFieldValue pass idx unshifted.
    return txn.readSwapData(this, super._ln_getFieldCount() + idx);
}

private void writeSwapValue(final Object value, final int idx, final Transaction txn) {
    txn.writeSwapData(this, super._ln_getFieldCount() + idx, (Data)value);
}

// constructors
public LegalEntityPartnerSupport(final LogConstructorElement constructorElement) {
    super(constructorElement);
}
public LegalEntityPartnerSupport(final InstanceConstructorElement constructorElement) {
    super(constructorElement);
}
    public LegalEntityPartnerSupport () {
        legalEntityPartnerItemSet = new PersistentHashSet<>();
}
}
