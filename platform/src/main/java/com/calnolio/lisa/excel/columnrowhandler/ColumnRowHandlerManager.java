package com.calnolio.lisa.excel.columnrowhandler;

public class ColumnRowHandlerManager {
}
