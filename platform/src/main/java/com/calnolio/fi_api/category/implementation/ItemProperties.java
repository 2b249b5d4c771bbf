package com.calnolio.fi_api.category.implementation;

public class ItemProperties {
}
