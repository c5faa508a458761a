/*
 * Shows calendar labels in native script when the font can draw the needed glyphs and in
 * transliteration otherwise, without blocking the UI thread. apply sets the transliteration at
 * once, resolves on a single daemon worker what the view's own paint can render, then posts the
 * result back to the main thread. There it is applied only if this is still the view's latest
 * request and its text is unchanged. resolve makes the same decision with a default paint,
 * synchronously when off the main thread. Results are cached by label text, language and paint
 * font settings in a bounded least-recently-used map.
 */
package vip.thatiam.mml;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Shared native-script rendering with transliteration fallback for MML labels. */
public final class NativeScriptText {
  private static final int CACHE_LIMIT = 128;
  /**
   * Access order makes the first key in iteration the least recently used; all access synchronizes
   * on the map itself.
   */
  private static final Map<Key, String> CACHE =
      new LinkedHashMap<>(32, 0.75f, true);
  /**
   * Latest request token per view; weak keys let views be collected while a lookup is outstanding.
   */
  private static final Map<TextView, Object> REQUESTS = new WeakHashMap<>();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * One worker and a 128-slot queue; when the queue is full, execute throws and submitFontWork
   * reports false.
   */
  private static final ThreadPoolExecutor FONT_WORKER =
      new ThreadPoolExecutor(
          1, 1, 0, TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<>(128),
          runnable -> {
            Thread thread = new Thread(runnable, "MML-font-labels");
            thread.setDaemon(true);
            return thread;
          },
          new ThreadPoolExecutor.AbortPolicy());

  private NativeScriptText() {
  }

  public static void apply(TextView view, CalendarLabels.Label label) {
    view.setTextLocale(Locale.forLanguageTag(label.getLanguageTag()));
    view.setTextDirection(TextView.TEXT_DIRECTION_FIRST_STRONG);

    // A newer render request supersedes an older font-glyph lookup; the older
    // callback is ignored below.
    REQUESTS.remove(view);
    // Identical native and transliterated text needs no glyph lookup.
    if (label.getNativeText().equals(label.getTransliteration())) {
      view.setText(label.getNativeText());
      return;
    }

    // Do the glyph lookup against the label's own rendered size and features.
    Paint measurePaint = new Paint(view.getPaint());
    // The key includes the paint's typeface, feature and variation settings, so views with
    // different fonts cache separately.
    Key key = new Key(label, measurePaint);
    String cached = cached(key);
    if (cached != null) {
      view.setText(cached);
      return;
    }
    String fallback = label.getTransliteration();
    view.setText(fallback);

    // A fresh object identifies this request; a later apply on the same view replaces or removes
    // it, and the older callback then does nothing.
    Object request = new Object();
    REQUESTS.put(view, request);
    WeakReference<TextView> reference = new WeakReference<>(view);
    if (!submitFontWork(() -> {
      String resolved = resolveCached(label, measurePaint, key);
      MAIN.post(() -> {
        TextView current = reference.get();
        if (current == null || REQUESTS.get(current) != request) return;
        REQUESTS.remove(current);
        // Only replaces text that still equals the fallback set here, so text set by other code in
        // the meantime is kept.
        if (fallback.contentEquals(current.getText())
            && !resolved.equals(fallback)) {
          current.setText(resolved);
        }
      });
    })) {
      // When the worker rejects the task, the view keeps the transliteration and no request stays
      // registered.
      REQUESTS.remove(view);
    }
  }

  public static String resolve(CalendarLabels.Label label) {
    if (label.getNativeText().equals(label.getTransliteration())) {
      return label.getNativeText();
    }
    // Measure with the default typeface and an unscaled paint so the decision
    // does not depend on any particular TextView; the requested locale keeps
    // language-specific shaping.
    Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    measurePaint.setTypeface(Typeface.DEFAULT);
    measurePaint.setTextLocale(Locale.forLanguageTag(label.getLanguageTag()));
    Key key = new Key(label, measurePaint);
    String cached = cached(key);
    if (cached != null) return cached;

    if (Looper.myLooper() == Looper.getMainLooper()) {
      // Never run the synchronous glyph lookup on the UI thread; warm the
      // cache in the background and return the transliteration now.
      submitFontWork(() -> resolveCached(label, measurePaint, key));
      return label.getTransliteration();
    }
    // Off the main thread the lookup runs synchronously in the caller.
    return resolveCached(label, measurePaint, key);
  }

  private static boolean submitFontWork(Runnable work) {
    try {
      FONT_WORKER.execute(work);
      return true;
    } catch (RejectedExecutionException expected) {
      return false;
    }
  }

  private static String cached(Key key) {
    synchronized (CACHE) {
      return CACHE.get(key);
    }
  }

  private static String resolveCached(
      CalendarLabels.Label label, Paint measurePaint, Key key) {
    String cached = cached(key);
    if (cached != null) return cached;

    String resolved;
    try {
      resolved = label.resolve(codePoint ->
          measurePaint.hasGlyph(new String(Character.toChars(codePoint))));
    } catch (RuntimeException expected) {
      resolved = label.getTransliteration();
    }
    synchronized (CACHE) {
      CACHE.put(key, resolved);
      // Evicts least recently used entries until at most 128 remain.
      while (CACHE.size() > CACHE_LIMIT) {
        CACHE.remove(CACHE.keySet().iterator().next());
      }
    }
    return resolved;
  }

  /**
   * Label fields are compared with equals and must be non-null; paint settings may be null and use
   * Objects.equals.
   */
  private static final class Key {
    final String nativeText;
    final String fallback;
    final String language;
    final Typeface typeface;
    final String features;
    final String variations;

    Key(CalendarLabels.Label label, Paint paint) {
      nativeText = label.getNativeText();
      fallback = label.getTransliteration();
      language = label.getLanguageTag();
      typeface = paint.getTypeface();
      features = paint.getFontFeatureSettings();
      variations = paint.getFontVariationSettings();
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof Key)) return false;
      Key key = (Key) other;
      return nativeText.equals(key.nativeText)
          && fallback.equals(key.fallback)
          && language.equals(key.language)
          && Objects.equals(typeface, key.typeface)
          && Objects.equals(features, key.features)
          && Objects.equals(variations, key.variations);
    }

    @Override
    public int hashCode() {
      return Objects.hash(
          nativeText, fallback, language, typeface, features, variations);
    }
  }
}
