/*
 * Builds the q_2 model loader from the container's Context and ModelFileHelper and calls
 * initialize before returning it, so every consumer of this component receives a loader that has
 * already been initialized.
 */
package translate;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

/** Creates the translate model loader and initializes it. */
public final class ModelManagerRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    com.google.mlkit.nl.translate.internal.q_2 loader = new com.google.mlkit.nl.translate.internal.q_2((Context) container.get(Context.class),
        (ModelFileHelper) container.get(ModelFileHelper.class));
    loader.initialize();
    return loader;
  }
}
