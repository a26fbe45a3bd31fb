/*
 * Component factory that builds a LocalRepository from the y_2 and q_2 components looked up in the
 * container, so both must be registered in the same container.
 */
package translate;

import com.google.mlkit.nl.translate.internal.y_2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import repository.LocalRepository;

/** Creates the local translate model repository. */
public final class LocalRepositoryRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new LocalRepository((y_2) container.get(y_2.class),
        (com.google.mlkit.nl.translate.internal.q_2) container.get(com.google.mlkit.nl.translate.internal.q_2.class));
  }
}
