/*
 * Stand-in for the component registrar of ML Kit translate (com.google.mlkit:translate is not
 * served): lists the translate components, built by the app's translate.*Registrar factories, for
 * MlKitContext (named in the manifest's MlKitComponentDiscoveryService meta-data).
 */
package com.google.mlkit.nl.translate;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.sdkinternal.CloseGuard;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;
import com.google.mlkit.nl.translate.internal.TranslatorImpl;
import com.google.mlkit.nl.translate.internal.d_2;
import com.google.mlkit.nl.translate.internal.n_2;
import com.google.mlkit.nl.translate.internal.q_2;
import com.google.mlkit.nl.translate.internal.r_2;
import com.google.mlkit.nl.translate.internal.x_2;
import com.google.mlkit.nl.translate.internal.y_2;

import java.util.Arrays;
import java.util.List;

import repository.LocalRepository;
import repository.RemoteRepository;
import translate.DownloadManagerRegistrar;
import translate.LocalRepositoryRegistrar;
import translate.ModelManagerRegistrar;
import translate.ModelRegistrar;
import translate.ModelStoreRegistrar;
import translate.RemoteRepositoryRegistrar;
import translate.TranslateClientRegistrar;
import translate.TranslateConfigRegistrar;
import translate.TranslateServiceRegistrar;
import translate.TranslatorRegistrar;

@SuppressWarnings("unchecked")
public class NaturalLanguageTranslateRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Arrays.<Component<?>>asList(
                Component.builder(r_2.class).factory(new ModelStoreRegistrar()).build(),
                Component.builder(x_2.class).factory(new TranslateConfigRegistrar()).build(),
                Component.builder(q_2.class)
                        .add(Dependency.required(Context.class)).add(Dependency.required(ModelFileHelper.class))
                        .factory(new ModelManagerRegistrar()).build(),
                Component.builder(d_2.class)
                        .add(Dependency.required(Context.class)).add(Dependency.required(r_2.class))
                        .add(Dependency.required(ModelFileHelper.class))
                        .factory(new DownloadManagerRegistrar()).build(),
                Component.builder(n_2.class)
                        .add(Dependency.required(MlKitContext.class)).add(Dependency.required(Context.class))
                        .add(Dependency.required(r_2.class)).add(Dependency.required(d_2.class))
                        .add(Dependency.required(ModelFileHelper.class)).add(Dependency.required(SharedPrefManager.class))
                        .factory(new TranslateClientRegistrar()).build(),
                Component.builder(y_2.class)
                        .add(Dependency.required(x_2.class)).add(Dependency.required(n_2.class))
                        .factory(new TranslateServiceRegistrar()).build(),
                Component.builder(RemoteRepository.class)
                        .add(Dependency.required(d_2.class)).add(Dependency.required(ModelFileHelper.class))
                        .add(Dependency.required(r_2.class))
                        .factory(new RemoteRepositoryRegistrar()).build(),
                Component.builder(LocalRepository.class)
                        .add(Dependency.required(y_2.class)).add(Dependency.required(q_2.class))
                        .factory(new LocalRepositoryRegistrar()).build(),
                Component.intoSetBuilder(RemoteModelManager.RemoteModelManagerRegistration.class)
                        .add(Dependency.requiredProvider(LocalRepository.class))
                        .factory(new ModelRegistrar()).build(),
                Component.builder(TranslatorImpl.a_2.class)
                        .add(Dependency.requiredProvider(y_2.class)).add(Dependency.required(RemoteRepository.class))
                        .add(Dependency.required(r_2.class)).add(Dependency.required(d_2.class))
                        .add(Dependency.required(ExecutorSelector.class)).add(Dependency.required(q_2.class))
                        .add(Dependency.required(CloseGuard.Factory.class))
                        .factory(new TranslatorRegistrar()).build());
    }
}
