package com.calnolio.fi_api.category.paste;

public class CategoryPasteResult {
}
