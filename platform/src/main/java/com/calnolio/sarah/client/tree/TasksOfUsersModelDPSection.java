package com.calnolio.sarah.client.tree;

public class TasksOfUsersModelDPSection {
}
