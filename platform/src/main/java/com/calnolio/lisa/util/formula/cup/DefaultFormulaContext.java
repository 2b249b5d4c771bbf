package com.calnolio.lisa.util.formula.cup;

public class DefaultFormulaContext {
}
