/*
 * Builds the n_2 component from six container entries: the MlKitContext, the app Context, the
 * r_2 and d_2 components, the ModelFileHelper and the SharedPrefManager. All of them are fetched
 * when create runs, so each must be registered in the same container. TranslateServiceRegistrar
 * then uses the resulting n_2.
 */
package translate;

import android.content.Context;

import com.google.mlkit.nl.translate.internal.r_2;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

/** Creates the translate client component. */
public final class TranslateClientRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new com.google.mlkit.nl.translate.internal.n_2(
        (MlKitContext) container.get(MlKitContext.class),
        (Context) container.get(Context.class),
        (r_2) container.get(r_2.class),
        (com.google.mlkit.nl.translate.internal.d_2) container.get(com.google.mlkit.nl.translate.internal.d_2.class),
        (ModelFileHelper) container.get(ModelFileHelper.class),
        (SharedPrefManager) container.get(SharedPrefManager.class));
  }
}
