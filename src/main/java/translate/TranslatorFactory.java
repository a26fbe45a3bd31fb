/*
 * Gives callers a static way to get a new Translator: it looks up the TranslatorImpl.a_2 component
 * registered in the shared MlKitContext and passes the options to its a method, which returns
 * the Translator.
 */
package translate;

import com.google.mlkit.nl.translate.internal.TranslatorImpl;

import com.google.mlkit.common.sdkinternal.MlKitContext;

/** Manages the creation of {@link Translator}s. */
public abstract class TranslatorFactory {
  /**
   * Creates a new {@link Translator} instance with the specified options.
   *
   * <p>The creation is delegated to the translator factory component.
   *
   * @param options The configuration options for the Translator, such as source and target
   *     languages.
   * @return A new {@link Translator} instance configured with the provided options.
   */
  public static Translator create(TranslatorOptions options) {
    return ((TranslatorImpl.a_2) MlKitContext.getInstance()
        .get(TranslatorImpl.a_2.class))
        .a(options);
  }
}
