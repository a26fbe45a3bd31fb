package app.provider;

import components.ComponentContainer;
import components.InstanceFactory;

public final class LanguageIdentifierProvider implements InstanceFactory {
    @Override
    public final Object create(ComponentContainer container) {
        // Returns a new instance on every call; nothing is cached here.
        return new com.google.mlkit.nl.languageid.bundled.internal.a_2();
    }
}
