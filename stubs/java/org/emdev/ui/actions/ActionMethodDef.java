/*
 * Stand-in for the EBookDroid/emdev library annotation org.emdev.ui.actions.ActionMethodDef:
 * inside @ActionTarget, names the method (taking ActionEx or nothing) that handles an action id.
 */
package org.emdev.ui.actions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ActionMethodDef {

    int id();

    String method();
}
