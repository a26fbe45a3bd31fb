/*
 * Component factory that creates a new x_2 with no dependencies, which TranslateServiceRegistrar
 * then takes from the container.
 */
package translate;

import com.google.mlkit.nl.translate.internal.x_2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Creates the translate configuration component. */
public final class TranslateConfigRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new x_2();
  }
}
