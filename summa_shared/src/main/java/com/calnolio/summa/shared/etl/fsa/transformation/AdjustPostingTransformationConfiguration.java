/*
 * Decides whether a posting must move to another transfer bundle whose key dimension values are
 * overridden by configured header values. transform builds the bundle's current key values,
 * overlays the header codes, and then returns one of three things: null when nothing changes, an
 * already handled bundle that matches, or a new bundle. A new bundle is added to the caller's
 * handledBundles set, and its levels are registered with the post processor. That shared set lets
 * later postings reuse bundles created by earlier calls.
 */
package com.calnolio.summa.shared.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transfer.FWHPostProcessor;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferBundle;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferLine;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferPosting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * holds a transformation configuration for "adjust posting"
 * <p/>
 * adjust posting will create a new bundle for the posting if the current not fits other postings with the posted
 * dimension values.
 */
public class AdjustPostingTransformationConfiguration extends TransformationConfiguration {
    /**
     * Kept in order, because a later line for the same dimension overwrites an earlier one when
     * the values are overlaid in transform.
     */
    private final List<HeaderValueLine> headerValues = new ArrayList<HeaderValueLine>();


    public AdjustPostingTransformationConfiguration() {
        super(TransformationConfigType.ADJUST_POSTING);
    }

    /**
     * position is used as a List.add index, so it must lie between 0 and the current size.
     */
    public HeaderValueLine addHeaderValueLine(int position, BundleDimensionType bundleDimension) {
        HeaderValueLine line = new HeaderValueLine(bundleDimension);
        headerValues.add(position, line);
        return line;
    }

    /**
     * Returns the list itself, so changes made by callers alter this configuration.
     */
    public List<HeaderValueLine> getHeaderValueList() {
        return headerValues;
    }

    @Override
    public void validate(Set<String> availableDimensions) throws FinancialWarehouseVerificationException {
    }

    public TransferBundle transform(FWHPostProcessor fwhHandler, TransferPosting posting, TransferBundle bundle,
            Set<TransferBundle> handledBundles) {
        if (headerValues.isEmpty()) {
            return null;
        }
        // check required dimension values.
        for (TransferLine line : posting.getPostingLines()) {
            // A single line that does not apply keeps the whole posting in its current bundle.
            if (!appliesToLine(line)) {
                return null;
            }
        }
        // search for matching bundle.
        Map<BundleDimensionType, String> bundleDimensionValues = new HashMap<BundleDimensionType, String>();
        // For example, a bundle with levels A and D and fiscal year Y, plus a DATALEVEL header
        // line with code X, gives the map {ADJUSTMENTLEVEL:A, DATALEVEL:X, LEGALENTITY:its code,
        // FISCALYEAR:"Y"}.
        for (BundleDimensionType dim : BundleDimensionType.values()) {
            bundleDimensionValues.put(dim, dim.getBundleDimensionValue(bundle));
        }
        for (HeaderValueLine headerLine : headerValues) {
            bundleDimensionValues.put(headerLine.getDimension(), headerLine.getCode());
        }
        // If the current bundle already has the overridden values, the header lines change
        // nothing.
        if (bundle.matches(bundleDimensionValues)) {
            // bundle already matches filter.
            return null;
        }
        // Reuses a bundle created for an earlier posting, so postings with the same target values
        // end up in one bundle.
        for (TransferBundle currentBundle : handledBundles) {
            if (currentBundle.matches(bundleDimensionValues)) {
                return currentBundle;
            }
        }
        // create new bundle if no handled bundle matches.
        try {
            // Only the adjustment and data level values from the map are passed to the new bundle,
            // together with the next bundle id from the post processor.
            TransferBundle newBundle = new TransferBundle(bundle, fwhHandler.getNextBundleID(),
                    bundleDimensionValues.get(BundleDimensionType.ADJUSTMENTLEVEL), bundleDimensionValues
                            .get(BundleDimensionType.DATALEVEL), bundle.getDimensionCodeDataType());
            for (HeaderValueLine headerLine : headerValues) {
                // A LEGALENTITY or FISCALYEAR header line reaches the default branch and throws
                // IllegalArgumentException, which the catch below does not handle.
                switch (headerLine.getDimension()) {
                    case ADJUSTMENTLEVEL:
                        fwhHandler.addAdjustmentLevel(headerLine.getCode(), headerLine.getName());
                        break;
                    case DATALEVEL:
                        fwhHandler.addDataLevel(headerLine.getCode(), headerLine.getName());
                        break;
                    default:
                        throw new IllegalArgumentException("snh: invalid enum value!");
                }
            }
            // Recorded so that later calls find this bundle in the loop above instead of creating
            // another one.
            handledBundles.add(newBundle);
            return newBundle;
        }
        catch (NumberFormatException enfe) {
            // If building the bundle throws a NumberFormatException, the posting stays in its
            // current bundle.
            return null;
        }
    }

    @Override
    protected TransformationConfiguration doCopy() {
        // Copies each header line into the same index of a fresh configuration.
        AdjustPostingTransformationConfiguration result = new AdjustPostingTransformationConfiguration();
        for (int i = 0; i < headerValues.size(); i++) {
            HeaderValueLine line = headerValues.get(i);
            HeaderValueLine lineCopy = result.addHeaderValueLine(i, line.getDimension());
            lineCopy.setCode(line.getCode());
            lineCopy.setName(line.getName());
        }
        return result;
    }


    /**
     * One override, holding a dimension plus a code and name; the private constructor means only
     * addHeaderValueLine creates instances.
     */
    public static class HeaderValueLine implements Serializable {
        private BundleDimensionType dimension;
        private String code;
        private String name;

        private HeaderValueLine(BundleDimensionType dimension) {
            this.dimension = dimension;
        }

        public BundleDimensionType getDimension() {
            return dimension;
        }

        public void setDimension(BundleDimensionType dimension) {
            this.dimension = dimension;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String elementCode) {
            this.code = elementCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String elementName) {
            this.name = elementName;
        }
    }

}
