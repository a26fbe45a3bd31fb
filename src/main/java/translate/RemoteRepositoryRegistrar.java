/*
 * Component factory that assembles a RemoteRepository from three container components, the d_2
 * instance, the shared ModelFileHelper and the r_2 instance, all fetched when create runs, so each
 * must be registered in the same container.
 */
package translate;

import com.google.mlkit.nl.translate.internal.r_2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;
import repository.RemoteRepository;

/** Creates the remote translate model repository. */
public final class RemoteRepositoryRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new RemoteRepository(
        (com.google.mlkit.nl.translate.internal.d_2) container.get(com.google.mlkit.nl.translate.internal.d_2.class),
        (ModelFileHelper) container.get(ModelFileHelper.class),
        (r_2) container.get(r_2.class));
  }
}
