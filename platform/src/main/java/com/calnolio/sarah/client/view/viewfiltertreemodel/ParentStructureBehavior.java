package com.calnolio.sarah.client.view.viewfiltertreemodel;

public class ParentStructureBehavior {
}
