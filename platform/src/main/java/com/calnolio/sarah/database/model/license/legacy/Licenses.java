package com.calnolio.sarah.database.model.license.legacy;

public class Licenses {
}
