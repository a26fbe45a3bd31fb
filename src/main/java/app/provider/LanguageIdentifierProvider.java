/*
 * Firebase component factory that ignores the container it is given and returns a fresh object
 * from the bundled ML Kit language-identification package on every call.
 */
package app.provider;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class LanguageIdentifierProvider implements ComponentFactory {
    @Override
    public final Object create(ComponentContainer container) {
        return new com.google.mlkit.nl.languageid.bundled.internal.a_2();
    }
}
