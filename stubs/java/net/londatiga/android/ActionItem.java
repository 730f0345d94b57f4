/*
 * Stand-in for ActionItem of the QuickAction library (net.londatiga.android), which no Maven registry
 * serves: one entry of a QuickAction popup (title, icon, action id). Only the members that the app
 * and the QuickAction stand-in use are here.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

    private String title;
    private Drawable icon;
    private int actionId = -1;

    public ActionItem() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }
}
