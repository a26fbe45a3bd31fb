/*
 * Registers TranslateModel with RemoteModelManager, pairing the class with a provider for
 * LocalRepository instead of an instance, so getting the repository is left to that provider.
 */
package translate;

import components.ComponentContainer;
import components.ComponentFactory;
import remotemodel.RemoteModelManager;
import repository.LocalRepository;

/** Registers {@link TranslateModel} with its model repository. */
public final class ModelRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new RemoteModelManager.Registration(TranslateModel.class, container.getProvider(LocalRepository.class));
  }
}
