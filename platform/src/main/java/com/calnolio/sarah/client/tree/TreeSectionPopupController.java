package com.calnolio.sarah.client.tree;

public abstract class TreeSectionPopupController {
}
