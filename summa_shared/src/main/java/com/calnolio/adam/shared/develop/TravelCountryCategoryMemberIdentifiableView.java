package com.calnolio.adam.shared.develop;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

/**
 * Travel expense data associated to travel country.
 */
public class TravelCountryCategoryMemberIdentifiableView extends SimpleCategoryMemberIdentifiableView{

    /**
     * allowance/"Verpflegungsmehraufwand", 8h to 24h
     */
    private double rate8To24;
    /**
     * allowance/"Verpflegungsmehraufwand", longer than 24h
     */
    private double rate24;


    /**
     * identification as simple category member
     * @param objectID object ID of the category member
     */
    @SuppressWarnings("SameParameterValue")
    public TravelCountryCategoryMemberIdentifiableView(int objectID) {
        // The int ID widens to long. Both rates stay 0.0 until they are set.
        super(objectID);
    }

    /**
     * @param rate8To24  money
     * @param rate24	 money
     */
    public TravelCountryCategoryMemberIdentifiableView(long objectID, NameData localizedName, String classID,
                                                       boolean isArchived, double rate8To24, double rate24, URIPath uriPath) {
        // The rates belong only to this subclass, so the base constructor never sees them.
        super(objectID, localizedName, classID, isArchived, uriPath);
        this.rate8To24 = rate8To24;
        this.rate24 = rate24;
    }

    public double getRate8To24() {
        return rate8To24;
    }

    public double getRate24() {
        return rate24;
    }

    public void setRate8To24(double rate8To24) {
        this.rate8To24 = rate8To24;
    }

    public void setRate24(double rate24) {
        this.rate24 = rate24;
    }

    @Override
    public Object clone() {
        // The rates must be passed through the constructor here. Any new field added to this class
        // needs the same treatment, or the copy will lose it.
        TravelCountryCategoryMemberIdentifiableView clone = new TravelCountryCategoryMemberIdentifiableView(getObjectID(), getNameData(), getDelegateClass(),
                isArchived(), rate8To24, rate24, getUriPath());
        clone.updateBy(this);
        return clone;
    }


}
