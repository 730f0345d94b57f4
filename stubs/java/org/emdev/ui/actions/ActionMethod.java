/*
 * Stand-in for the EBookDroid/emdev library annotation org.emdev.ui.actions.ActionMethod:
 * marks a method of a managed object as the handler of the given action ids. The method takes
 * one ActionEx argument or none.
 */
package org.emdev.ui.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionMethod {

    int[] ids();
}
