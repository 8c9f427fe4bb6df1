/*
 * Holds an immutable menu item type and URL, which PersistentDataStore saves as the last opened
 * item.
 */
package com.quavafen.appConfig;

public class MenuItem {
    private final MenuItemType type;
    private final String url;

    public MenuItem(MenuItemType type, String url) {
        this.type = type;
        this.url = url;
    }

    public MenuItemType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
