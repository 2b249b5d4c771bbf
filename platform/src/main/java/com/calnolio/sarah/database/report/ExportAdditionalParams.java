package com.calnolio.sarah.database.report;

public class ExportAdditionalParams {
}
