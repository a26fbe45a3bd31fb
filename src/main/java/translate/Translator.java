package translate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;

import com.google.mlkit.common.model.DownloadConditions;

/**
 * Defines the interface for a translator that can download models and translate text between
 * languages.
 */
public interface Translator extends Closeable, LifecycleObserver {
  /**
   * Closes the translator, releasing any resources held by it.
   *
   * <p>Also called when the observed lifecycle is destroyed.
   */
  @Override
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  void close();

  /**
   * Translate the input text.
   *
   * @param text Text to be translated.
   * @return a task for the translation.
   */
  Task translate(String text);

  /**
   * Starts downloading the models which were specified in {@link TranslatorOptions} at {@linkplain
   * TranslatorFactory#create(TranslatorOptions) creation time}.
   *
   * @param conditions Conditions for the download.
   */
  Task downloadModel(DownloadConditions conditions);
}
