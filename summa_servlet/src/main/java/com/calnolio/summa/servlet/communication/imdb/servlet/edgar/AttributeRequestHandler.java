/*
 * Answers an Edgar attribute function. The value string supplies an attribute name and an element
 * link, and the link is resolved to an AttributeTarget. The result is either the target's display
 * name or its attribute value, formatted for the attribute's type. All resolution and lookup
 * happen inside handleRequestString, so executeRequests has nothing left to do. Each failure the
 * handler anticipates becomes an ErrorRequest carrying a message instead of a thrown exception.
 * Links in the internal protocol carry object IDs and may address a reference position together
 * with one of its general positions; other links are resolved by name.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributeModel;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaIdentifiableFinder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.shared.SummaTokens;

import java.net.MalformedURLException;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

class AttributeRequestHandler extends EdgarRequestHandler {

    AttributeRequestHandler(EdgarController controller) {
        super(controller);
    }

    @Override
    protected boolean isMyRequest(String requestName) {
        return SummaTokens.Functions.ATTRIBUTE.contains(requestName);
    }

    /**
     * Reads two values from source, in order: the attribute name, then the element link. If either
     * value is missing, parsing ends with an ErrorRequest. Any values after the second are left
     * unread.
     */
    @Override
    protected EdgarRequest handleRequestString(String requestName, EdgarValueString source) {
        String attributeName;
        if (source.hasMoreValues()) {
            attributeName = source.nextValue();
        } else {
            return new ErrorRequest(UIText.DE("Attributname fehlt"));
        }

        String elementLink;
        if (source.hasMoreValues()) {
            elementLink = source.nextValue();
        } else {
            return new ErrorRequest(UIText.DE("Element fehlt"));
        }

        // The normalised search form is used only to reject links that are blank after
        // normalisation; the raw link is what gets resolved below.
        String elementNameSearched = StringUtil.enhanceNameForSearch(elementLink);
        if (StringUtil.isEmpty(elementNameSearched)) {
            return new ErrorRequest(UIText.DE("Element fehlt"));
        }

        AttributeTarget target;
        try {
            // Plain names go through the identifiable finder with no further filters;
            // IdentifiableTarget then rejects a result that is not Attributable.
            if (!InternalURL.startsWithCalnoLioProtocol(elementLink)) {
                Identifiable identifiable = SummaIdentifiableFinder.getIdentifiable(elementLink, null, (String[]) null);
                target = new IdentifiableTarget(identifiable);
            } else {
                // The internal URL's oid parameter names the element. When that element is a
                // reference position, the ref parameter names the general position it is reported
                // for.
                InternalURL calnoLioURL = InternalURL.tryParseInternalReference(elementLink);
                Identifiable identifiable = IdentifiableManager.current().getIdentifiable(calnoLioURL.getLong("oid"));
                if (identifiable instanceof ReferencePosition) {
                    ReferencePosition referencePosition = (ReferencePosition) identifiable;
                    DefaultIdentifiable generalPosition = (DefaultIdentifiable) IdentifiableManager.current().getIdentifiable(calnoLioURL.getLong("ref"));
                    target = new ReferencePositionTarget(generalPosition, referencePosition);
                    // The pair is accepted only if the reference position holds the ref object;
                    // otherwise the MalformedURLException is caught below like any other
                    // resolution failure.
                    if (!referencePosition.containsValueHolder(calnoLioURL.getLong("ref")))
                        throw new MalformedURLException(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Die Kombination der Objekt-IDs ist fehlerhaft!")));
                } else {
                    target = new IdentifiableTarget(identifiable);
                }
            }
        } catch (MalformedURLException | IdentifiableNotFoundException | NameNotUniqueException | UnsupportedAttributableException | ObjectNotFoundException e) {
            return new ErrorRequest(LNException.getMessageDataFrom(e));
        }

        // A name token skips the attribute lookup entirely: the result is the target's display
        // name, even when no attribute with that key exists.
        if (SummaTokens.Parsers.NAME.contains(attributeName))
            return new AttributeRequest(target.getName(), target.getAttributable());

        final AttributeModel attrModel = ModelRoot.current().getAttributeModel();
        final AttributeValueModel valModel = ModelRoot.current().getAttributeValueModel();

        PersistentAttribute attribute = attrModel.getAttribute(attributeName);

        // The dimension is read before both checks because each of their error messages names it.
        AttributableDimensionType dimensionType = target.getAttributable().getAttributableDimensionType();

        if (attribute == null) {
            return new ErrorRequest(UIText.textDE(
                    "Das Attribut mit dem Schlüssel '%1' ist in der Dimension '%2' nicht verfügbar!")
                    .param("%1", Text.safeValueOf(attributeName))
                    .param("%2", dimensionType.getNameData())
                    .build());
        }

        // An attribute can exist in the model and still not be assigned to the element's
        // dimension; that case gets its own message.
        if (!isAttributeAssigned(attrModel, dimensionType, attributeName)) {
            return new ErrorRequest(UIText.textDE(
                    "Das Attribut mit dem Schlüssel '%1' ist der Dimension '%2' nicht zugeordnet!")
                    .param("%1", Text.safeValueOf(attributeName))
                    .param("%2", dimensionType.getNameData())
                    .build());
        }

        Object value = valModel.getAttributeValueForReporting(target.getAttributable(), attributeName);

        // A null or empty value for a model-locale attribute falls back to the element's name. For
        // other attributes an empty value still goes through the formatter.
        if ((value == null || value.toString().length() == 0) && attribute.isModelLocale()) {
            return new AttributeRequest(target.getName(), target.getAttributable());
        } else {
            // The formatter is chosen by the attribute's declared type and the current Edgar
            // context.
            ReturnValueFormatter formatter = ReturnValueFormatterFactory.createFormatter(attribute.getType(), getEdgarContext());
            return new AttributeRequest(formatter.formatValue(value), target.getAttributable());
        }

    }

    @Override
    protected void executeRequests() {
        // No execution here
    }

    /**
     * Scans every attribute assigned to the dimension and matches keys by exact equality; returns
     * false when the dimension has no assigned attributes.
     */
    private boolean isAttributeAssigned(AttributeModel model, AttributableDimensionType destinationDimension, String attributeID) {

        List<PersistentAttribute> attributes = (List<PersistentAttribute>) (List) model.getAllAttributesAssignedToAttributableDimension(destinationDimension);
        for (PersistentAttribute pa : attributes) {
            if (pa.getKey().equals(attributeID))
                return true;
        }

        return false;
    }

    interface AttributeTarget {
        /**
         * Returns the name of the specified identifiable
         *
         * @return the name of the Identifiable specified in this Target
         */
        String getName();

        /**
         * Returns the Attributable on which the {@link PersistentAttribute} is queried
         *
         * @return the Attributable on which the {@link PersistentAttribute} is queried
         */
        Attributable getAttributable();
    }

    /**
     * The constructor throws for anything that is not Attributable, so the cast in getAttributable
     * cannot fail.
     */
    private final static class IdentifiableTarget implements AttributeTarget {

        private final Identifiable identifiable;

        private IdentifiableTarget(Identifiable identifiable) throws UnsupportedAttributableException {
            if (identifiable instanceof Attributable) {
                this.identifiable = identifiable;
            } else {
                throw new UnsupportedAttributableException(UITextBlock.textDE("Das Element '%1' unterstützt keine Attribute!")
                        .param("%1", identifiable.getNameData())
                        .build());
            }
        }

        @Override
        public String getName() {
            return identifiable.getNameAsString();
        }

        @Override
        public Attributable getAttributable() {
            return (Attributable) this.identifiable;
        }
    }

    /**
     * Pairs a general position with the reference position it was addressed through. The general
     * position supplies the attributes when it is Attributable; otherwise the reference position
     * does.
     */
    private final static class ReferencePositionTarget implements AttributeTarget {

        private final Identifiable identifiable;
        private final ReferencePosition referencePosition;

        private ReferencePositionTarget(Identifiable identifiable, ReferencePosition referencePosition) {
            this.identifiable = identifiable;
            this.referencePosition = referencePosition;
        }

        @Override
        public Attributable getAttributable() {
            if (identifiable instanceof Attributable)
                return (Attributable) identifiable;
            else
                return referencePosition;
        }

        @Override
        public String getName() {
            // The name falls back in three steps: first the individual name the reference position
            // stores for this general position's object ID, then the general position's own name,
            // then the reference position's name. For example, with no individual name set but a
            // named general position, the general position's name is shown.
            NameData name = (NameData) referencePosition.getIndividualName(this.identifiable.getObjectID());
            if (name.isNIL()) {
                name = identifiable.getNameData();
            }
            if (name.isNIL())
                return DisplayDataFormatContextManager.toDisplayString(referencePosition.getNameData());

            return DisplayDataFormatContextManager.toDisplayString(name);
        }
    }

    /**
     * A checked exception, so the resolution block in handleRequestString catches it alongside the
     * lookup exceptions.
     */
    private final static class UnsupportedAttributableException extends LNCheckedException {
        private UnsupportedAttributableException(@NotNull Data message) {
            super(message);
        }
    }
}
