package com.calnolio.sarah.shared.delayedExecution;

public class ParameterList {
}
