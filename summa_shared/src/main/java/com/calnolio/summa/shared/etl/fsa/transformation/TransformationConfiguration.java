package com.calnolio.summa.shared.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferBundle;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferLine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.exception.LNException;
import ln.base_log.Logger;

/**
 * PersistentClass to configure a transformation
 */
public abstract class TransformationConfiguration implements Serializable {

	private TransformationConfigType configType;

	private List<TransformationFilterLine> postingLineFilters;
	private List<TransformationFilterLine> postingFilters;

    private FilterConcatenation filterConcatenation;
	
	/**
	 * A new configuration has no filters and combines line filters with AND.
	 */
	protected TransformationConfiguration(TransformationConfigType transformationConfigType) {
		this.configType = transformationConfigType;
		this.postingLineFilters = new ArrayList<TransformationFilterLine>();
        this.postingFilters = new ArrayList<TransformationFilterLine>();
        filterConcatenation = FilterConcatenation.AND;
	}

	/**
	 * verifies, if the dimensions are existing in the allAvailableDimensions list
	 * 
	 * @param allAvailableDimensions the list of all existent dimensions
	 * @throws FinancialWarehouseVerificationException if a used dimension does not exist
	 */
	public abstract void validate(Set<String> allAvailableDimensions) throws FinancialWarehouseVerificationException;
	
	/**
	 * doCopy copies only subclass fields. The filter lines are rebuilt here so the copy shares no
	 * filter line with this one.
	 */
	public TransformationConfiguration copy() {
		TransformationConfiguration result = this.doCopy();

		List<TransformationFilterLine> postingLines = result.getPostingLineFilterList();
        
		for (TransformationFilterLine line : this.postingLineFilters) {
            TransformationFilterLine l = new TransformationFilterLine(line.getDimension());
            // The data type goes first because setFrom and setTo compare with it. An alphanumeric
            // bound compared as NUMERIC would throw NumberFormatException.
            l.setDataType(line.getDataType());
            // From comes before to. The fresh line is 0..0, so setFrom moves both bounds and setTo
            // then widens: 10..20 becomes 10..10, then 10..20.
            l.setFrom(line.getInternalFrom());
            l.setTo(line.getInternalTo());
        	postingLines.add(l);
        }

        result.filterConcatenation = this.filterConcatenation;

        List<TransformationFilterLine> postings = result.getPostingFilterList();
        
        for (TransformationFilterLine line : this.postingFilters) {
            TransformationFilterLine l = new TransformationFilterLine(line.getDimension());
            l.setDataType(line.getDataType());
            l.setFrom(line.getInternalFrom());
            l.setTo(line.getInternalTo());
            postings.add(l);
        }
        return result;
	}
	
	
	/**
	 * return a copy of the derived transformation but without filter
	 * 
	 * @return the derived TransformationConfiguration
	 */
	protected abstract TransformationConfiguration doCopy();


	public TransformationConfigType getTransformationConfigType() {
	    return this.configType;
	}

	/**
	 * @return a List<TransformationFilterLine>, the list of all defined filter lines
	 */
	public List<TransformationFilterLine> getPostingLineFilterList() {
		// Live list; copy() adds to it directly.
		return this.postingLineFilters;
	}
	
    /**
     * @return a List<TransformationFilterLine>, the list of all defined filter lines
     */
    public List<TransformationFilterLine> getPostingFilterList() {
        return this.postingFilters;
    }
    
    public FilterConcatenation getFilterConcatenation() {
        return filterConcatenation;
    }
    
    public void setFilterConcatenation(FilterConcatenation filterConcatenation) {
        this.filterConcatenation = filterConcatenation;
    }

	/**
	 * @param transferBundle element to check
	 * @return true, if all defined posting filter lines apply to the bundle
	 */
	public boolean appliesToBundle(TransferBundle transferBundle) {
	    // Posting filters always combine with AND, and an empty list accepts every bundle.
	    for (TransformationFilterLine line : this.postingFilters) {
		    try {
                String bundleAttrName = line.getDimension();
    		    // The filter's dimension must name a BundleDimensionType constant. An unknown name
    		    // makes valueOf throw, which is logged and counts as no match.
    		    BundleDimensionType dimType = BundleDimensionType.valueOf(bundleAttrName);
                String val = dimType.getBundleDimensionValue(transferBundle);
                if (!line.appliesTo(val)) {
                    return false;
                }
            } catch (IllegalArgumentException e) {
                Logger.info("LNFWH.PostProcessing", LNException.getMessageDataFrom(e), e);
                return false;
            }
        }
	    return true;
	}
	
	/**
	 * @param transferLine element to check
	 * @return true, if the posting line filters apply to the line according to the filter concatenation
	 */
	public boolean appliesToLine(TransferLine transferLine) {
	    // AND rejects at the first failing filter; OR accepts at the first matching one.
	    for (TransformationFilterLine line : this.postingLineFilters) {
            String val = transferLine.getDimensionValue(line.getDimension());
            if (this.filterConcatenation == FilterConcatenation.AND) {
                if (!line.appliesTo(val)) {
                    return false;
                }
            } else {
                if (line.appliesTo(val)) {
                    return true;
                }
            }
        }
        // Reached after all filters. For AND this means all passed. For OR it means none matched,
        // which only counts as a match when there are no filters.
        return this.filterConcatenation == FilterConcatenation.AND || this.postingLineFilters.isEmpty();
	}

}
