/*
 * Fills in one configured dimension on posting lines that lack it, taking the value from the
 * posting's other lines or falling back to a dummy code. transform scans the posting's lines once.
 * It notes which lines lack the dimension, whether the lines that have it agree, and the highest
 * line number. It then picks a case by how many lines lack the dimension. Only lines passing the
 * inherited line filters (appliesToLine) are changed. Dimension and dummy settings are kept as
 * lists, but only their first entries are read here.
 */
package com.calnolio.summa.shared.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transfer.ElementAttributeHandler;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferBundle;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferLine;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferPosting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

public class CounterBookingLineTransformationConfiguration extends TransformationConfiguration {
    /**
     * Holds at most one entry when filled through setDimension. Index 0 is the configured
     * dimension, and getDimension returns null while the list is empty.
     */
    private List<String> dimensions;
    /**
     * Only the first entry is read, by getDummyCode, getDummyName and doCopy. Entries are added by
     * callers through getDummyConfiguration.
     */
    private List<DummyConfiguration> dummyConfigurations; 

    public CounterBookingLineTransformationConfiguration() {
        super(TransformationConfigType.COUNTER_BOOKINGLINE);
        dimensions = new ArrayList<String>(1);
        dummyConfigurations = new ArrayList<DummyConfiguration>();
    }

    // *********************************************************************
    // ************************   geter/seter   ****************************
    // *********************************************************************

    public String getDimension() {
        return dimensions.isEmpty() ? null : dimensions.get(0);
    }

    /**
     * Overwrites index 0 instead of appending, so repeated calls keep the list at one entry. Null
     * is stored as given.
     */
    public void setDimension(String dimension) {
        if(dimensions.isEmpty()) {
            dimensions.add(dimension);
        } else {
            dimensions.set(0, dimension);
        }
    }

    public String getDummyCode() {
        return dummyConfigurations.isEmpty() ? null : dummyConfigurations.get(0).getDummyCode();
    }

    public String getDummyName() {
        return dummyConfigurations.isEmpty() ? null : dummyConfigurations.get(0).getDummyName();
    }

    public List<DummyConfiguration> getDummyConfiguration() {
        return dummyConfigurations;
    }
    
    public List<String> getDimensionList() {
        return dimensions;
    }

    /** @see TransformationConfiguration#validate
     * 
     */
    @Override
    public void validate(Set<String> allAvailableDimensions) throws FinancialWarehouseVerificationException {
        // A missing or empty first entry both count as no dimension. Checking this first means the
        // second message always has a name to show.
        if(dimensions.isEmpty() || StringUtil.isEmpty(dimensions.get(0))) {
            throw new FinancialWarehouseVerificationException(UIText.DE("In einer Transformationsregel ist keine Dimension definiert!"));
        } else if(!allAvailableDimensions.contains(getDimension())) {
            throw new FinancialWarehouseVerificationException(UIText.textDE("In einer Transformationsregel wird eine Dimension verwendet, die nicht im CalnoLio.Financial Warehouse existiert: '%1'!")
                    .param("%1", Text.safeValueOf(getDimension()))
                    .build());
        }
    }

    /** Check, if postings need dimension adjustment:
     * 1. find lines wo dimension != null and dimension != ""
     *     weg if no exists
     * 2. if all found: return
     * 3. else: from the rest:
     *     with one:
     *         if found line1.dimension = found1.dimension: line1.dimension = found1.dimension
     *         else: line1.dimension = DummyCode
     *     with more:
     *         line1.dimension = DummyCode
     *     add to lines
     */
    public void transform(ElementAttributeHandler elementAttributeHandler,
    		              TransferBundle transferBundle,
                          TransferPosting transferPosting) {
        // Stays true until a set value differs from the first one found. foundDimension keeps that
        // first value.
        boolean allEqual = true;
        List<Integer> blanks = new ArrayList<Integer>();
        String foundDimension = null;

        List<TransferLine> lines = transferPosting.getPostingLines();
        // Largest existing line number; merged lines are numbered above it so they don't clash
        // with existing ones.
        int highest = 0;
        String dimension = getDimension();
        for(int i = 0; i < lines.size(); i++){
            TransferLine line = lines.get(i);
            if(line.getLineNumber() > highest)
                highest = line.getLineNumber();
            if(line.dimensionSet(dimension)) {
                String testDimension = line.getDimensionValue(dimension);
                if(foundDimension == null){
                    foundDimension = testDimension;
                } else if(foundDimension.equals(testDimension)) {
                    // still the same
                } else {
                    allEqual = false;
                }
            } else {
                // Stores list indices, not line numbers, so the blank line can later be removed
                // and reinserted at the same position.
                blanks.add(i);
            }
        }

        // Example: with 4 lines, 0 or 4 blanks means nothing to fill or nothing to copy from, so
        // the posting stays as it is.
        if(blanks.size()==0 || blanks.size()==lines.size()) {
            // all or none have dimension, no change
            return;
        }

        if(blanks.size() == 1) {
            if(allEqual) {
                setDimensionForUnmatchedLines(transferPosting, dimension, foundDimension);
            } else {
                // The (int) cast selects remove by index, not remove by object. Removing the line
                // first lets the loop below walk only the lines that have the dimension.
                TransferLine spezialLine = lines.remove((int) blanks.get(0));
                if( appliesToLine(spezialLine) ){
                    List<TransferLine> news = new ArrayList<TransferLine>(lines.size());
                    TransferLine.ValueState fromState = TransferLine.ValueState.NULL;
                    for(int i = 0; i < lines.size(); i++) {
                        // Example: with highest 3 and two other lines, the merged lines get
                        // numbers 4 and 5.
                        TransferLine newLine = spezialLine.mergeCounterBookingLines(highest+i+1, dimension, lines.get(i));
                        if(newLine.getValueState().isCompatible(fromState)){
                            // fromState keeps the first non-NULL state seen. Each later merged
                            // line must be compatible with it.
                            fromState = newLine.getValueState() == TransferLine.ValueState.NULL
                                    ? fromState : newLine.getValueState();
                            news.add(newLine);
                        } else {
                            // On the first incompatible state the split is dropped: news is
                            // discarded, and the blank line gets the dummy code if one is set. The
                            // line is then put back at its old index.
                            if(getDummyCode() != null) {
                                spezialLine.setDimensionValue(dimension, getDummyCode());
                                elementAttributeHandler.addElementAttribute(transferBundle, transferPosting.getPeriod(),
                                		dimension, getDummyCode(), getDummyName());
                            }
                            lines.add((int) blanks.get(0), spezialLine);
                            return;
                        }
                    }
                    // On success the merged lines take the blank line's place. They are appended
                    // at the end, and the blank line itself is not reinserted.
                    lines.addAll(news);
                } else {
                   // A line rejected by the filters goes back unchanged at its original index.
                   lines.add((int) blanks.get(0), spezialLine);
                }
            }
        } else {
            // blanks.size() > 1 and < lines.size()
            if(foundDimension!=null) {
                // With several blanks and conflicting values, each filter-passing blank line gets
                // the dummy code. addElementAttribute runs once per changed line. Without a dummy
                // code, nothing changes in this case.
                if(!allEqual && getDummyCode() != null) {
                    for(TransferLine line : transferPosting.getPostingLines()) {
                        if(!line.dimensionSet(dimension) && appliesToLine(line)) {
                            line.setDimensionValue(dimension, getDummyCode());
                            elementAttributeHandler.addElementAttribute(transferBundle, transferPosting.getPeriod(), 
                            		dimension, getDummyCode(), getDummyName());
                        }
                    }
                } else if(allEqual) {
                    // All found values agree, so every filter-passing blank line gets that value.
                    setDimensionForUnmatchedLines(transferPosting, dimension, foundDimension);
                }
            } // else: must be all empty dimension, so no change
        }
    }


    @Override
    protected TransformationConfiguration doCopy() {
        // The base copy() adds the filters. Here only the dimension and the first dummy
        // configuration are carried over.
        CounterBookingLineTransformationConfiguration result = new CounterBookingLineTransformationConfiguration();
        result.setDimension(getDimension());

        String dummyCode = getDummyCode();
        if(dummyCode != null) {
            DummyConfiguration dc = new DummyConfiguration(dummyCode);
            dc.setDummyName(getDummyName());
            result.getDummyConfiguration().add(dc);
        }
        return result;
    }

    /**
     * Lines that already have the dimension, or fail the filters, are left untouched.
     */
    private void setDimensionForUnmatchedLines(TransferPosting posting, String dimension, String newDimensionValue) {
        for(TransferLine line : posting.getPostingLines()) {
            if(!line.dimensionSet(dimension) && appliesToLine(line)) {
                line.setDimensionValue(dimension, newDimensionValue);
            }
        }
    }

    /**
     * Pairs the dummy code written into blank lines with the name passed to addElementAttribute.
     */
    public static class DummyConfiguration implements Serializable {
        private String dummyCode;
        private String dummyName;

        public DummyConfiguration(String code) {
            this.dummyCode = code;
            this.dummyName = null;
        }

        public String getDummyCode() {
            return dummyCode;
        }

        public void setDummyCode(String dummyCode) {
            // An empty string is stored as null. Clearing the code also clears the name; the
            // constructor does not apply this normalisation.
            this.dummyCode = dummyCode != null && dummyCode.length() != 0 ? dummyCode : null;
            if(this.dummyCode == null) {
                this.dummyName = null;
            }
        }

        public String getDummyName() {
            return dummyName;
        }

        public void setDummyName(String dummyName) {
            this.dummyName = dummyName;
        }
    }
}
