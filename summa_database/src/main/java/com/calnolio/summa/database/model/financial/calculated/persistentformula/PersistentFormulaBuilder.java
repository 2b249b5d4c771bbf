/*
 * Maps each formula-construction call from the ln expression builder to a new persistent node, so
 * building a formula yields a tree of PersistentFormula objects that the database can store. All
 * two-operand operators share PersistentBinaryFormula and differ only in the BinaryFunctionType
 * tag. Constants, percentage and negation get their own node classes. The builder holds no state,
 * so one instance can be reused across formulas. Each call returns a fresh node built from the
 * operands passed in.
 */
package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import ln.expression.formula.FormulaBuilder;

/**
 * A formula builder implementation that creates persistent formula instances.
 */
public final class PersistentFormulaBuilder implements FormulaBuilder<PersistentFormula> {

    @Override
    public PersistentFormula createDoubleConstant(double constantValue) {
        // The double is handed to the node as is; this method does not check for NaN or infinite
        // values.
        return new PersistentConstant(constantValue);
    }

    @Override
    public PersistentFormula createAddFunction(PersistentFormula operand1, PersistentFormula operand2) {
        // Operands keep the order in which the builder received them, operand1 first. This holds
        // for every binary method below, so for SUB, DIV, EXP and the comparisons, swapping the
        // arguments yields a different stored formula.
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.ADD);
    }

    @Override
    public PersistentFormula createSubFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.SUB);
    }

    @Override
    public PersistentFormula createMulFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.MUL);
    }

    @Override
    public PersistentFormula createDivFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.DIV);
    }

    @Override
    public PersistentFormula createPercentageFunction(PersistentFormula operand) {
        // Percentage takes a single operand and has its own node class instead of a
        // BinaryFunctionType tag.
        return new PersistentPercentage(operand);
    }

    @Override
    public PersistentFormula createExpFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.EXP);
    }

    @Override
    public PersistentFormula createAndFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.AND);
    }

    @Override
    public PersistentFormula createOrFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.OR);
    }

    @Override
    public PersistentFormula createNegFunction(PersistentFormula operand) {
        // Negation is likewise unary and gets a dedicated node class rather than a binary node
        // with a second operand.
        return new PersistentNeg(operand);
    }

    @Override
    public PersistentFormula createEqualFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.EQUAL);
    }

    @Override
    public PersistentFormula createGreaterThanFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.GREATER_THAN);
    }

    @Override
    public PersistentFormula createGreaterOrEqualFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.GREATER_OR_EQUAL);
    }

    @Override
    public PersistentFormula createSmallerThanFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.SMALLER_THAN);
    }

    @Override
    public PersistentFormula createSmallerOrEqualFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.SMALLER_OR_EQUAL);
    }

    @Override
    public PersistentFormula createNotEqualFunction(PersistentFormula operand1, PersistentFormula operand2) {
        return new PersistentBinaryFormula(operand1, operand2, BinaryFunctionType.NOT_EQUAL);
    }
}
