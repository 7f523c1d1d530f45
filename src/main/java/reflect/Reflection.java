package reflect;

import java.lang.reflect.Field;

public final class Reflection {
    private Reflection() {}

    /**
     * Value of the field [fieldName] declared on the class of [instance] or a superclass, when it is
     * of [fieldType]; null when there is no such field or the value is of another type.
     */
    public static Object readField(Object instance, Class<?> fieldType, String fieldName) throws IllegalAccessException {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            Field field;
            try {
                field = c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(instance);
            return fieldType.isInstance(value) ? value : null;
        }
        return null;
    }
}
