/*
 * Lists menu item kinds with numeric ids for storage. fromId scans every value and returns null
 * for an unknown id.
 */
package com.quavafen.appConfig;

public enum MenuItemType {
    EVENTS(0);

    private final int id;

    MenuItemType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static MenuItemType fromId(int id) {
        for (MenuItemType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
