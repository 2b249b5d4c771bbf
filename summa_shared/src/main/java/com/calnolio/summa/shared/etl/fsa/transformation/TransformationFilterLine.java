package com.calnolio.summa.shared.etl.fsa.transformation;

/**
 * PersistentClass for the transformation filter lines
 */
public class TransformationFilterLine extends TransformationFromToLine {

	protected String dimension;			// the dimension name for the filter line
	protected DataType dataType;		// the datatype: numerisch or alphanumerisch

    
    /**
	 * Creates a transformation filter line object
	 * 
	 * @param dimension name
	 */
	public TransformationFilterLine(String dimension) {
		// The implicit super() starts the range at 0..0; the dimension name is not used as a
		// bound.
		this.dimension = dimension;
		// NUMERIC by default, so bounds must parse as long until the type is changed.
		this.dataType = DataType.NUMERIC;
	}

	
	// *********************************************************************
	// ************************   geter/seter   ****************************
	// *********************************************************************

	/**
	 * @return the dimension name
	 */
	public String getDimension() {
		return this.dimension;
	}
	
	/**
	 * set the dimension name
	 * @param dimension name
	 */
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
	
	/**
	 * @return DataType the Datatype Type of the dimension
	 */
	@Override
	public DataType getDataType() {
	    return dataType;
	}
	
	@Override
	public void doSetDataType(DataType dataType) {
	    this.dataType = dataType;
	}

}
