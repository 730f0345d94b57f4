/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.ui.actions.ActionController:
 * keeps actions by id. An action is handled by the first of: a method of the managed object
 * marked @ActionMethod(ids) with its id, a method named for its id in the managed class's
 * @ActionTarget, then the same on the parent controller (and its parents).
 */
package org.emdev.ui.actions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ActionController<T> implements IActionController<T> {

    private final IActionController<?> parent;
    private final T managed;
    private final Map<Integer, ActionEx> actions = new HashMap<Integer, ActionEx>();

    public ActionController(final T managed) {
        this(null, managed);
    }

    public ActionController(final IActionController<?> parent, final T managed) {
        this.parent = parent;
        this.managed = managed;
    }

    @Override
    public T getManagedComponent() {
        return managed;
    }

    @Override
    public IActionController<?> getParent() {
        return parent;
    }

    @Override
    public ActionEx getAction(final int id) {
        ActionEx a;
        synchronized (actions) {
            a = actions.get(id);
        }
        if (a == null && parent != null) {
            a = parent.getAction(id);
        }
        return a;
    }

    @Override
    public ActionEx getOrCreateAction(final int id) {
        final ActionEx found = getAction(id);
        if (found != null) {
            return found;
        }
        synchronized (actions) {
            ActionEx a = actions.get(id);
            if (a == null) {
                a = new ActionEx(this, id);
                actions.put(id, a);
            }
            return a;
        }
    }

    @Override
    public boolean handle(final ActionEx action) {
        final Method m = managed != null ? findHandler(managed.getClass(), action.getId()) : null;
        if (m != null) {
            invoke(m, action);
            return true;
        }
        return parent != null && parent.handle(action);
    }

    private void invoke(final Method m, final ActionEx action) {
        try {
            m.setAccessible(true);
            if (m.getParameterTypes().length == 1) {
                m.invoke(managed, action);
            } else {
                m.invoke(managed);
            }
        } catch (final InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method findHandler(final Class<?> type, final int id) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Method m : c.getDeclaredMethods()) {
                final ActionMethod am = m.getAnnotation(ActionMethod.class);
                if (am != null && isHandlerSignature(m)) {
                    for (final int i : am.ids()) {
                        if (i == id) {
                            return m;
                        }
                    }
                }
            }
            final ActionTarget target = c.getAnnotation(ActionTarget.class);
            if (target != null) {
                for (final ActionMethodDef def : target.actions()) {
                    if (def.id() == id) {
                        final Method m = findNamed(type, def.method());
                        if (m != null) {
                            return m;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Method findNamed(final Class<?> type, final String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && isHandlerSignature(m)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static boolean isHandlerSignature(final Method m) {
        final Class<?>[] p = m.getParameterTypes();
        return p.length == 0 || (p.length == 1 && p[0].isAssignableFrom(ActionEx.class));
    }
}
