package com.calnolio.sarah.database.model.corporatedesign.elements;

public class CorporateDesignResource {
}
