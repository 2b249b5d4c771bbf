/*
 * Extends a persistent media document with four kinds of embedded reference records: a text
 * reference to a TopicNode, a cross reference to any Identifiable, a placeholder tied to a
 * PublishingNode, and an image reference to an image holder. Each record stores only the
 * referenced object's long ID plus its own style or text attributes. toPersistentObject turns
 * editor-side MediaDocument objects into these records, and createMediaDocumentObject turns them
 * back, resolving the target through IdentifiableManager.current(). Records round-trip through XML
 * attributes by the element constructor and fillXMLElement. The package-level helpers collect
 * referenced objects for cycle checks, list placeholders and write the document under a "Content"
 * child.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocumentImageHolder;
import com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder;
import com.calnolio.lisa.doc.embedded.MediaDocumentTextReference;
import com.calnolio.lisa.util.filehandling.FileUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.other.UUID;
import ln.base_util.IteratorUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@SuppressWarnings("serial")
public class PublishingPersistentMediaDocument extends PersistentMediaDocument {

    
    /**
     * Common base for the four reference records. Only the ID is kept, and the target is looked up
     * each time getReferencedObject is called, so that call needs a current IdentifiableManager.
     */
    public abstract static class AbstractPersistentMediaDocumentReferenceObject<T extends Identifiable> extends PersistentMediaDocument.MyObject {
        private long referencedObjectID;

        protected AbstractPersistentMediaDocumentReferenceObject(int objectID, long referencedObjectID) {
            super(objectID);
            this.referencedObjectID = referencedObjectID;
        }

        protected AbstractPersistentMediaDocumentReferenceObject(LNElement element) {
            super(element);
            // The attribute name must match the one written in fillXMLElement below, or a saved
            // document would reload with a wrong referenced ID.
            referencedObjectID = XMLUtil.getLong(element, "referencedObjectID");
        }

        public void fillXMLElement(LNElement element) {
            super.fillXMLElement(element);
            element.setAttribute("referencedObjectID", XMLUtil.toString(referencedObjectID));
        }
        
        protected final long getReferencedObjectID() {
            return referencedObjectID;
        }

        @SuppressWarnings("unchecked")
        protected final T getReferencedObject() {
            // The cast to T is unchecked, so a target of the wrong type is not caught here but
            // only where the caller uses the result as T.
            return (T) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getReferencedObjectID());
        }


    }
    
    /**
     * Keeps the character and paragraph style IDs under the XML names cStyle1stParagraph and
     * pStyle1stParagraph, which differ from the field names; the reading constructor and
     * fillXMLElement must use the same strings.
     */
    public static class PersistentMediaDocumentTextReference extends AbstractPersistentMediaDocumentReferenceObject<TopicNode> {

        private String characterStyleID;
        private String paragraphStyleID;

        public PersistentMediaDocumentTextReference(LNElement element) {
            super(element);
            characterStyleID = XMLUtil.getString(element, "cStyle1stParagraph");
            paragraphStyleID = XMLUtil.getString(element, "pStyle1stParagraph");
        }
        
        /**
         * Takes the referenced ID from the editor object's topic OID; only toPersistentObject in
         * this class calls it.
         */
        protected PersistentMediaDocumentTextReference(int objectID, MediaDocumentTextReference textReference) {
            super(objectID, textReference.getReferencedTopicOID());
            characterStyleID = textReference.getCharacterStyleID();
            paragraphStyleID = textReference.getParagraphStyleID();
        }

        /**
         * The copy keeps both the object ID and the referenced ID, so it points at the same topic
         * as the source.
         */
        public PersistentMediaDocumentTextReference(PersistentMediaDocumentTextReference reference) {
            super(reference.getObjectID(), reference.getReferencedObjectID());
            characterStyleID = reference.characterStyleID;
            paragraphStyleID = reference.paragraphStyleID;
        }

        public void fillXMLElement(LNElement element) {
            super.fillXMLElement(element);
            element.setAttribute("cStyle1stParagraph", XMLUtil.toString(characterStyleID));
            element.setAttribute("pStyle1stParagraph", XMLUtil.toString(paragraphStyleID));
        }
        
        @Override
        public MediaDocumentObject createMediaDocumentObject(boolean loadCompletely) {
            // Without loadCompletely the result carries only IDs and styles, and no lookup of the
            // topic happens.
            MediaDocumentTextReference mediaDocumentTextReference = new MediaDocumentTextReference(getObjectID(), 
                    getReferencedObjectID(), characterStyleID, paragraphStyleID);
            if (loadCompletely) {
                // Loading completely resolves the topic and attaches its whole media document,
                // which costs a lookup and a full load for each such reference.
                mediaDocumentTextReference.setReferencedDocument(getReferencedObject().getMediaDocumentLoadCompletely());
            }
            return mediaDocumentTextReference;
        }
        
        /**
         * Deleting the reference does nothing, so the referenced topic is left in place.
         */
        @Override
        public void delete() {
        }

        @Override
        public MyObject createCopy(long targetOwnerID) {
            // targetOwnerID is ignored; the copy still refers to the same topic.
            return new PersistentMediaDocumentTextReference(this);
        }
    }
    
    /**
     * Uses Identifiable as its type, so getReferencedObject needs no narrower cast for
     * cross-reference targets.
     */
    public static class PersistentMediaDocumentCrossReference extends AbstractPersistentMediaDocumentReferenceObject<Identifiable> {
        private String referenceText;
        private String toolTip;
        private String characterStyleID;

        public PersistentMediaDocumentCrossReference(LNElement element) {
            super(element);
            referenceText =  XMLUtil.getString(element, "referenceText");
            toolTip = XMLUtil.getString(element, "toolTip");
            characterStyleID = XMLUtil.getString(element, "characterStyleID");
        }
        
        private PersistentMediaDocumentCrossReference(int objectID, MediaDocumentCrossReference reference) {
            // The referenced ID is the cross reference's topic reference OID.
            super(objectID, reference.getTopicReferenceOID());
            referenceText = reference.getReferenceText();
            toolTip = reference.getToolTip();
            characterStyleID = reference.getCharacterStyleID();
        }
        
        private PersistentMediaDocumentCrossReference(PersistentMediaDocumentCrossReference reference) {
            super(reference.getObjectID(), reference.getReferencedObjectID());
            referenceText = reference.referenceText;
            toolTip = reference.toolTip;
            characterStyleID = reference.characterStyleID;
        }
        
        @Override
        public MediaDocumentObject createMediaDocumentObject(boolean loadCompletely) {
            // loadCompletely has no effect here: the cross reference is always rebuilt from its
            // stored fields, and its target is not resolved.
            return new MediaDocumentCrossReference(getObjectID(), false, getReferencedObjectID(), referenceText, toolTip, characterStyleID);
        }

        @Override
        public void delete() {
        }

        @Override
        public MyObject createCopy(long targetOwnerID) {
            return new PersistentMediaDocumentCrossReference(this);
        }
        
        public void fillXMLElement(LNElement element) {
            super.fillXMLElement(element);
            element.setAttribute("referenceText", XMLUtil.toString(referenceText));
            element.setAttribute("toolTip", XMLUtil.toString(toolTip));
            element.setAttribute("characterStyleID", XMLUtil.toString(characterStyleID));
        }

    }

    /**
     * Ties a placeholder UUID to a PublishingNode. The UUID is kept as a string so that it can be
     * written as a plain XML attribute.
     */
    public static class PersistentMediaDocumentPlaceHolder extends AbstractPersistentMediaDocumentReferenceObject<PublishingNode> {
        private String placeHolderUUID;
        private String characterStyleID;

        private PersistentMediaDocumentPlaceHolder(int objectID, MediaDocumentPlaceHolder plchld) {
            super(objectID, plchld.getPublishingNodeOID());
            // The string written by encode is later parsed by UUID.fromString in
            // createMediaDocumentObject, so these two formats must agree.
            placeHolderUUID = plchld.getReferencePlaceHolderUUID().encode();
            characterStyleID = plchld.getCharacterStyleID();
        }

        public PersistentMediaDocumentPlaceHolder(LNElement element) {
            super(element);
            placeHolderUUID = XMLUtil.getString(element, "placeHolderUUID");
            characterStyleID = XMLUtil.getString(element, "characterStyleID");
        }

        private PersistentMediaDocumentPlaceHolder(PersistentMediaDocumentPlaceHolder plchld) {
            super(plchld.getObjectID(), plchld.getReferencedObjectID());
            placeHolderUUID = plchld.placeHolderUUID;
            characterStyleID = plchld.characterStyleID;
        }

        @Override
        public MediaDocumentObject createMediaDocumentObject(boolean loadCompletely) {
            MediaDocumentPlaceHolder plchd = new MediaDocumentPlaceHolder(getObjectID(), false, getReferencedObjectID(),
                    UUID.fromString(placeHolderUUID), characterStyleID);
            if (loadCompletely) {
                // Resolves the referenced node, climbs to its parent publishing node and asks that
                // parent for the text matching this node's OID and placeholder UUID. Both
                // arguments are the values just passed into the constructor above.
                plchd.setReferencedText(
                        PublishingNode.getParentPublishingNode(getReferencedObject()).getReferencedText(plchd.getPublishingNodeOID(), plchd.getReferencePlaceHolderUUID()));
            }
            return plchd;
        }

        @Override
        public void delete() {
        }

        @Override
        public MyObject createCopy(long targetOwnerID) {
            // Copies share the node ID and the placeholder UUID; targetOwnerID is not used.
            return new PersistentMediaDocumentPlaceHolder(this);
        }
        
        public void fillXMLElement(LNElement element) {
            super.fillXMLElement(element);
            element.setAttribute("placeHolderUUID", XMLUtil.toString(placeHolderUUID));
            element.setAttribute("characterStyleID", XMLUtil.toString(characterStyleID));
        }

    }

    /**
     * Stores nothing beyond the image holder's ID, so it inherits the base class's XML reading and
     * writing unchanged.
     */
    public static class PersistentMediaDocumentImageReference extends AbstractPersistentMediaDocumentReferenceObject<PersistentMediaDocumentImageHolder> {

        public PersistentMediaDocumentImageReference(LNElement element) {
            super(element);
        }

        private PersistentMediaDocumentImageReference(int objectID, long refObjectID) {
            super(objectID, refObjectID);
        }

        @Override
        public MediaDocumentObject createMediaDocumentObject(boolean loadCompletely) {
            // The holder is resolved in both branches, because even the light form needs its
            // width, height and image parts.
            PersistentMediaDocumentImageHolder mediaDocumentImageHolder = getReferencedObject();
            // The light form carries this checksum in place of the image bytes.
            String checkSum = FileUtil.calculateCheckSum(mediaDocumentImageHolder.getImageData());
            MediaDocumentImageReference mediaDocumentImageReference = null;
            if (loadCompletely) {
                mediaDocumentImageReference = new MediaDocumentImageReference(getObjectID(), getReferencedObjectID(),
                        mediaDocumentImageHolder.getImageData(), mediaDocumentImageHolder.getImageWidth(), mediaDocumentImageHolder.getImageHeight(),
                        mediaDocumentImageHolder.getMediaDocumentImageParts());
                // Clearing the changed state means a freshly loaded image starts with no pending
                // changes.
                mediaDocumentImageReference.clearChanged();
            } else {
                mediaDocumentImageReference = new MediaDocumentImageReference(getObjectID(), getReferencedObjectID(), mediaDocumentImageHolder.getImageWidth(),
                        mediaDocumentImageHolder.getImageHeight(), checkSum, mediaDocumentImageHolder.getMediaDocumentImageParts(), false);
                // The caption is set only in the light form; the full form is built without it.
                mediaDocumentImageReference.setImageCaption(mediaDocumentImageHolder.getImageCaption());
            }
            return mediaDocumentImageReference;
        }

        @Override
        public void delete() {
        }
        
        @Override
        public MyObject createCopy(long targetOwnerID) {
            // targetOwnerID is unused, so the copy refers to the same image holder as the source.
            return new PersistentMediaDocumentImageReference(getObjectID(), getReferencedObjectID());
        }

    }

    private static int instanceCount = 0;
    
    public PublishingPersistentMediaDocument() {
        super();
    }

    /**
     * Reads its content from the "Content" child, which is the same tag toXMLElement writes, so
     * the two stay paired.
     */
    public PublishingPersistentMediaDocument(LNElement inputParam, long ownerID) {
        super();
        initByXMLElement(inputParam.getChild("Content"), ownerID);
    }

    // True if the given object is referenced directly or through a referenced topic.
    boolean referencesObject(long objectID) {
        // Stops at the first hit. A topic that does not match directly is handed to
        // checkForCycleReference with the same ID. For example, if the document refers to topic 7
        // and a call asks about 12, then 7 is not 12, so topic 7 is asked to check for 12.
        boolean result = false;
        Iterator<Identifiable> referencedObjectsIterator = getReferencedObjects().iterator();
        Identifiable referencedObject;
        while (referencedObjectsIterator.hasNext()) {
            referencedObject = referencedObjectsIterator.next();
            // Non-topic targets such as images or cross-reference targets are only compared by
            // their own ID.
            if (referencedObject.getObjectID() == objectID) {
                result = true;
                break;
            } else if (referencedObject instanceof TopicNode) {
                result = ((TopicNode) referencedObject).checkForCycleReference(objectID);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }
    
    Set<Identifiable> getReferencedObjects() {
        // Each reference is resolved through the manager, so a missing target surfaces here. Two
        // references to the same object collapse according to Identifiable's equals and hashCode.
        Set<Identifiable> referencedObjects = new HashSet<>();
        Iterator<MyObject> docObjectIterator = getObjectIterator();
        MyObject docObject;
        while (docObjectIterator.hasNext()) {
            docObject = docObjectIterator.next();
            // Other object kinds handled by the superclass are skipped because they refer to
            // nothing.
            if (docObject instanceof AbstractPersistentMediaDocumentReferenceObject) {
                referencedObjects.add(((AbstractPersistentMediaDocumentReferenceObject<?>) docObject).getReferencedObject());
            }
        }
        return referencedObjects;
    }
    
    @Override
    protected MyObject toPersistentObject(int oid, MediaDocumentObject mediaDocumentObject, long targetOwnerID) {
        MyObject myObject = null;
        if (mediaDocumentObject instanceof MediaDocumentTextReference) {
            myObject = new PersistentMediaDocumentTextReference(oid, (MediaDocumentTextReference) mediaDocumentObject);
        } else if (mediaDocumentObject instanceof MediaDocumentImageReference) {
            // The image reference's OID becomes the referenced ID, which later resolves to the
            // image holder.
            myObject = new PersistentMediaDocumentImageReference(oid, ((MediaDocumentImageReference) mediaDocumentObject).getMediaDocumentImageReferenceOID());
        } else if (mediaDocumentObject instanceof MediaDocumentCrossReference) {
            myObject = new PersistentMediaDocumentCrossReference(oid, (MediaDocumentCrossReference)mediaDocumentObject);
        } else if (mediaDocumentObject instanceof MediaDocumentPlaceHolder) {
            myObject = new PersistentMediaDocumentPlaceHolder(oid, (MediaDocumentPlaceHolder) mediaDocumentObject);
        } else {
            myObject = super.toPersistentObject(oid, mediaDocumentObject, targetOwnerID);
        }
        return myObject;
    }
    
    /**
     * Wraps the content in a "Content" child under the given tag, the layout the XML constructor
     * expects.
     */
    LNElement toXMLElement(String tag) {
        LNElement result = new LNElement(tag);
        PersistentMediaDocument.fillXMLElement(result, this, "Content");
        return result;
    }

    @Override
    protected PersistentMediaDocument createNewInstance() {
        return new PublishingPersistentMediaDocument();
    }
    
    Iterator<MediaDocumentPlaceHolder> getPlaceHolders() {
        // Yields a light MediaDocumentPlaceHolder for each stored placeholder. The filter returns
        // null for any other kind of object.
        return new IteratorUtil.TypeFilterIterator<MediaDocumentPlaceHolder, PersistentMediaDocument.MyObject>(getObjectIterator()) {

            @Override
            public MediaDocumentPlaceHolder filter(MyObject obj) {
                MediaDocumentPlaceHolder mediaDocumentPlaceHolder = null;
                if (obj instanceof PersistentMediaDocumentPlaceHolder) {
                    // Passing false avoids resolving the publishing node and its text, so walking
                    // the placeholders does no lookups.
                    mediaDocumentPlaceHolder = (MediaDocumentPlaceHolder) ((PersistentMediaDocumentPlaceHolder) obj).createMediaDocumentObject(false);
                }
                return mediaDocumentPlaceHolder;
            }
        };
    }
}
