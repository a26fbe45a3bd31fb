/*
 * Component factory that creates a new r_2 with no dependencies; several other registrars here get
 * that instance back from the container.
 */
package translate;

import com.google.mlkit.nl.translate.internal.r_2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Creates the translate model store. */
public final class ModelStoreRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new r_2();
  }
}
