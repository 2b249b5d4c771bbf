package com.calnolio.summa.shared.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transfer.ElementAttributeHandler;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferBundle;
import com.calnolio.summa.shared.etl.fsa.transfer.TransferLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * holds a transformation configuration for a adjust booking line <br>
 * the next attributes can be read:
 * <ul>
 * <li><b>baseDimension</b>: the dimension whose value is matched
 * <li><b>dataType</b>: the datatype of the base dimension
 * <li><b>targetDimension</b>: the dimension which has to be adapted
 * <li><b>matchingTransformationLineList</b>: all transformation lines which have to be matched
 * </ul>
 */
public class AdjustBookingLineTransformationConfiguration extends TransformationConfiguration {
    private String baseDimension;
    /**
     * The data type is shared: every matching line reads and writes this field through
     * getDataType/doSetDataType.
     */
    private DataType baseDimensionDataType = DataType.NUMERIC;
    private String targetDimension;
    private final List<AdjustBookingMatchingTransformationLine> matchingTransformationLines =
            new ArrayList<AdjustBookingMatchingTransformationLine>();


    public AdjustBookingLineTransformationConfiguration() {
        super(TransformationConfigType.ADJUST_BOOKINGLINE);
    }

    /**
     * @return the baseDimension
     */
    public String getBaseDimension() {
        return baseDimension;
    }

    /**
     * sets the baseDimension code (e.g. Account, etc.)
     * 
     * @param baseDimension the name of the base dimension
     */
    public void setBaseDimension(String baseDimension) {
        this.baseDimension = baseDimension;
    }

    /**
     * @return the baseDimensionDataType
     */
    public DataType getBaseDimensionDataType() {
        return baseDimensionDataType;
    }

    /**
     * @param baseDimensionDataType the baseDimensionDataType to set
     */
    public void setBaseDimensionDataType(DataType baseDimensionDataType) {
        // Each line's setDataType runs while this field still holds the old type, because the
        // field is reset after every line. The new type is stored only after all lines are done.
        // With no lines, it is simply assigned.
        DataType old = this.baseDimensionDataType;
        for (AdjustBookingMatchingTransformationLine l : matchingTransformationLines) {
            l.setDataType(baseDimensionDataType);
            // each line has to see the old data type again
            this.baseDimensionDataType = old;
        }
        this.baseDimensionDataType = baseDimensionDataType;
    }

    /**
     * @return the targetDimension
     */
    public String getTargetDimension() {
        return targetDimension;
    }

    /**
     * sets the targetDimension code (e.g. Account, etc.)
     * 
     * @param targetDimension the name of the target dimension
     */
    public void setTargetDimension(String targetDimension) {
        this.targetDimension = targetDimension;
    }

    public List<AdjustBookingMatchingTransformationLine> getMatchingTransformationLineList() {
        return matchingTransformationLines;
    }

    /**
     * Position follows List.add(int, E): it must be between 0 and the current size.
     */
    public AdjustBookingMatchingTransformationLine addAdjustBookingMatchingTransformationLine(int position,
            String from) {
        AdjustBookingMatchingTransformationLine line = new AdjustBookingMatchingTransformationLine(from);
        matchingTransformationLines.add(position, line);
        return line;
    }

    /**
     * transforms a Transfer line
     * 
     * @param handler The AttributeHandler which keeps track of the ElementCode
     * @param bundle the TransferBundle
     * @param lineNumber the Number of the TransferLine
     * @param line the TransferLine
     */
    public void transform(ElementAttributeHandler handler, TransferBundle bundle, int lineNumber, TransferLine line) {
        // A target dimension that is already set is never overwritten. Otherwise the first
        // matching line in list order wins and also registers its destination as an element
        // attribute. If no line matches, the TransferLine is unchanged.
        String dimensionValue = line.getDimensionValue(baseDimension);

        if (!line.dimensionSet(targetDimension)) {
            for (AdjustBookingMatchingTransformationLine matchingLine : matchingTransformationLines) {
                if (matchingLine.appliesTo(dimensionValue)) {
                    line.setDimensionValue(targetDimension, matchingLine.getDestinationCode());
                    handler.addElementAttribute(bundle, lineNumber, this.targetDimension,
                            matchingLine.getDestinationCode(), matchingLine.getDestinationName());

                    return;
                }
            }
        }
    }

    @Override
    public void validate(Set<String> availableDimensions) throws FinancialWarehouseVerificationException {
        if (!availableDimensions.contains(baseDimension)) {
            throw new FinancialWarehouseVerificationException(
                    UIText
                            .textDE(
                                    "In einer Transformationsregel wird eine Dimension verwendet, die nicht im CalnoLio.Financial Warehouse existiert: '%1'!")
                            .param("%1", (Data) Text.safeValueOf(baseDimension)).build());
        }
        if (!availableDimensions.contains(targetDimension)) {
            throw new FinancialWarehouseVerificationException(
                    UIText
                            .textDE(
                                    "In einer Transformationsregel wird eine Dimension verwendet, die nicht im CalnoLio.Financial Warehouse existiert: '%1'!")
                            .param("%1", (Data) Text.safeValueOf(targetDimension)).build());
        }
        // Only a missing destination code is rejected; the destination name may stay null.
        for (AdjustBookingMatchingTransformationLine m : matchingTransformationLines) {
            if (m.getDestinationCode() == null) {
                throw new FinancialWarehouseVerificationException(
                        (Data) UIText
                                .DE(
                                        "In einer Transformationsregel (Buchungszeilen und Er\u00f6ffnungsbilanzwerte anpassen) gibt es eine Zuordnung f\u00fcr die kein Code f\u00fcr das Ziel angegeben. Bitte \u00fcberpr\u00fcfen Sie die Konfiguration!"));
            }
        }
    }

    @Override
    protected TransformationConfiguration doCopy() {
        AdjustBookingLineTransformationConfiguration result = new AdjustBookingLineTransformationConfiguration();
        result.setBaseDimension(getBaseDimension());
        // No lines exist yet at this point, so this only assigns the type, which the copied lines
        // then share through the copy.
        result.setBaseDimensionDataType(getBaseDimensionDataType());
        result.setTargetDimension(getTargetDimension());
        // Lines are inserted at their original positions, which keeps the matching order that
        // transform() relies on.
        for (int pos = 0; pos < matchingTransformationLines.size(); pos++) {
            AdjustBookingMatchingTransformationLine line = matchingTransformationLines.get(pos);
            AdjustBookingMatchingTransformationLine lineCopy =
                    result.addAdjustBookingMatchingTransformationLine(pos, line.getInternalFrom());

            lineCopy.setTo(line.getInternalTo());
            lineCopy.setDestinationCode(line.getDestinationCode());
            lineCopy.setDestinationName(line.getDestinationName());
        }
        return result;
    }


    /**
     * Data Holder for {@link AdjustBookingLineTransformationConfiguration}.
     * <ul>
     * <li><b>to</b> the to value in the TransferLine file, to which this transformation applies
     * <li><b>destinationCode</b> the ElementCode to which the TransferLine Record will be transformed
     * <li><b>destinationName</b> the ElementName to which the TransferLine Record will be transformed
     * </ul>
     */
    public class AdjustBookingMatchingTransformationLine extends TransformationFromToLine {
        /**
         * Non-static so that the data type lives in the enclosing configuration rather than in
         * each line.
         */
        private String destinationCode;
        private String destinationName;

        public AdjustBookingMatchingTransformationLine(String from) {
            super(from);
        }

        public String getDestinationCode() {
            return destinationCode;
        }

        public void setDestinationCode(String destinationCode) {
            this.destinationCode = destinationCode;
        }

        public String getDestinationName() {
            return destinationName;
        }

        public void setDestinationName(String destinationName) {
            this.destinationName = destinationName;
        }

        @Override
        public DataType getDataType() {
            return baseDimensionDataType;
        }

        @Override
        public void doSetDataType(DataType dataType) {
            baseDimensionDataType = dataType;
        }
    }
}
