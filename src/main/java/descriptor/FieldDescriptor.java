/*
 * Immutable value pairing a field name with annotations keyed by their annotation type. Instances
 * come from ofName, which has no annotations, or from a Builder that collects annotations and
 * copies them into an unmodifiable map on build. Equality and hashing cover both the name and that
 * map.
 */
package descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    private final String name;
    private final Map<Class<?>, Annotation> properties;

    public static final class Builder {
        /**
         * Stays null until the first addAnnotation, so a builder with no annotations never
         * allocates a map.
         */
        private Map<Class<?>, Annotation> annotations = null;
        private final String name;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            // Copying the map keeps later addAnnotation calls on this builder from changing
            // descriptors already built.
            return new FieldDescriptor(this.name, this.annotations == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap(this.annotations)));
        }

        public Builder addAnnotation(Annotation annotation) {
            if (this.annotations == null) {
                this.annotations = new HashMap();
            }
            // Keyed by annotationType, so adding a second annotation of the same type replaces the
            // first; a null annotation throws here.
            this.annotations.put(annotation.annotationType(), annotation);
            return this;
        }
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor ofName(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    public String getName() {
        return this.name;
    }

    public <T extends Annotation> T getAnnotation(Class<T> cls) {
        // The unchecked cast holds because each value is stored under its own annotationType; an
        // absent type returns null.
        return (T) this.properties.get(cls);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
        // Both checks dereference name, so a null name makes equals throw, as it does hashCode.
        if (!this.name.equals(fieldDescriptor.name) || !this.properties.equals(fieldDescriptor.properties)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (this.name.hashCode() * 31) + this.properties.hashCode();
    }

    @Override
    public String toString() {
        // Only the annotation values are printed, not their type keys.
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }

    private FieldDescriptor(String name, Map<Class<?>, Annotation> properties) {
        this.name = name;
        this.properties = properties;
    }
}
