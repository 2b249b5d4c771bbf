package com.calnolio.sarah.client.view.viewfiltertreemodel;

public enum DoNotShowAnyChildIfParentIsInvalidStructureBehavior {
}
