/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.ui.actions.ActionEx:
 * an action with an id and named parameters. Running it calls its listener if one is set,
 * otherwise the handler method its controller finds (see ActionController).
 */
package org.emdev.ui.actions;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.Map;

public class ActionEx implements Runnable, View.OnClickListener, AdapterView.OnItemClickListener {

    /** Parameter names set by onClick/onItemClick. */
    public static final String VIEW = "view";
    public static final String ADAPTER_VIEW = "adapterView";
    public static final String POSITION = "position";
    public static final String ID = "id";
    /** The ITEM at POSITION of the adapter (onItemClick). */
    public static final String ITEM = "item";

    /** Handles an action instead of an annotated method. */
    public interface Listener {

        void onAction(ActionEx action);
    }

    private final IActionController<?> controller;
    private final int id;
    private final Map<String, Object> params = new HashMap<String, Object>();
    private Listener listener;

    public ActionEx(final IActionController<?> controller, final int id) {
        this.controller = controller;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public IActionController<?> getController() {
        return controller;
    }

    public ActionEx setListener(final Listener listener) {
        this.listener = listener;
        return this;
    }

    public synchronized ActionEx putValue(final String name, final Object value) {
        params.put(name, value);
        return this;
    }

    public synchronized Object getParameter(final String name) {
        return params.get(name);
    }

    /** Runs the listener or the handler method; false when there is neither. */
    public boolean execute() {
        if (listener != null) {
            listener.onAction(this);
            return true;
        }
        final boolean handled = controller.handle(this);
        if (!handled) {
            Log.w("ActionEx", "No handler for action 0x" + Integer.toHexString(id));
        }
        return handled;
    }

    @Override
    public void run() {
        execute();
    }

    @Override
    public void onClick(final View view) {
        putValue(VIEW, view);
        run();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long itemId) {
        putValue(ADAPTER_VIEW, parent);
        putValue(VIEW, view);
        putValue(POSITION, Integer.valueOf(position));
        putValue(ID, Long.valueOf(itemId));
        putValue(ITEM, parent != null && position >= 0 && parent.getAdapter() != null
                && position < parent.getAdapter().getCount() ? parent.getAdapter().getItem(position) : null);
        run();
    }
}
