/*
 * Builds the TranslatorImpl.a_2 factory that TranslatorFactory.create later fetches from
 * MlKitContext. It takes y_2 as a provider, so getting that dependency is left to the
 * provider. The RemoteRepository, r_2, d_2, ExecutorSelector, q_2 and CloseGuard.Factory instances
 * are fetched directly when create runs.
 */
package translate;

import com.google.mlkit.nl.translate.internal.TranslatorImpl;
import com.google.mlkit.nl.translate.internal.r_2;
import com.google.mlkit.nl.translate.internal.y_2;

import com.google.mlkit.common.sdkinternal.CloseGuard;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import repository.RemoteRepository;

/** Creates the factory for {@link Translator}s. */
public final class TranslatorRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new TranslatorImpl.a_2(
        container.getProvider(y_2.class),
        (RemoteRepository) container.get(RemoteRepository.class),
        (r_2) container.get(r_2.class),
        (com.google.mlkit.nl.translate.internal.d_2) container.get(com.google.mlkit.nl.translate.internal.d_2.class),
        (ExecutorSelector) container.get(ExecutorSelector.class),
        (com.google.mlkit.nl.translate.internal.q_2) container.get(com.google.mlkit.nl.translate.internal.q_2.class),
        (CloseGuard.Factory) container.get(CloseGuard.Factory.class));
  }
}
