package com.calnolio.fi_api.category;

public class BookedAreasType {
}
