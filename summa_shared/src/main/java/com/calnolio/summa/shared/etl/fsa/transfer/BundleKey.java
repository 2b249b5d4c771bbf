package com.calnolio.summa.shared.etl.fsa.transfer;

/**
 * base class which can build 
 * unique Keys for TransferBundles 
 *
 */
class BundleKey {
    /**
     * Key fields are fixed at construction, so a key's hash cannot change while it is stored in a
     * hash-based collection.
     */
    protected final String legalEntityCode;
    protected final String adjustmentLevelCode;
    protected final String dataLevelCode;
    protected final int fiscalYear;

    /**
     * Constructor
     * @param legalEntityCode the code of the {@link TransferBundle} legalEntity
     * @param adjustmentLevelCode the code of the {@link TransferBundle} adjustmentLevel
     * @param dataLevelCode the code of the {@link TransferBundle} dataLevel
     * @param fiscalYear the {@link TransferBundle} fiscalYear
     */
    public BundleKey(String legalEntityCode, String adjustmentLevelCode, String dataLevelCode, int fiscalYear) {
        super();
        this.legalEntityCode = legalEntityCode;
        this.adjustmentLevelCode = adjustmentLevelCode;
        this.dataLevelCode = dataLevelCode;
        this.fiscalYear = fiscalYear;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means keys of different subclasses are
        // never equal, even when all four fields match.
        if (o == null || getClass() != o.getClass()) return false;

        BundleKey key2 = (BundleKey) o;

        if (fiscalYear != key2.fiscalYear) return false;
        if (adjustmentLevelCode != null ? !adjustmentLevelCode.equals(key2.adjustmentLevelCode) : key2.adjustmentLevelCode != null)
            return false;
        if (dataLevelCode != null ? !dataLevelCode.equals(key2.dataLevelCode) : key2.dataLevelCode != null)
            return false;
        if (legalEntityCode != null ? !legalEntityCode.equals(key2.legalEntityCode) : key2.legalEntityCode != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, with a null code counting as 0, so
        // keys that are equal always hash alike.
        int result = legalEntityCode != null ? legalEntityCode.hashCode() : 0;
        result = 31 * result + (adjustmentLevelCode != null ? adjustmentLevelCode.hashCode() : 0);
        result = 31 * result + (dataLevelCode != null ? dataLevelCode.hashCode() : 0);
        result = 31 * result + fiscalYear;
        return result;
    }
}
