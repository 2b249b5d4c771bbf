package com.calnolio.adam.shared.develop;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.LanguageTag;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Overwritten simple category member, capable of translation of its category member name to English, set in the
 * corresponding Identifiable Category 'RFC Category'.
 */
public class RFCCategorySimpleCategoryMemberIdentifiableView extends SimpleCategoryMemberIdentifiableView{
    public RFCCategorySimpleCategoryMemberIdentifiableView(long onlyID) {
        super(onlyID);
    }

    public RFCCategorySimpleCategoryMemberIdentifiableView(long id, NameData name, String delegateClass, boolean archived, URIPath path) {
        super(id, name, delegateClass, archived, path);
    }

    @Override
    @NotNull
    public Data toData(@NotNull DataFormatContext context) {
        LanguageTag language = context.getLanguage();
        // Only the exact de_DE tag, compared by identity, returns the stored name. Every other
        // language, including other German tags, takes the English user object.
        if (language == LanguageTag.de_DE) {
            return getNameData();
        } else {
            // the English name is stored as user object
            return Text.safeValueOf((String) getUserObject("rfcCategoryEnglish"));
        }
    }

    @Override
    public Object clone() {
        RFCCategorySimpleCategoryMemberIdentifiableView clone = new RFCCategorySimpleCategoryMemberIdentifiableView(getObjectID(), getNameData(), getDelegateClass(), isArchived(), getUriPath());
        clone.updateBy(this);
        return clone;
    }
}
