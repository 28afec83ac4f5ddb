/*
 * Holds one reminder's id, title, text and popup menu item type, plus an enabled flag that starts
 * false.
 */
package com.lanvino.Utils.popup;

public class Reminder {

    private int id;
    private String title;
    private String text;
    private PopupMenus.MenuItemType type;
    private boolean enabled = false;

    /**
     * The constructor and setEnabled are package-private, so only classes in this package can
     * create reminders or change the flag.
     */
    Reminder (final int id, final String title, final String text, final PopupMenus.MenuItemType type) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.type = type;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public PopupMenus.MenuItemType getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
