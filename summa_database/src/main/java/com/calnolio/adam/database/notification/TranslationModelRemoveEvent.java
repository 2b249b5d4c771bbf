package com.calnolio.adam.database.notification;

import com.calnolio.adam.database.model.translation.SourceCodeString;
import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.notification.ModelDeleteEvent;

/**
 * A Model remove event for Translations.
 */
public class TranslationModelRemoveEvent extends ModelDeleteEvent
{
    /**
     * Copied at construction so the text stays readable from the event after the string is
     * deleted.
     */
    private String originalText;

    /**
     * Constructor
     * @param orig The original translation that was deleted.
     */
    public TranslationModelRemoveEvent(SourceCodeString orig)
    {
        // orig must not be null; it is dereferenced here.
        super(orig.getNotificationKey());
        originalText = orig.getOriginalText();
    }

    /**
     * Check whether this event is to be ignored or indicates a real change.
     * Always returns false, so this event is never treated as obsolete.
     * @param fromModel A model changed since last read-out.
     */
    public boolean checkIsObsolete(AbstractModelRoot fromModel)
    {
        return false;
    }

    /**
     * @return The original text used.
     */
    public String getOriginalText()
    {
        return originalText;
    }

    /**
     * @see ModelDeleteEvent#equals(Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        //noinspection SimplifiableIfStatement
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        // Both the inherited fields and originalText must match.
        if (!super.equals(obj))
        {
            return false;
        }

        TranslationModelRemoveEvent that = (TranslationModelRemoveEvent) obj;

        // Null-tolerant comparison: two null texts are equal, null against non-null is not.
        return !(originalText != null ? !originalText.equals(that.originalText) : that.originalText != null);
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Mixes originalText into the inherited hash, matching equals; a null text adds 0.
        result = 31 * result + (originalText != null ? originalText.hashCode() : 0);
        return result;
    }
}
