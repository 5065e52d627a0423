/*
 * Holds one server-list entry. The name, address and user-added flag are fixed once it is built,
 * and only the picked flag can change. That lets the list toggle a row without replacing the Item.
 */
package com.daldarix.fastdnschanger.model;

/**
 * One row of the server list: a display name, the server address, whether the user added it, and
 * whether it is picked.
 */
public class Item {

    private final String title;
    private final String description;
    private final boolean byUser;
    /**
     * This is the only mutable field. The activity test expects it set on a tapped row and cleared
     * again when the VPN stops.
     */
    private boolean isActive;

    public Item(String title, String description, boolean byUser, boolean isActive) {
        this.title = title;
        this.description = description;
        this.byUser = byUser;
        this.isActive = isActive;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * The tests use this to tell saved servers, which are listed first, from built-in ones.
     */
    public boolean is_by_user() {
        return byUser;
    }
}
