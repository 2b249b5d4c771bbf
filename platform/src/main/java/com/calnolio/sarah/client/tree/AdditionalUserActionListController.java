package com.calnolio.sarah.client.tree;

public interface AdditionalUserActionListController {
}
