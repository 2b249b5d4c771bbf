/*
 * Persistent tree node that holds one image together with the editor parts placed on it, a
 * description media document, a caption mode, a publishing state and the user and time of the last
 * state change. Its own values sit in eight slots after the 11 inherited ones and are read and
 * written through the transaction's change manager by readField and writeField. The _ln_* methods
 * expose those same slots by position. getPanelData and setPanelData move the values to and from
 * the client, and fillXMLElement2 and loadFromXML move them to and from XML. The public
 * constructors write a caption type and a state first, so the valueOf parsing in
 * getImageCaptionType and getState finds a stored name.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocumentImageHolder;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.publishing.ImageCaptionType;
import com.calnolio.summa.shared.publishing.PublishingState;
import com.calnolio.user.database.model.PersistentImage;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.misc.ImageContainer;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.UTC;
import ln.base_util.EncodingUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentByteArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.jetbrains.annotations.NotNull;

/**
 * Node representing an image.
 */
public class ImageNode extends TaskableNode implements PersistentMediaDocumentImageHolder, UsageOwner, MediaDocumentProvider, DefaultObjectGraphMember {

    /**
     * Stores the XML-representation of the document parts created using the embedded editor
     * (see subclasses of {@link MediaDocumentImagePart}).
     */
    private PersistentByteArray parts;

    /**
     * The image itself.
     */
    private PersistentImage image;

    /**
     * Description document in slot DESCRIPTION_INDEX; it is merged on panel update, exported as
     * the "Description" child and passed to PersistentMediaDocument.delete when the node is
     * killed.
     */
    private PersistentMediaDocument description;

    /**
     * Stores the name of an ImageCaptionType constant, because getImageCaptionType parses it back
     * with valueOf and needs an exact constant name.
     */
    private String imageCaptionType;

    /**
     * Caption text that getImageCaption returns only while the caption type is Individual; it is
     * kept even when another type is selected.
     */
    private String individualImageCaption;

    /**
     * Stores the name of a PublishingState constant, which getState parses back with valueOf.
     */
    private String state;

    /**
     * Written only by setState when the state really changes, together with lastChangeTimeStamp.
     */
    private String lastChangeUserName;

    /**
     * Epoch milliseconds of the last state change; getLastChangeInfo and fillXMLElement2 treat a
     * value of zero or below as "no change recorded".
     */
    private long lastChangeTimeStamp;

    /**
     * Client section class names, wrapped by getDPSectionJavaClassNames.
     */
    private static String[] sectionClassNames = new String[]{"com.calnolio.summa.client.sections.publishing.ImageNodeDPSection"};

    /**
     * Constructor for new images.
     *
     * @param source       the image
     * @param parts        parts of image within image
     */
    public ImageNode(ImageContainer source, Iterable<MediaDocumentImagePart> parts) {
        super();
        Transaction txn = Transaction.current();
        // The byte array must exist before storeParts, because storeParts fills it in place.
        this.parts = new PersistentByteArray();

        // Seeds the caption type and state, so that the getters never parse a missing name; OPEN
        // is the starting state of every new image.
        writeField(ImageCaptionType.None.name(), CAPTION_TYPE_INDEX, txn);
        writeField(PublishingState.OPEN.name(), STATE_INDEX, txn);

        image = new PersistentImage();
        image.setImage(source);

        // Serializes the given parts to UTF-8 XML in the byte array; an empty iterable stores an
        // empty Parts element.
        storeParts(parts);
    }

    /**
     * Constructor used to create images from XML templates.
     *
     * @param element XML element where this node should be initialized from
     */
    public ImageNode(LNElement element) {
        // The base node is initialized from the same element before the local slots are set.
        super(element);
        Transaction txn = Transaction.current();
        this.parts = new PersistentByteArray();

        // Defaults that loadFromXML then overwrites with the attribute values of the element.
        writeField(ImageCaptionType.None.name(), CAPTION_TYPE_INDEX, txn);
        writeField(PublishingState.OPEN.name(), STATE_INDEX, txn);

        // Reads the pixels from the "Image" child, which is the child that fillXMLElement2 writes.
        image = new PersistentImage(element.getChild("Image"));
        loadFromXML(element);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.IMAGE;
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(sectionClassNames);
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();

        // Extends the map built by the superclass, so keys set there are kept.
        Map<String, Object> panelData = super.getPanelData();
        panelData.put("key_type", UIText.DE("Bild"));
        panelData.put("oid", this.getObjectID());
        // The stored description is converted to a MediaDocument for the client, and setPanelData
        // expects that same type back under this key.
        panelData.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument(
                (PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn)));
        // The parts are decoded afresh from the stored XML on each call, so the client gets new
        // objects, not the stored bytes.
        panelData.put("keyImageParts", getParts());
        panelData.put("keyImageContainer", getImageContainer());
        panelData.put("keyImageCaptionType", getImageCaptionType());

        // The individual caption is sent whatever the caption type is, so the editor can still
        // show text that is not used at the moment.
        panelData.put("keyIndividualImageCaption", (String) readField(INDIVIDUAL_CAPTION_INDEX, txn));

        panelData.put("keyState", getState());
        panelData.put("keyLastChangeInfo", getLastChangeInfo());
        UsageFactory.addUsageToPanelData(this, panelData);
        return panelData;
    }

    @Override
    public void setPanelData(Map<String, Object> newPanelData) {
        Transaction txn = Transaction.current();
        super.setPanelData(newPanelData);

        // Replaces both the pixels and the parts, using the keys that getPanelData fills.
        updateImage((ImageContainer) newPanelData.get("keyImageContainer"), (Iterable<MediaDocumentImagePart>) newPanelData.get("keyImageParts"));

        // Calling name() on a missing caption type throws a NullPointerException, so the client
        // must always send this key.
        writeField(((ImageCaptionType) newPanelData.get("keyImageCaptionType")).name(), CAPTION_TYPE_INDEX, txn);
        writeField((String) newPanelData.get("keyIndividualImageCaption"), INDIVIDUAL_CAPTION_INDEX, txn);

        // updateBy merges the incoming document into the stored one under this object's id, and
        // the result is written back to the slot.
        writeField(PersistentMediaDocument.updateBy(
                (PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn),
                (MediaDocument) newPanelData.get("descriptionMediaDocument"), this.getObjectID()),
                DESCRIPTION_INDEX, txn);

        // Through setState, the last-change user and time are stamped only when the state differs
        // from the stored one.
        setState((PublishingState) newPanelData.get("keyState"));
        scheduleModelEditEvent();
    }

    @NotNull
    @Override
    public Symbol getOriginSymbol() {
        return NodeMetaInfo.getNodeMetaInfo(NodeIDs.IMAGE).getSymbol();
    }

    @Override
    public byte[] getImageData() {
        return image.getImageData();
    }

    @Override
    public int getImageWidth() {
        return image.getWidth();
    }

    @Override
    public int getImageHeight() {
        return image.getHeight();
    }

    @NotNull
    @Override
    public Collection<MediaDocumentImagePart> getMediaDocumentImageParts() {
        return getParts();
    }

    @Override
    public String getImageCaption() {
        Transaction txn = Transaction.current();
        try {
            // None gives null (no caption), ElementName gives the node's name, and Individual
            // gives the stored free text.
            switch (getImageCaptionType()) {
                case None:
                    return null;
                case ElementName:
                    return getNameAsString();
                case Individual:
                    return (String) readField(INDIVIDUAL_CAPTION_INDEX, txn);
                default:
                    throw new IllegalArgumentException(String.format("Unknown ImageCaptionType: %s", getImageCaption()));
            }
        } catch (IllegalArgumentException e) {
            // Rethrows the same exception object unchanged.
            throw passThrough(e);
        }
    }

    /**
     * Replaces the pixels and the serialized parts, then schedules an edit event; the caption,
     * state and description are left unchanged.
     */
    public void updateImage(ImageContainer source, Iterable<MediaDocumentImagePart> parts) {
        image.setImage(source);
        storeParts(parts);

        scheduleModelEditEvent();
    }

    @Override
    public MediaDocument getMediaDocument() {
        Transaction txn = Transaction.current();
        // Converts the stored persistent description each time, so callers get a document built
        // from the current slot value.
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn));
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> structureChangeHints) {
        Transaction txn = Transaction.current();
        // The superclass kill runs first; the description slot then receives whatever
        // PersistentMediaDocument.delete returns.
        super.doKill(structureChangeHints);
        writeField(PersistentMediaDocument.delete(
                        (PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn)
                ),
                DESCRIPTION_INDEX, txn);
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Only workspace text documents and files may be added below an image.
        return AddableChildrenConfig.of(new NodeID[]{
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE});
    }

    @Override
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node toConfigure) {
        Transaction txn = Transaction.current();

        // The target is the node created by newInstance, so it already has this image and these
        // parts.
        ImageNode myCreatedCopy = (ImageNode) toConfigure;

        // Only the caption type and the individual caption are copied here; this method does not
        // copy the state, description or last-change stamp.
        myCreatedCopy.writeField((String) readField(CAPTION_TYPE_INDEX, txn), CAPTION_TYPE_INDEX, txn);
        myCreatedCopy.writeField((String) readField(INDIVIDUAL_CAPTION_INDEX, txn), INDIVIDUAL_CAPTION_INDEX, txn);
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        // Copies go through the first constructor, so the parts are decoded here and serialized
        // again by storeParts.
        return new ImageNode(getImageContainer(), getParts());
    }

    @Override
    protected boolean isLinkNodeTarget() {
        return false;
    }

    /**
     * Converts the given list of {@link MediaDocumentImagePart}s to XML and stores it in the image node.
     *
     * @param parts Parts to be stored
     */
    private void storeParts(Iterable<MediaDocumentImagePart> parts) {
        final LNElement root = new LNElement("Parts");
        for (MediaDocumentImagePart part : parts) {
            // Each part adds its own XML element as a child, and the order of iteration is kept.
            root.addChild(part.getXMLElement());
        }
        // The whole Parts element becomes one UTF-8 string, and getParts decodes it again.
        this.parts.setArray(EncodingUtil.toByteArrayUTF8(XMLUtil.transformXMLElementToString(root)), true);
    }

    /**
     * Reads the parts from the XML as stored in the database.
     *
     * @return The list of {@link MediaDocumentImagePart}s
     */
    private Collection<MediaDocumentImagePart> getParts() {
        List<MediaDocumentImagePart> result = new FastList<MediaDocumentImagePart>();
        try {
            // Decodes the bytes that storeParts wrote and parses them back into the Parts root
            // element.
            final String partsData = EncodingUtil.fromByteArrayUTF8(parts.getArray(true));
            final LNElement root = XMLUtil.transformStringToXMLElement(partsData);
            for (LNElement el : (List<LNElement>) (List) root.getChildren()) {
                // Each child element of the root becomes one part, in stored order.
                result.add(MediaDocumentImagePart.fromPersistent(el));
            }
        } catch (IOException e) {
            // Parse failures are wrapped in an unchecked exception, so callers such as
            // getPanelData do not declare IOException.
            throw new RuntimeException(e);
        }
        return result;
    }

    private ImageContainer getImageContainer() {
        // Builds a fresh container from the current pixel data and size; the first argument is
        // passed as null.
        ImageContainer c = ImageContainer.createEmpty();
        c.setImage(null, image.getImageData(), image.getWidth(), image.getHeight());
        return c;
    }

    @NotNull
    private ImageCaptionType getImageCaptionType() {
        Transaction txn = Transaction.current();
        // valueOf throws IllegalArgumentException for a name that is not a constant, and throws
        // NullPointerException for a null name.
        return ImageCaptionType.valueOf((String) readField(CAPTION_TYPE_INDEX, txn));
    }

    private void setState(PublishingState st) {
        Transaction txn = Transaction.current();
        try {
            // Enum constants are compared by identity; for example, setting OPEN while OPEN is
            // stored writes nothing and keeps the old stamp.
            if (getState() != st) {
                writeField(st.name(), STATE_INDEX, txn);
                // The change time is stored as epoch milliseconds, which fillXMLElement2 and
                // getLastChangeInfo compare against zero.
                writeField(Long.valueOf(UTC.now().toEpochMillis()), LAST_CHANGE_TIMESTAMP_INDEX, txn);
                // Records the name of the user who made the change.
                writeField(UserModel.currentUser().getName_2().stringValue(), LAST_CHANGE_USER_INDEX, txn);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }

    @NotNull
    private PublishingState getState() {
        Transaction txn = Transaction.current();
        return PublishingState.valueOf((String) readField(STATE_INDEX, txn));
    }

    @NotNull
    private UIText getLastChangeInfo() {
        Transaction txn = Transaction.current();
        try {
            // Both values must be present: a null user or a timestamp of zero or below gives
            // UIText.NIL, so nothing is shown for states that were never changed.
            if ((String) readField(LAST_CHANGE_USER_INDEX, txn) == null
                    || (Long) readField(LAST_CHANGE_TIMESTAMP_INDEX, txn) <= 0L) {
                return UIText.NIL;
            }
            // Fills the template with the user as %1 and the timestamp, converted by
            // legacyLongToUTC, as %2.
            return UIText.textDE("(%1 am %2)").param("%1", Text.safeValueOf((String) readField(LAST_CHANGE_USER_INDEX, txn))).param("%2", TimeUtil.legacyLongToUTC(((Long) readField(LAST_CHANGE_TIMESTAMP_INDEX, txn)).longValue())).build();
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }

    @Override
    public Iterator<? extends ElementUser> getPossibleElementUsers() {
        // Every element of the topic node class index is offered as a possible user of this image.
        return SummaIndexManager.current().getTopicNodeClassIndex().getAllElements();
    }

    @Override
    protected void fillXMLElement2(LNElement element) {
        Transaction txn = Transaction.current();
        // The pixels go into an "Image" child, which the XML constructor reads back.
        LNElement tmp = new LNElement("Image");
        try {
            image.fillLNXMLElement(tmp);
            element.addChild(tmp);

            // The parts bytes are exported as they are stored, and loadFromXML reads them back
            // with the same false flag.
            element.setAttribute("parts", XMLUtil.toString(parts.getArray(false)));
            element.setAttribute("imageCaptionType", XMLUtil.toString((String) readField(CAPTION_TYPE_INDEX, txn)));
            element.setAttribute("state", XMLUtil.toString((String) readField(STATE_INDEX, txn)));
            // The individual caption is exported only for the Individual type; on import a missing
            // attribute becomes null.
            if (getImageCaptionType() == ImageCaptionType.Individual) {
                element.setAttribute("individualImageCaption", XMLUtil.toString((String) readField(INDIVIDUAL_CAPTION_INDEX, txn)));
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
        try {
            // The timestamp is written only when it is positive, and the user only when it is
            // non-null, which are the same tests getLastChangeInfo uses.
            if ((Long) readField(LAST_CHANGE_TIMESTAMP_INDEX, txn) > 0L) {
                element.setAttribute("lastChangeTimeStamp", XMLUtil.toString(((Long) readField(LAST_CHANGE_TIMESTAMP_INDEX, txn)).longValue()));
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
        try {
            if ((String) readField(LAST_CHANGE_USER_INDEX, txn) != null) {
                element.setAttribute("lastChangeUserName", XMLUtil.toString((String) readField(LAST_CHANGE_USER_INDEX, txn)));
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
        // The description is written last, as a "Description" child that loadFromXML reads back.
        PersistentMediaDocument.fillXMLElement(element,
                (PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn), "Description");
    }

    private void loadFromXML(LNElement element) {
        Transaction txn = Transaction.current();
        // Reads the attributes under the names that fillXMLElement2 writes, so both methods must
        // be changed together.
        parts.setArray(XMLUtil.getByteArray(element, "parts"), false);
        writeField(XMLUtil.getString(element, "imageCaptionType"), CAPTION_TYPE_INDEX, txn);
        // Falls back to null when the attribute is absent, which matches the export leaving it out
        // for types other than Individual.
        writeField(XMLUtil.getString(element, "individualImageCaption", null), INDIVIDUAL_CAPTION_INDEX, txn);
        writeField(XMLUtil.getString(element, "state"), STATE_INDEX, txn);
        writeField(Long.valueOf(XMLUtil.getLong(element, "lastChangeTimeStamp")), LAST_CHANGE_TIMESTAMP_INDEX, txn);
        writeField(XMLUtil.getString(element, "lastChangeUserName", null), LAST_CHANGE_USER_INDEX, txn);
        // Rebuilds the description from the "Description" child under this node's object id.
        writeField(PersistentMediaDocument.fromXMLElement(element, "Description", null, this.getObjectID()),
                DESCRIPTION_INDEX, txn);
    }

	/* ln-Zusatzcode: */

    private static int PARTS_INDEX = 0;
    /**
     * Local slot numbers that readField and writeField shift by 11; for example, STATE_INDEX 5 is
     * slot 16, which matches case 5 in _ln_getFieldValue.
     */
    private static int IMAGE_INDEX = 1;
    private static int DESCRIPTION_INDEX = 2;
    private static int CAPTION_TYPE_INDEX = 3;
    private static int INDIVIDUAL_CAPTION_INDEX = 4;
    private static int STATE_INDEX = 5;
    private static int LAST_CHANGE_USER_INDEX = 6;
    private static int LAST_CHANGE_TIMESTAMP_INDEX = 7;
    private static int SPARE_INDEX = 8;


    /**
     * Passes straight to the superclass without seeding defaults or parts, unlike the two public
     * constructors.
     */
    public ImageNode(LogConstructorElement log) {
        super(log);
    }

    public ImageNode(InstanceConstructorElement lightCtor) {
        super(lightCtor);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        try {
            if (index < 11) {
                return super._ln_getFieldValue(index);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
        try {
            switch (index - 11) {
                case 0:
                    return parts;
                case 1:
                    return image;
                case 2:
                    return description;
                case 3:
                    return imageCaptionType;
                case 4:
                    return individualImageCaption;
                case 5:
                    return state;
                case 6:
                    return lastChangeUserName;
                case 7:
                    // The primitive long is boxed to a Long here.
                    return lastChangeTimeStamp;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        try {
            if (index < 11) {
                super._ln_setFieldValue(index, value);
                return;
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
        try {
            switch (index - 11) {
                case 0:
                    parts = (PersistentByteArray) value;
                    return;
                case 1:
                    image = (PersistentImage) value;
                    return;
                case 2:
                    description = (PersistentMediaDocument) value;
                    return;
                case 3:
                    imageCaptionType = ((String) value);
                    return;
                case 4:
                    individualImageCaption = ((String) value);
                    return;
                case 5:
                    state = ((String) value);
                    return;
                case 6:
                    lastChangeUserName = ((String) value);
                    return;
                case 7:
                    // The value is unboxed from a Long, so a null or a value of another type fails
                    // here.
                    lastChangeTimeStamp = ((Long) value);
                    return;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 11 inherited slots plus the 8 local slots 0 to 7 gives 19.
        return 19;
    }

    @Override
    public String _ln_getFieldName(int index) {
        try {
            if (index < 11) {
                return super._ln_getFieldName(index);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
        try {
            switch (index - 11) {
                case 0:
                    return "parts";
                case 1:
                    return "image";
                case 2:
                    return "description";
                case 3:
                    return "imageCaptionType";
                case 4:
                    return "individualImageCaption";
                case 5:
                    return "state";
                case 6:
                    return "lastChangeUserName";
                case 7:
                    return "lastChangeTimeStamp";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        try {
            if (index < 11) {
                return super._ln_isSwappedField(index);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
        try {
            switch (index - 11) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                case 4:
                    return false;
                case 5:
                    return false;
                case 6:
                    return false;
                case 7:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }

    private Object readField(int index, Transaction txn) {
        // Goes through the change manager rather than the Java field, so reads and writes use the
        // same slot numbers as the _ln_* methods.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 11, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 11, value, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        // The offset here is the superclass field count, not the constant 11 that readField and
        // writeField use.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        // The value must be a Data instance, because it is cast before it is stored.
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Returns the given exception unchanged so that it can be rethrown.
     */
    private static IllegalArgumentException passThrough(IllegalArgumentException e) {
        // Returns the argument so that callers can write "throw passThrough(e)" and rethrow the
        // same exception.
        return e;
    }

}
