/*
 * Describes one downloadable translation model, identified only by its language tag, for the
 * remote-model machinery in RemoteModel. The constructor is private, so callers go through the
 * nested Builder. The language code and the unique id are both worked out on each call by passing
 * the stored tag through b_2.b, and the id then gets the fixed prefix from withPrefix. Equality
 * and hashing add the tag to the superclass versions.
 */
package translate;

import com.google.mlkit.nl.translate.internal.b_2;

import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.model.BaseModel;
import com.google.mlkit.common.model.RemoteModel;

/** Remote translation model for one language. */
public class TranslateModel extends RemoteModel {

  public static final int VERSION = 0;
  private final String languageTag;

  private TranslateModel(String languageTag) {
    super(null, BaseModel.TRANSLATE, ModelType.TRANSLATE);
    this.languageTag = languageTag;
  }

  /**
   * Helper method to convert {@code languageCode} to the unique id used in {@link #getUniqueId()}.
   */
  public static String withPrefix(String languageCode) {
    // String.valueOf turns a null code into the text "null" instead of throwing, so concat always
    // gets an argument; e.g. "en" becomes the prefix string followed directly by "en", with
    // nothing added beyond the colon already in the prefix.
    return "COM.GOOGLE.BASE_TRANSLATE:".concat(String.valueOf(languageCode));
  }

  public final String getLanguageCode() {
    return b_2.b(getLanguageTag());
  }

  public final String getUniqueId() {
    return withPrefix(b_2.b(getLanguageTag()));
  }

  /** Returns the language tag. */
  public String getLanguageTag() {
    return languageTag;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TranslateModel)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    TranslateModel that = (TranslateModel) o;
    return java.util.Objects.equals(this.getLanguageTag(), that.getLanguageTag());
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Uses the usual 31 * result pattern on top of the superclass hash; a null tag throws here.
    return 31 * result + getLanguageTag().hashCode();
  }

  /**
   * Used to build the model. Sample usage:
   *
   * <pre>{@code
   * // Build a TranslateModel
   * Builder builder = new Builder("en")
   * TranslateModel model = builder.build();
   *
   * }</pre>
   */
  public static class Builder {
    private final String languageTag;

    /** Builder must be constructed with a language tag. */
    public Builder(String languageTag) {
      this.languageTag = languageTag;
    }

    /** Create a TranslateModel with specified parameters. */
    public TranslateModel build() {
      return new TranslateModel(languageTag);
    }
  }
}
