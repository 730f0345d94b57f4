/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.ui.AbstractActionActivity:
 * a RoboGuice 1.1 RoboActivity (so @Inject fields are filled) that owns an ActionController.
 * Menu items whose id has a handler run it as an action; updateMenuItems is called whenever the
 * options menu is prepared.
 */
package org.emdev.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import org.emdev.ui.actions.ActionController;
import org.emdev.ui.actions.ActionEx;

import roboguice.activity.RoboActivity;

public abstract class AbstractActionActivity<A extends Activity, C extends ActionController<A>> extends RoboActivity {

    /** Parameter name under which a menu action gets its MenuItem. */
    public static final String MENU_ITEM = "menuItem";

    private C controller;

    protected abstract C createController();

    public C getController() {
        if (controller == null) {
            controller = createController();
        }
        return controller;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getController();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean show = super.onPrepareOptionsMenu(menu);
        updateMenuItems(menu);
        return show;
    }

    /** Hook to show/hide menu items before the menu appears. */
    protected void updateMenuItems(final Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final ActionEx action = getController().getOrCreateAction(item.getItemId());
        action.putValue(MENU_ITEM, item);
        if (action.execute()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
