package com.calnolio.lisa.util.resources;

public class RowFormatResource {
}
