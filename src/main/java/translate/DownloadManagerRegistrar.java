/*
 * Builds the d_2 component from four parts: the zzvy value made from the app Context, a c_2
 * wrapping a second zzvy.e call on the same Context, the container's r_2 and the ModelFileHelper.
 * The Context is fetched from the container twice, once for each zzvy.e call.
 */
package translate;

import android.content.Context;

import com.google.android.gms.internal.mlkit_translate.zzvy;
import com.google.mlkit.nl.translate.internal.r_2;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

/** Creates the translate model download manager. */
public final class DownloadManagerRegistrar implements ComponentFactory {
  @Override
  public final Object create(ComponentContainer container) {
    return new com.google.mlkit.nl.translate.internal.d_2(
        zzvy.e((Context) container.get(Context.class)),
        new com.google.mlkit.nl.translate.internal.c_2(zzvy.e((Context) container.get(Context.class))),
        (r_2) container.get(r_2.class),
        (ModelFileHelper) container.get(ModelFileHelper.class)
    );
  }
}
