/*
 * Uses reflection to fill an object's @ViewInject fields with views found by ID or by name, other
 * fields with resources or new instances, and to route view events to methods of that object named
 * in the annotation. The view entry points walk the class's declared fields, load the layout named
 * by @Page where they handle it, assign each field and mostly then call bindListener, which reads
 * the field back and attaches a ListenerBinder. That binder keeps the target and a method name and
 * calls the method reflectively when the event fires. Name-based entry points rely on
 * setContentView(String) and findViewById(View, String) found through findMethod.
 */
package com.syvovio.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.syvovio.inject.Bindable;
import com.syvovio.inject.Inject;
import com.syvovio.inject.Page;
import com.syvovio.inject.Res;
import com.syvovio.inject.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ViewInjector {
    /**
     * Created lazily on the first getInstance call; apart from this reference the class keeps no
     * state, so every caller sees the same behaviour.
     */
    private static ViewInjector instance;

    /**
     * Chooses which listener bindListener attaches; the two item kinds apply only when the field
     * holds an AbsListView, the others when it holds any View.
     */
    public static enum ListenerType {
        ON_CLICK,
        ON_LONG_CLICK,
        ON_ITEM_CLICK,
        ON_ITEM_LONG_CLICK,
        ON_TOUCH
    }

    private ViewInjector() {
    }

    public static ViewInjector getInstance() {
        if (instance == null) {
            instance = new ViewInjector();
        }
        return instance;
    }

    /**
     * 控件ID可写作 id、value 或 viewId，取第一个非0的。
     */
    private static int idOf(ViewInject viewInject) {
        // Precedence is id, then value, then viewId. Example: id 0, value 0x7f0a0012 gives
        // 0x7f0a0012; if all three are 0 the result is 0.
        return viewInject.id() != 0 ? viewInject.id() : viewInject.value() != 0 ? viewInject.value() : viewInject.viewId();
    }

    /**
     * 控件名可写作 idName 或 name。
     */
    private static String nameOf(ViewInject viewInject) {
        // idName is used when non-empty, otherwise name, which may itself be empty.
        return viewInject.idName().length() > 0 ? viewInject.idName() : viewInject.name();
    }

    /**
     * Needs a field type with an accessible no-argument constructor; an interface, abstract type
     * or constructor failure is printed and the field keeps its old value.
     */
    private void createField(Activity activity, Field field) {
        try {
            field.setAccessible(true);
            Object value = field.getType().newInstance();
            field.set(activity, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void injectViewField(Activity activity, Field field) {
        ViewInject viewId = field.getAnnotation(ViewInject.class);
        if (viewId == null) {
            return;
        }
        int id = idOf(viewId);
        try {
            field.setAccessible(true);
            if (ViewGroup.class.isAssignableFrom(field.getType())) {
                ViewGroup viewGroup = (ViewGroup) activity.findViewById(id);
                field.set(activity, viewGroup);
                injectViewGroup(viewGroup);
            } else {
                Object value = activity.findViewById(id);
                field.set(activity, value);
            }
            // click 给出时（"this" 即 onClick）点击调用页面的该方法
            bindListener(activity, field, viewId.click().equals("this") ? "onClick" : viewId.click(), ListenerType.ON_CLICK);
        } catch (Exception e) {
            Logger.logError(this, activity + "->" + field);
            e.printStackTrace();
        }
    }

    /**
     * Looks the child up inside the given view and stores it on that same view object, so the
     * field must belong to the view's own class; no listeners are bound here.
     */
    private void injectViewChild(View view, Field field) {
        ViewInject viewId = field.getAnnotation(ViewInject.class);
        if (viewId == null) {
            return;
        }
        int id = idOf(viewId);
        try {
            field.setAccessible(true);
            Object value = view.findViewById(id);
            field.set(view, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the Resources getter from the type name of resId. An "array" goes to getIntArray only
     * for an int[] field and to getStringArray otherwise; a "color" gives an int for a primitive
     * int field and a ColorStateList otherwise. Other types, such as dimen, leave the field
     * untouched, and an unknown ID makes getResourceTypeName throw, which is printed.
     */
    private void injectResourceField(Activity activity, Field field) {
        Res viewId = field.getAnnotation(Res.class);
        if (viewId == null) {
            return;
        }
        int id = viewId.resId();
        try {
            field.setAccessible(true);
            Resources resources = activity.getResources();
            String type = resources.getResourceTypeName(id);
            if (type.equalsIgnoreCase("string")) {
                field.set(activity, resources.getString(id));
            } else if (type.equalsIgnoreCase("drawable")) {
                field.set(activity, resources.getDrawable(id));
            } else if (type.equalsIgnoreCase("layout")) {
                field.set(activity, resources.getLayout(id));
            } else if (type.equalsIgnoreCase("array")) {
                if (field.getType().equals(int[].class)) {
                    field.set(activity, resources.getIntArray(id));
                } else if (field.getType().equals(String[].class)) {
                    field.set(activity, resources.getStringArray(id));
                } else {
                    field.set(activity, resources.getStringArray(id));
                }
            } else if (type.equalsIgnoreCase("color")) {
                if (field.getType().equals(Integer.TYPE)) {
                    field.set(activity, resources.getColor(id));
                } else {
                    field.set(activity, resources.getColorStateList(id));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void injectActivity(Activity activity) throws Exception {
        Class clazz = activity.getClass();
        View contentView = null;
        Page page = (Page) clazz.getAnnotation(Page.class);
        if (page != null) {
            String layoutId = page.pageName();
            Method method = findMethod(activity, "setContentView", String.class);
            method.setAccessible(true);
            contentView = (View) method.invoke(activity, layoutId);
        }

        for (Field field : clazz.getDeclaredFields()) {
            ViewInject viewInject = field.getAnnotation(ViewInject.class);
            if (viewInject != null) {
                String valueStr = nameOf(viewInject);
                Class<?> fieldTypeClass = field.getType();

                field.setAccessible(true);

                // Looked up again on each field; findMethod walks the activity's class chain, so a
                // base class may supply these helpers.
                Method method = findMethod(activity, "findViewById", View.class, String.class);
                method.setAccessible(true);
                View view = (View) method.invoke(activity, contentView, valueStr);

                // A null view passes the cast; a view of another type throws ClassCastException.
                Object value = fieldTypeClass.cast(view);

                String methodName = viewInject.methodName();
                String clickMethod = viewInject.click();
                String touchMethod = viewInject.touch();
                String longClickMethod = viewInject.longClick();
                String itemClickMethod = viewInject.itemClick();
                String itemLongClickMethod = viewInject.itemLongClick();
                // 替换默认的this点击回调
                if (clickMethod.equals("this")) {
                    clickMethod = "onClick";
                }
                // Each listener kind maps "this" to its standard callback name, such as onTouch
                // for touch, so the target can use the usual interface method names and still be
                // reached through ListenerBinder.
                if (touchMethod.equals("this")) {
                    touchMethod = "onTouch";
                }

                if (longClickMethod.equals("this")) {
                    longClickMethod = "onLongClick";
                }

                if (itemClickMethod.equals("this")) {
                    itemClickMethod = "onItemClick";
                }

                if (itemLongClickMethod.equals("this")) {
                    itemLongClickMethod = "onItemLongClick";
                }

                // With a non-empty methodName the field is not assigned, yet listeners are still
                // bound to whatever the field already holds; if that is null no listener is
                // attached.
                if (methodName.equals("")) {
                    field.set(activity, value);
                }

                // All five kinds are attempted; bindListener skips any whose name is blank, and
                // each binding gets its own ListenerBinder.
                bindListener(activity, field, clickMethod, ListenerType.ON_CLICK);
                bindListener(activity, field, longClickMethod, ListenerType.ON_LONG_CLICK);
                bindListener(activity, field, itemClickMethod, ListenerType.ON_ITEM_CLICK);
                bindListener(activity, field, itemLongClickMethod, ListenerType.ON_ITEM_LONG_CLICK);
                bindListener(activity, field, touchMethod, ListenerType.ON_TOUCH);


                // Clears the accessible flag only on this Field object.
                field.setAccessible(false);
            }
        }
    }

    /**
     * activity 注解
     */
    public void injectActivityDirect(Activity activity) {
        // ID-based variant: the layout comes from setContentView(int) with the @Page ID and each
        // view from the activity's findViewById(int). Assignment and binding failures are printed
        // and the loop moves on to the next field.
        Class clazz = activity.getClass();
        Page page = (Page) clazz.getAnnotation(Page.class);
        if (page != null) {
            activity.setContentView(page.pageId());
        }
        for (Field field : clazz.getDeclaredFields()) {
            ViewInject viewInject = field.getAnnotation(ViewInject.class);
            if (viewInject != null) {
                int valueStr = idOf(viewInject);
                Class<?> fieldTypeClass = field.getType();
                field.setAccessible(true);
                // The cast sits outside the try below, so a view of the wrong type ends the loop
                // with ClassCastException.
                Object value = fieldTypeClass.cast(activity.findViewById(valueStr));
                String methodName = viewInject.methodName();
                String clickMethod = viewInject.click();
                String touchMethod = viewInject.touch();
                String longClickMethod = viewInject.longClick();
                String itemClickMethod = viewInject.itemClick();
                String itemLongClickMethod = viewInject.itemLongClick();
                // 替换默认的this点击回调
                if (clickMethod.equals("this")) {
                    clickMethod = "onClick";
                }
                if (touchMethod.equals("this")) {
                    touchMethod = "onTouch";
                }

                if (longClickMethod.equals("this")) {
                    longClickMethod = "onLongClick";
                }

                if (itemClickMethod.equals("this")) {
                    itemClickMethod = "onItemClick";
                }

                if (itemLongClickMethod.equals("this")) {
                    itemLongClickMethod = "onItemLongClick";
                }
                try {
                    // As in injectActivity, a non-empty methodName leaves the field unassigned.
                    if (methodName.equals("")) {
                        field.set(activity, value);
                    }

                    bindListener(activity, field, clickMethod, ListenerType.ON_CLICK);
                    bindListener(activity, field, longClickMethod, ListenerType.ON_LONG_CLICK);
                    bindListener(activity, field, itemClickMethod, ListenerType.ON_ITEM_CLICK);
                    bindListener(activity, field, itemLongClickMethod, ListenerType.ON_ITEM_LONG_CLICK);
                    bindListener(activity, field, touchMethod, ListenerType.ON_TOUCH);


                    field.setAccessible(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * 根据Page注解的布局id加载View并注入字段
     */
    public View inflateView(Object object, Context context, boolean isView) {
        // Inflates the @Page layout for any object, usually a view holder, and fills its fields.
        // With no @Page it returns null and touches no field. Unlike the activity methods, every
        // @ViewInject field is assigned whatever its methodName.
        Class clazz = object.getClass();
        View view = null;
        Page page = (Page) clazz.getAnnotation(Page.class);
        if (page != null) {
            int resId = page.pageId();
            // A null parent means the root's layout parameters are not applied until a caller adds
            // the view to a container.
            view = LayoutInflater.from(context).inflate(resId, null);
            // When isView is false the object is stored as the view's tag so it can be fetched
            // back from the view later.
            if (!isView) {
                view.setTag(object);
            }
            for (Field field : clazz.getDeclaredFields()) {
                // View injection and @Inject creation sit in separate try blocks, so a failure in
                // one still lets the other run for the same field.
                try {
                    ViewInject viewInject = field.getAnnotation(ViewInject.class);
                    if (viewInject != null) {
                        int valueId = idOf(viewInject);

                        Class<?> fieldTypeClass = field.getType();

                        field.setAccessible(true);

                        field.set(object, fieldTypeClass.cast(view.findViewById(valueId)));

                        String methodName = viewInject.methodName();
                        String clickMethod = viewInject.click();
                        String touchMethod = viewInject.touch();
                        String longClickMethod = viewInject.longClick();
                        String itemClickMethod = viewInject.itemClick();
                        String itemLongClickMethod = viewInject.itemLongClick();
                        // 替换默认的this点击回调
                        if (clickMethod.equals("this")) {
                            clickMethod = "onClick";
                        }
                        if (touchMethod.equals("this")) {
                            touchMethod = "onTouch";
                        }

                        if (longClickMethod.equals("this")) {
                            longClickMethod = "onLongClick";
                        }

                        if (itemClickMethod.equals("this")) {
                            itemClickMethod = "onItemClick";
                        }

                        if (itemLongClickMethod.equals("this")) {
                            itemLongClickMethod = "onItemLongClick";
                        }

                        bindListener(object, field, clickMethod, ListenerType.ON_CLICK);
                        bindListener(object, field, longClickMethod, ListenerType.ON_LONG_CLICK);
                        bindListener(object, field, itemClickMethod, ListenerType.ON_ITEM_CLICK);
                        bindListener(object, field, itemLongClickMethod, ListenerType.ON_ITEM_LONG_CLICK);
                        bindListener(object, field, touchMethod, ListenerType.ON_TOUCH);


                        field.setAccessible(false);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // @Inject fields get a fresh instance through the no-argument constructor, and
                    // only when isView is false.
                    if (!isView && field.isAnnotationPresent(Inject.class)) {
                        Object value = field.getType().newInstance();
                        field.setAccessible(true);
                        field.set(object, value);
                        field.setAccessible(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return view;
    }

    /**
     * 通过setContentView(String)方法加载View并注入字段
     */
    public View inflateViewByMethod(Object object, Context context, boolean isView) throws Exception {

        // Name-based twin of inflateView: the layout comes from the object's
        // setContentView(String) and each view from findViewById(View, String) rooted at it.
        // Returns null without @Page. View-field failures are printed per field, but @Inject
        // creation is outside any try, so its exceptions reach the caller.
        Class clazz = object.getClass();

        Page page = (Page) clazz.getAnnotation(Page.class);

        if (page == null) {
            return null;
        }

        // 通过setContentView(String)获取布局View
        String pageName = page.pageName();
        // A null result here or below makes the following setAccessible throw; for each field that
        // is caught and printed.
        Method method = findMethod(object, "setContentView", new Class<?>[]{String.class});
        method.setAccessible(true);

        // The returned view is both the tagged root and the search root for every field lookup.
        View view = (View) method.invoke(object, pageName);

        if (!isView) {
            view.setTag(object);
        }

        for (Field field : clazz.getDeclaredFields()) {
            try {
                ViewInject viewInject = field.getAnnotation(ViewInject.class);
                if (viewInject != null) {
                    String idStr = nameOf(viewInject);

                    Class<?> fieldTypeClass = field.getType();

                    field.setAccessible(true);

                    // 通过findViewById(View, String)获取控件
                    method = findMethod(object, "findViewById", new Class<?>[]{View.class, String.class});
                    method.setAccessible(true);
                    Object realV = method.invoke(object, view, idStr);

                    field.set(object, fieldTypeClass.cast(realV));

                    String methodName = viewInject.methodName();
                    String clickMethod = viewInject.click();
                    String touchMethod = viewInject.touch();
                    String longClickMethod = viewInject.longClick();
                    String itemClickMethod = viewInject.itemClick();
                    String itemLongClickMethod = viewInject.itemLongClick();
                    // 替换默认的this点击回调
                    if (clickMethod.equals("this")) {
                        clickMethod = "onClick";
                    }
                    if (touchMethod.equals("this")) {
                        touchMethod = "onTouch";
                    }

                    if (longClickMethod.equals("this")) {
                        longClickMethod = "onLongClick";
                    }

                    if (itemClickMethod.equals("this")) {
                        itemClickMethod = "onItemClick";
                    }

                    if (itemLongClickMethod.equals("this")) {
                        itemLongClickMethod = "onItemLongClick";
                    }

                    bindListener(object, field, clickMethod, ListenerType.ON_CLICK);
                    bindListener(object, field, longClickMethod, ListenerType.ON_LONG_CLICK);
                    bindListener(object, field, itemClickMethod, ListenerType.ON_ITEM_CLICK);
                    bindListener(object, field, itemLongClickMethod, ListenerType.ON_ITEM_LONG_CLICK);
                    bindListener(object, field, touchMethod, ListenerType.ON_TOUCH);


                    field.setAccessible(false);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs for every field, including those that also carry @ViewInject.
            if (!isView && field.isAnnotationPresent(Inject.class)) {
                Object value = field.getType().newInstance();
                field.setAccessible(true);
                field.set(object, value);
                field.setAccessible(false);
            }
        }
        return view;
    }

    public void createAnnotatedFields(Activity activity) {
        // Instantiates each @Bindable field through createField; fields without the annotation are
        // left alone.
        Field[] fields = activity.getClass().getDeclaredFields();
        if ((fields != null) && (fields.length > 0)) {
            for (Field field : fields) {
                if (field.isAnnotationPresent(Bindable.class)) {
                    createField(activity, field);
                }
            }
        }
    }

    /**
     * Uses the activity's findViewById, so the content view must already be set, or every lookup
     * finds nothing.
     */
    public void injectViewFields(Activity activity) {
        Field[] fields = activity.getClass().getDeclaredFields();
        if ((fields != null) && (fields.length > 0)) {
            for (Field field : fields) {
                if (field.isAnnotationPresent(ViewInject.class)) {
                    injectViewField(activity, field);
                }
            }
        }
    }

    public void injectViewGroup(ViewGroup parent) {
        // Reads fields from the group's runtime class, so only a custom ViewGroup subclass with
        // annotated fields gets anything filled.
        Field[] fields = parent.getClass().getDeclaredFields();
        if ((fields != null) && (fields.length > 0)) {
            for (Field field : fields) {
                if (field.isAnnotationPresent(ViewInject.class)) {
                    injectViewChild(parent, field);
                }
            }
        }
    }


    public void injectResourceFields(Activity activity) {
        // Resource fields need no layout, so this can run before or after the content view is set.
        Field[] fields = activity.getClass().getDeclaredFields();
        if ((fields != null) && (fields.length > 0)) {
            for (Field field : fields) {
                if (field.isAnnotationPresent(Res.class)) {
                    injectResourceField(activity, field);
                }
            }
        }
    }

    /**
     * Reads the current field value and attaches one listener of the given kind; setting it
     * replaces any earlier listener of that kind on the view. A null or blank name, or a value of
     * the wrong type, binds nothing. Callers make the field accessible first, because Field.get
     * otherwise throws.
     */
    private static void bindListener(Object context, Field viewObj, String methodName, ListenerType listenerType) throws Exception {

        if (methodName == null || methodName.trim().length() == 0) {
            return;
        }

        Object value = viewObj.get(context);
        switch (listenerType) {
            case ON_LONG_CLICK:
                if (value instanceof View) {
                    ((View) value).setOnLongClickListener(new ListenerBinder(context).setLongClickName(methodName));
                }
                break;
            case ON_CLICK:
                if (value instanceof View) {
                    ((View) value).setOnClickListener(new ListenerBinder(context).setClickName(methodName));
                }
                break;
            case ON_ITEM_CLICK:
                if (value instanceof AbsListView) {
                    ((AbsListView) value).setOnItemClickListener(new ListenerBinder(context).setItemClickName(methodName));
                }
                break;
            case ON_ITEM_LONG_CLICK:
                if (value instanceof AbsListView) {
                    ((AbsListView) value).setOnItemLongClickListener(new ListenerBinder(context).setItemLongClickName(methodName));
                }
                break;
            case ON_TOUCH:
                if (value instanceof View) {
                    ((View) value).setOnTouchListener(new ListenerBinder(context).setTouchName(methodName));
                }
            default:
                break;
        }
    }

    /**
     * Holds the target and the handler name for the one listener kind it was built for; its other
     * names stay null.
     */
    private static class ListenerBinder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
            AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        private Object target;
        private String clickName;
        private String longClickName;
        private String itemClickName;
        private String itemLongClickName;
        private String touchName;

        public ListenerBinder(Object target) {
            this.target = target;
        }

        public ListenerBinder setClickName(String methodName) {
            this.clickName = methodName;
            return this;
        }

        public ListenerBinder setLongClickName(String methodName) {
            this.longClickName = methodName;
            return this;
        }

        public ListenerBinder setItemLongClickName(String methodName) {
            this.itemLongClickName = methodName;
            return this;
        }

        public ListenerBinder setTouchName(String touchName) {
            this.touchName = touchName;
            return this;
        }

        public ListenerBinder setItemClickName(String methodName) {
            this.itemClickName = methodName;
            return this;
        }

        /**
         * Finds a method with one View parameter declared directly on the target's class, not
         * inherited. No setAccessible call is made, so a handler this class cannot access fails in
         * invoke. A missing method or a failed call is printed and the click returns null.
         */
        private Object invokeClickMethod(Object context, String methodName,
                                         Object... args) {
            Method handler;
            Object result = null;
            if (context != null) {
                try {
                    handler = context.getClass().getDeclaredMethod(methodName, new Class[]{View.class});
                    if (handler != null) {
                        result = handler.invoke(context, args);
                    } else {
                        throw new RuntimeException("no such method:" + methodName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
            return result;
        }

        /**
         * Turns the result into a boolean through its text: Boolean.valueOf gives true only for
         * "true" in any letter case. A void handler returns null, which gives false, so the long
         * click is not consumed; any failure also gives false.
         */
        private boolean invokeLongClickMethod(Object context, String methodName,
                                              Object... args) {
            Method handler;
            Object result;
            boolean finished = false;
            if (context != null) {
                try {
                    handler = context.getClass().getDeclaredMethod(methodName, new Class[]{View.class});
                    if (handler != null) {
                        result = handler.invoke(context, args);
                        if (result != null) {
                            finished = Boolean.valueOf(result.toString());
                        }
                    } else {
                        throw new RuntimeException("no such method:" + methodName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
            return finished;
        }


        /**
         * Needs the declared signature (AdapterView, View, int, long); the boxed position and id
         * in args are unboxed by invoke to match it.
         */
        private Object invokeItemClickMethod(Object context, String methodName,
                                             Object... args) {
            Method handler;
            Object result = null;
            if (context != null) {
                try {
                    handler = context.getClass().getDeclaredMethod(methodName, new Class[]{AdapterView.class, View.class, int.class, long.class});
                    if (handler != null) {
                        result = handler.invoke(context, args);
                    } else {
                        throw new RuntimeException("no such method:" + methodName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
            return result;
        }


        /**
         * Same text-to-boolean rule as long click, but a null target throws RuntimeException
         * instead of returning false.
         */
        private boolean invokeItemLongClickMethod(Object context, String methodName,
                                                  Object... args) {
            Method handler;
            boolean finished = false;
            Object result;
            if (context != null) {
                try {
                    handler = context.getClass().getDeclaredMethod(methodName, new Class[]{AdapterView.class, View.class, int.class, long.class});
                    if (handler != null) {
                        result = handler.invoke(context, args);
                        finished = result != null && Boolean.valueOf(result.toString());
                    } else {
                        throw new RuntimeException("no such method:" + methodName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            } else {
                throw new RuntimeException("invokeItemLongClickMethod: handler is null :");
            }
            return finished;
        }

        /**
         * Unlike the other handlers this uses getMethod, so the handler must be public but may be
         * inherited. A missing method is printed and gives false, so the event is not consumed.
         */
        private boolean invokeTouchMethod(Object context, String methodName, Object... args) {
            Method handler;
            Object result;
            boolean finished = false;
            if (context != null) {
                try {
                    handler = context.getClass().getMethod(methodName, new Class[]{View.class, MotionEvent.class});
                    if (handler != null) {
                        result = handler.invoke(context, args);
                        if (result != null)
                            finished = Boolean.valueOf(result.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                throw new RuntimeException("invokeTouchMethod: handler is null :");
            }
            return finished;
        }


        /**
         * Each callback forwards its Android arguments unchanged, with the name stored when this
         * binder was built.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return invokeItemLongClickMethod(target, itemLongClickName, parent, view, position, id);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            invokeItemClickMethod(target, itemClickName, parent, view, position, id);
        }

        @Override
        public boolean onLongClick(View v) {
            return invokeLongClickMethod(target, longClickName, v);
        }

        @Override
        public void onClick(View v) {
            invokeClickMethod(target, clickName, v);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return invokeTouchMethod(target, touchName, v, event);
        }
    }

    /**
     * 获取方法
     *
     * @param instance   The instance to get the method from.
     * @param methodName The name of the method.
     * @param params     The parameters for the method.
     * @return The method, or null if it was not found.
     */
    private Method findMethod(Object instance, String methodName, Class<?>... params) {
        // Searches from the runtime class upward and stops before Object, so a subclass
        // declaration wins over one in a superclass. Example: for MyActivity extending
        // BaseActivity that declares setContentView(String), the first lookup throws
        // NoSuchMethodException and the second returns BaseActivity's method.
        Class<?> clazz = instance.getClass();
        while (clazz != Object.class) {
            try {
                Method method = clazz.getDeclaredMethod(methodName, params);
                return method;
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
            }
        }
        Logger.logWarn(this, "Unable to find method " + methodName + "(" + Arrays.asList(params) + ") for class " + instance.getClass().getCanonicalName());
        return null;
    }
}
