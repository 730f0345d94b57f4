/*
 * Stand-in for the EBookDroid/emdev library interface org.emdev.ui.actions.IActionController:
 * a controller that owns actions by id and runs them on its managed object or its parent's.
 */
package org.emdev.ui.actions;

public interface IActionController<T> {

    T getManagedComponent();

    IActionController<?> getParent();

    /** The action registered for id here or in a parent, or null. */
    ActionEx getAction(int id);

    /** As getAction, but creates and registers the action here when none exists. */
    ActionEx getOrCreateAction(int id);

    /**
     * Runs the handler of the action's id on the managed object, else on the parent's;
     * false when none has one.
     */
    boolean handle(ActionEx action);
}
