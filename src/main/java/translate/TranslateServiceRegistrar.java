/*
 * Builds the y_2 component from the x_2 and n_2 components. TranslatorRegistrar and
 * LocalRepositoryRegistrar both depend on this y_2, so it sits between those components and the
 * translator factory.
 */
package translate;

import com.google.mlkit.nl.translate.internal.x_2;
import com.google.mlkit.nl.translate.internal.y_2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Creates the translate service component. */
public final class TranslateServiceRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new y_2(
        (x_2) container.get(x_2.class),
        (com.google.mlkit.nl.translate.internal.n_2) container.get(com.google.mlkit.nl.translate.internal.n_2.class));
  }
}
