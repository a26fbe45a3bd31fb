/*
 * Optional-module API that also observes a lifecycle, so close runs when the observed lifecycle
 * reaches ON_DESTROY.
 */
package module;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.api.OptionalModuleApi;

import java.io.Closeable;

public interface LifecycleModuleApi extends Closeable, LifecycleObserver, OptionalModuleApi {
    /**
     * close drops Closeable's IOException, so callers need no checked-exception handling.
     */
    @Override // java.io.Closeable
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();
}
