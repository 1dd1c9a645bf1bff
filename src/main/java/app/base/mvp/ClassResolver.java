package app.base.mvp;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Finds a class given as generic type argument in a class hierarchy.
 */
public final class ClassResolver {

    private ClassResolver() {
    }

    /**
     * Walks the superclass chain of cls and returns the first type argument that is a subtype of
     * base.
     *
     * @param cls  the class to start from
     * @param base the wanted supertype
     * @return the type argument, or null if there is none
     */
    @SuppressWarnings("unchecked")
    public static <C> Class<C> findTypeArgument(Class<?> cls, Class<?> base) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (!(superType instanceof ParameterizedType)) continue;
            for (Type argument : ((ParameterizedType) superType).getActualTypeArguments()) {
                // A parameterized argument such as Presenter<V> counts by its raw class.
                if (argument instanceof ParameterizedType) {
                    argument = ((ParameterizedType) argument).getRawType();
                }
                if (argument instanceof Class && base.isAssignableFrom((Class<?>) argument)) {
                    return (Class<C>) argument;
                }
            }
        }
        return null;
    }
}
