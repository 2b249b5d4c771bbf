package com.calnolio.fi_api.category;

public interface CategoryRef {
}
