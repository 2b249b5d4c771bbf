/*
 * Declares what every numbered element exposes, such as number, revision, state, category, title,
 * people and content, on top of identity, search, backlog and document roles. Its default methods
 * build backlog containers and filter values through NumberedElementUtil, using only the getters
 * declared here. A static helper expands a text template by object ID, and it returns a warning
 * document instead of failing when the template cannot be used.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.database.model.develop.BackLogEntry;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.adam.shared.numberedelement.CategoryMember;
import com.calnolio.adam.shared.numberedelement.NumberedElementBackLogEntryContainer;
import com.calnolio.adam.shared.rfc.RFCState;
import com.calnolio.adam.shared.rfc.RFCStateSupplement;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.sarah.database.model.tree.doc.PersistentTextTemplate;
import com.calnolio.user.database.model.User;

import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;
import ln.imdb.search.FullTextSearchable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NumberedElement<C extends CategoryMember> extends Identifiable, FullTextSearchable,
        BackLogEntry, MediaDocumentProvider, SymbolOwner, NormativeReference {

    /**
     * Returns the media document of the specified text template. In case the ObjectID does not reference an
     * existing {@link PersistentTextTemplate} the template is not found, and the returned document contains one
     * paragraph with a warning text.
     */
    static MediaDocument expandTextTemplate(long objectID) {
        // Looks the object ID up in the identifiable manager. A lookup that fails with
        // IdentifiableNotFoundException is treated the same as an object that is not a template.
        try {
            Identifiable tmplID = IdentifiableManager.current().getIdentifiable(objectID);
            // An object that exists but is not a PersistentTextTemplate also falls through to the
            // warning document.
            if (tmplID instanceof PersistentTextTemplate) {
                PersistentTextTemplate template = (PersistentTextTemplate) tmplID;
                return template.getMediaDocument();
            }
        } catch (IdentifiableNotFoundException e) {
            /* void */
        }

        // The fallback document has a single paragraph with a warning text that contains the
        // object ID, styled with c_warning, so callers always receive a document.
        MediaDocument doc = new MediaDocument();
        doc.addBlock(new ParagraphBlock(
                new TextContent("Der Textbaustein mit der ObjectID " + objectID + " wurde nicht gefunden. Bitte wende dich " +
                        "an TeamRFCEditor.", "c_warning")));
        return doc;
    }

    /**
     * Returns the display text of this element's type.
     */
    @NotNull UIText getDisplayTextOfType();

    int getRootElementNumber();

    int getRevisionNumber();

    /**
     * Returns the identifier of this element for reference in normative language.
     */
    @Override
    String getElementURI();

    C getCategory();

    String getTitle();

    RFCState getState();

    Date getDate();

    RFCStateSupplement getStateSupplement();

    NumberedElement<C> getReplace();

    String getRemark();

    List<String> getTags();

    @Override
    default NumberedElementBackLogEntryContainer createContainer(boolean includeJustification) {
        // Creates a container for this element's object ID and name and lets NumberedElementUtil
        // fill it from this element's getters. Implementations can override this, as the root node
        // does.
        return NumberedElementUtil.fillContainer(new NumberedElementBackLogEntryContainer(getObjectID(), getName(), includeJustification), this);
    }

    @Override
    default Object getFilterValue(FilterVariable filterVariable) {
        // Hands the lookup of the value for the given filter variable on to NumberedElementUtil.
        return NumberedElementUtil.getFilterValue(this, filterVariable);
    }

    @Nullable User getAuthor();

    List<String> getAuditor();

    List<String> getDecisionMaker();

    List<User> getCoAuthors();

    List<String> getAudience();

    PersistentMediaDocument getContent();

    RFCLanguageSimpleCategoryMember getLanguage();

}
