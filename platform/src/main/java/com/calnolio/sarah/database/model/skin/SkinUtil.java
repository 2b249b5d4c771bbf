package com.calnolio.sarah.database.model.skin;

public class SkinUtil {
}
