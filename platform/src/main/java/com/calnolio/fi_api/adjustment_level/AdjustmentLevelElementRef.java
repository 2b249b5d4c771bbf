package com.calnolio.fi_api.adjustment_level;

public class AdjustmentLevelElementRef {
}
