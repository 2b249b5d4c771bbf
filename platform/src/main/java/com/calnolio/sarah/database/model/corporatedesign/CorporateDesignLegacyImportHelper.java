package com.calnolio.sarah.database.model.corporatedesign;

public class CorporateDesignLegacyImportHelper {
}
