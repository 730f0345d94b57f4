/*
 * Stand-in for the EBookDroid/emdev library annotation org.emdev.ui.actions.ActionTarget:
 * on a managed class, maps action ids to handler method names.
 */
package org.emdev.ui.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionTarget {

    ActionMethodDef[] actions();
}
