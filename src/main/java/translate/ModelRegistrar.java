/*
 * Registers TranslateModel with RemoteModelManager, pairing the class with a provider for
 * LocalRepository instead of an instance, so getting the repository is left to that provider.
 */
package translate;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.model.RemoteModelManager;
import repository.LocalRepository;

/** Registers {@link TranslateModel} with its model repository. */
public final class ModelRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new RemoteModelManager.RemoteModelManagerRegistration(TranslateModel.class, container.getProvider(LocalRepository.class));
  }
}
