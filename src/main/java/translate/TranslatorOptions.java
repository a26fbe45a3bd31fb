/*
 * Holds a source and a target language tag plus an Executor, all fixed once built through the
 * nested Builder. The stored tags feed buildRequest, which copies them into a zztc builder and
 * takes a zzte request from it. They also feed the code getters, which map each tag through
 * LanguageCatalog.toLanguageCode. Equality and hashing cover all three fields, so two options with
 * equal tags but different executors are not equal.
 */
package translate;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_translate.zztc;
import com.google.android.gms.internal.mlkit_translate.zzte;

import java.util.concurrent.Executor;

/** Options for configuring an {@link Translator}. */
public class TranslatorOptions {

  /** Builder to help construct a {@link TranslatorOptions}. */
  public static class Builder {
    private String sourceLanguage;
    private String targetLanguage;
    private Executor executor;

    public Builder() {}

    /**
     * Sets the source language for the translation.
     *
     * @param sourceLang The language tag to set as the source language.
     * @return This builder instance for chaining.
     */
    public Builder setSourceLanguage(String sourceLang) {
      this.sourceLanguage = sourceLang;
      return this;
    }

    /**
     * Sets the target language for the translation.
     *
     * @param targetLang The language tag to set as the target language.
     * @return This builder instance for chaining.
     */
    public Builder setTargetLanguage(String targetLang) {
      this.targetLanguage = targetLang;
      return this;
    }

    /**
     * Builds a {@link TranslatorOptions} instance with the specified settings.
     *
     * @return A new {@link TranslatorOptions} instance.
     */
    public TranslatorOptions build() {
      // Preconditions.checkNotNull throws if either language was never set, so every built options
      // object has both tags; the executor is passed through unchecked.
      return new TranslatorOptions(
          Preconditions.checkNotNull(sourceLanguage),
          Preconditions.checkNotNull(targetLanguage),
          executor);
    }
  }

  private final String sourceLanguage;
  private final String targetLanguage;
  private final Executor executor;

  private TranslatorOptions(
      String sourceLanguage, String targetLanguage, Executor executor) {
    this.sourceLanguage = sourceLanguage;
    this.targetLanguage = targetLanguage;
    this.executor = executor;
  }

  /**
   * Builds the translation request from {@link TranslatorOptions#sourceLanguage} and {@link
   * TranslatorOptions#targetLanguage}.
   */
  public final zzte buildRequest() {
    zztc builder = new zztc();
    builder.a(sourceLanguage);
    builder.b(targetLanguage);
    return builder.c();
  }

  public final String getSourceLanguageCode() {
    // The tag-to-code mapping is done by LanguageCatalog on every call, and nothing is cached
    // here.
    return LanguageCatalog.toLanguageCode(sourceLanguage);
  }

  public final String getTargetLanguageCode() {
    return LanguageCatalog.toLanguageCode(targetLanguage);
  }

  /** Returns the source language tag. */
  public final String getSourceLanguage() {
    return sourceLanguage;
  }

  /** Returns the target language tag. */
  public final String getTargetLanguage() {
    return targetLanguage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TranslatorOptions)) {
      return false;
    }
    TranslatorOptions that = (TranslatorOptions) o;
    // Objects.equal accepts nulls on either side, so two options with null executors compare equal
    // when their tags match.
    return Objects.equal(that.sourceLanguage, sourceLanguage)
        && Objects.equal(that.targetLanguage, targetLanguage)
        && Objects.equal(that.executor, executor);
  }

  public final Executor getExecutor() {
    return executor;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(sourceLanguage, targetLanguage, executor);
  }
}
