package com.calnolio.fi_api.common.bindings;

public class TreeFilterModification {
}
