/*
 * Factory contract: given a class and an ObjectEncoder, return another ComponentFactory.
 */
package app.factory;

import descriptor.ObjectEncoder;

public interface ComponentFactory {
    ComponentFactory create(Class type, ObjectEncoder encoder);
}
