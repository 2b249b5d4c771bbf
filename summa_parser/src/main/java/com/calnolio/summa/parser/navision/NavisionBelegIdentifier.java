/*
 * Identifies a Navision document posting by its document number and booking date, as a value
 * object usable as a map or set key. Equality and hash code both use exactly these two fields.
 */
package com.calnolio.summa.parser.navision;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Erlaubt das Ermitteln einer Navision-Belegbuchung
 */
public final class NavisionBelegIdentifier
{

    /**
     * Nr des Beleges
     */
    private final String belegNr;
    /**
     * Buchungsdatum des Beleges
     */
    @NotNull
    private final Date bookingDate;

    public NavisionBelegIdentifier(String belegNr, @NotNull Date bookingDate)
    {
        this.belegNr = belegNr;
        this.bookingDate = bookingDate;
    }


    /**
     * @return the belegNr
     */
    public String getBelegNr()
    {
        return belegNr;
    }

    @NotNull
    public Date getBookingDate()
    {
        return bookingDate;
    }


    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        NavisionBelegIdentifier that = (NavisionBelegIdentifier)o;

        // The document number may be null, and two identifiers with null numbers match when their
        // dates match. The date is declared not null and is compared directly.
        if(belegNr != null ? !belegNr.equals(that.belegNr) : that.belegNr != null) return false;
        if(!bookingDate.equals(that.bookingDate)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // A null document number contributes 0, so the hash is then 31 * 0 plus the date's hash,
        // which is just the date's hash.
        int result = belegNr != null ? belegNr.hashCode() : 0;
        result = 31 * result + bookingDate.hashCode();
        return result;
    }
}
