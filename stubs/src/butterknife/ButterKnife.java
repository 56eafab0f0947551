// Stand-in for butterknife.ButterKnife (runtime: finds the tree's <Class>_ViewBinding and <Class>_ViewBinder)
package butterknife;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ButterKnife {

    private ButterKnife() {
    }

    public static Unbinder bind(Activity target) {
        return bind(target, target.getWindow().getDecorView(), target, Finder.ACTIVITY);
    }

    public static Unbinder bind(Object target, View source) {
        return bind(target, source, source, Finder.VIEW);
    }

    @SuppressWarnings("unchecked")
    private static Unbinder bind(Object target, View view, Object source, Finder finder) {
        // The binding is looked up by reflection on every call here; Butter Knife caches the
        // constructor it finds for each class.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            String name = cls.getName();
            if (name.startsWith("android.") || name.startsWith("java.")) {
                break;
            }
            ClassLoader loader = cls.getClassLoader();
            try {
                Class<?> bindingClass = Class.forName(name + "_ViewBinding", true, loader);
                Constructor<?> constructor = bindingClass.getConstructor(cls, View.class);
                return (Unbinder) constructor.newInstance(target, view);
            } catch (ClassNotFoundException e) {
                // no _ViewBinding for this class; try its _ViewBinder
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Unable to find binding constructor for " + name, e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException("Unable to bind views for " + name, cause);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to bind views for " + name, e);
            }
            try {
                Class<?> binderClass = Class.forName(name + "_ViewBinder", true, loader);
                ViewBinder<Object> binder = (ViewBinder<Object>) binderClass.getDeclaredConstructor().newInstance();
                return binder.bind(finder, target, source);
            } catch (ClassNotFoundException e) {
                // none for this class either; look at the superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to bind views for " + name, e);
            }
        }
        return Unbinder.EMPTY;
    }
}
