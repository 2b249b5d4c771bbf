package com.calnolio.summa.shared.container;

import java.io.Serializable;

/**
 * Properties that can be set, thereby leading to different results than in the case of the default value (which is returned by 'getDefault()')
 */
public class ParentPositionChangeProperties implements Serializable
{
    public static final String property_parentPositionChange = "ParentPositionChangeProperties.property_parentPositionChange";
    /**
     * Value which will be returned by default.
     */
    private static ParentPositionChangeProperties defaultInstance = null;
    /**
     * Lazily created shared instance with every flag false. All instances are immutable, so
     * sharing it is fine.
     */
    public static ParentPositionChangeProperties getDefault()
    {
        if (defaultInstance == null)
        {
            defaultInstance = new ParentPositionChangeProperties(false, false, false, false);
        }

        return defaultInstance;
    }

    /**
     * Sets every property to 'true'.
     */
    private static ParentPositionChangeProperties allTrueInstance = null;
    /**
     * Lazily created shared instance with every flag true.
     */
    public static ParentPositionChangeProperties getAllTrue()
    {
        if (allTrueInstance == null)
        {
            allTrueInstance = new ParentPositionChangeProperties(true, true, true, true);
        }

        return allTrueInstance;

    }

    // Should the transaction category of the transaction and child positions be adopted or comments removed?
    private boolean adoptTransactionCategoryOrRemoveComments;
    // Should the account type of the child position or account be adopted?
    private boolean adoptAccountType;
    // Should the value of '<account>.getViewValues()' be inverted in the position?
    private boolean doInvertViewValues;
    // should operation be allowed despite possible namespace order problem?
    private boolean forceNamespaceChange;

    private ParentPositionChangeProperties(boolean adoptTransactionCategoryOrRemoveComments, boolean adoptAccountType, boolean doInvertViewValues, boolean forceNamespaceChange)
    {
        this.adoptTransactionCategoryOrRemoveComments = adoptTransactionCategoryOrRemoveComments;
        this.adoptAccountType = adoptAccountType;
        this.doInvertViewValues = doInvertViewValues;
        this.forceNamespaceChange = forceNamespaceChange;
    }

    public boolean isAdoptTransactionCategoryOrRemoveComments()
    {
        return adoptTransactionCategoryOrRemoveComments;
    }

    public boolean isAdoptAccountType()
    {
        return adoptAccountType;
    }

    public boolean isDoInvertViewValues()
    {
        return doInvertViewValues;
    }

    public boolean isForceNamespaceChange() {
        return forceNamespaceChange;
    }

    /**
     * Each of these methods returns a new instance with one flag set to true and keeps the
     * receiver unchanged. For example, getDefault().adoptAccountType().invertViewValues() has only
     * adoptAccountType and doInvertViewValues true. No method sets a flag back to false.
     */
    public ParentPositionChangeProperties invertViewValues()
    {
        return new ParentPositionChangeProperties(this.isAdoptTransactionCategoryOrRemoveComments(), this.isAdoptAccountType(),
                true, this.isForceNamespaceChange());
    }

    public ParentPositionChangeProperties adoptAccountType()
    {
        return new ParentPositionChangeProperties(this.isAdoptTransactionCategoryOrRemoveComments(), true, this.isDoInvertViewValues(),
                this.isForceNamespaceChange());
    }

    public ParentPositionChangeProperties adoptTransactionCategory()
    {
        return new ParentPositionChangeProperties(true, this.isAdoptAccountType(), this.isDoInvertViewValues(),
                this.isForceNamespaceChange());
    }

    public ParentPositionChangeProperties forceNamespaceChange()
    {
        return new ParentPositionChangeProperties(this.isAdoptTransactionCategoryOrRemoveComments(), this.isAdoptAccountType(),
                this.isDoInvertViewValues(), true);
    }

    /**
     * There is no equals override, so two instances with the same flags are not equal. This output
     * shows identity only, not the flag values.
     */
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }
}
