package com.calnolio.fi_api.category.container;

public class CategoryShiftConfiguration {
}
