/*
 * Builds one preferences page as a header with a back button and title, a divider, and a scrolling
 * column of keyed rows, and keeps the reader's place in that column across rebuilds. The page adds
 * rows through heading, note, action, toggle or addRow; dynamic rows also register a binding, and
 * refresh runs every binding to pull current values. Position is held as an anchor (top visible
 * row plus offset) in the shared PreferencesPosition. The constructor loads it as pending, the
 * scroll view applies it on the next layout, and remember writes it back. The static save and
 * restore copy every page's anchor, the current page and the retention-days text through a Bundle.
 */
package vip.thatiam.mml;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Small preference widget factory and scroll owner for one preferences page.
 * Each row is built by the page, while this class owns repeatable mechanics
 * and state preservation.
 */
public final class MmlPreferencesPane extends LinearLayout {
  /**
   * Namespaces every Bundle key written by save and read by restore, so both must keep the same
   * suffixes.
   */
  private static final String STATE_PREFIX = "mml.preferences.";

  private final PreferencesPosition state;
  private final PreferencesPosition.Page page;
  private final LinearLayout content;
  private final AnchoredScroll scroll;
  /**
   * Insertion order matters: capture walks this map to find the first visible row, so it must
   * match the order of views in content.
   */
  private final Map<String, View> rows = new LinkedHashMap<>();
  private final List<Runnable> bindings = new ArrayList<>();
  /**
   * True only while refresh runs bindings; toggles check it so a programmatic setChecked does not
   * write back through the setter.
   */
  private boolean refreshing;
  /**
   * Set after the first successful refresh; until then preservePositionForLayout captures nothing,
   * so the restored anchor is not replaced by positions measured before rows hold real values.
   */
  private boolean refreshed;

  public MmlPreferencesPane(
      Context context, PreferencesPosition state, Runnable backAction) {
    super(context);
    this.state = state;
    page = state.page();

    setOrientation(VERTICAL);
    setBackgroundColor(context.getColor(R.color.mml_background));
    setFocusableInTouchMode(true);

    LinearLayout header = new LinearLayout(context);
    header.setOrientation(HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    Button back = flatButton("Back");
    // The back label names the destination, which depends on whether this is the overview page or
    // a subpage.
    back.setContentDescription(page == PreferencesPosition.Page.OVERVIEW
        ? "Back to Current Session" : "Back to MML preferences");
    back.setOnClickListener(view -> backAction.run());
    header.addView(back, new LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView title = label(page.title(), 22, true);
    title.setAccessibilityHeading(true);
    header.addView(title, new LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    addView(header, new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    View rule = new View(context);
    rule.setBackgroundColor(context.getColor(R.color.mml_rule));
    addView(rule, new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

    content = new LinearLayout(context);
    content.setOrientation(VERTICAL);
    content.setPadding(dp(8), dp(4), dp(8), dp(20));
    content.setFocusableInTouchMode(true);
    scroll = new AnchoredScroll(context);
    scroll.setFillViewport(true);
    scroll.addView(content, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    addView(scroll, new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // The remembered anchor for this page waits for the first layout pass, when rows have real
    // tops and heights.
    scroll.pending = state.anchor(page);
    // The pane itself is focusable in touch mode and takes initial focus.
    requestFocus();
  }

  public boolean isRefreshing() { return refreshing; }
  public ScrollView scrollView() { return scroll; }
  public View row(String key) { return rows.get(key); }

  public TextView heading(String key, String text) {
    TextView view = label(text, 16, true);
    view.setPadding(dp(12), dp(20), dp(12), dp(6));
    view.setAccessibilityHeading(true);
    addRow(key, view);
    return view;
  }

  public TextView note(String key, Supplier<String> text) {
    // Starts empty; its binding hides the row while the supplier returns null or empty text, so it
    // takes no space until refresh supplies content.
    TextView view = label("", 15, false);
    addRow(key, view);
    bind(() -> {
      String value = text.get();
      updateText(view, value);
      view.setVisibility(value == null || value.isEmpty() ? GONE : VISIBLE);
    });
    return view;
  }

  public Button action(
      String key, String title, Supplier<String> detail, Runnable onClick) {
    Button view = flatButton(title);
    addRow(key, view);
    view.setOnClickListener(ignored -> onClick.run());
    // A null detail supplier is treated as empty detail, so the caption is the title alone.
    bind(() -> updateText(view, caption(
        title, detail == null ? "" : detail.get())));
    return view;
  }

  public CheckBox toggle(
      String key, String title, String summary, BooleanSupplier getter,
      Consumer<Boolean> setter) {
    CheckBox view = new CheckBox(getContext());
    view.setText(caption(title, summary));
    view.setTextSize(18);
    view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    view.setTextColor(getContext().getColor(R.color.mml_primary));
    view.setMinHeight(dp(56));
    view.setPadding(dp(10), dp(10), dp(10), dp(10));
    view.setSingleLine(false);
    addRow(key, view);
    // Initial state is set before the listener is attached, so it never reaches the setter.
    view.setChecked(getter.getAsBoolean());
    view.setOnCheckedChangeListener((ignored, checked) -> {
      if (!refreshing) setter.accept(checked);
    });
    bind(() -> view.setChecked(getter.getAsBoolean()));
    return view;
  }

  /**
   * Null and repeated keys are rejected because keys identify rows for anchors and row lookups;
   * the key is also stored as the view tag.
   */
  public void addRow(String key, View view) {
    if (key == null || rows.containsKey(key)) {
      throw new IllegalArgumentException("Duplicate settings row: " + key);
    }
    rows.put(key, view);
    view.setTag(key);
    content.addView(view, new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public void bind(Runnable binding) { bindings.add(binding); }

  /**
   * Re-entrant calls made from inside a binding return at once. Position is captured before
   * bindings change row text or visibility; the finally block clears the flag even if a binding
   * throws, though refreshed then stays as it was.
   */
  public void refresh() {
    if (refreshing) return;
    preservePositionForLayout();
    refreshing = true;
    try {
      for (Runnable binding : bindings) binding.run();
    } finally {
      refreshing = false;
    }
    refreshed = true;
    scroll.requestLayout();
  }

  /**
   * Captures only when no anchor is pending, so an anchor not yet applied is kept; the layout
   * request makes onLayout apply it after row sizes change.
   */
  public void preservePositionForLayout() {
    if (refreshed && scroll.pending == null) {
      scroll.pending = capture();
    }
    scroll.requestLayout();
  }

  public void remember() {
    // A pending anchor wins because it has not reached the screen yet, so the live scroll position
    // would not reflect it.
    state.remember(page, scroll.pending != null ? scroll.pending : capture());
  }

  /**
   * Chooses the first row in insertion order that is shown, has height and ends below the viewport
   * top. Example: scrollY 300, row top 260, bottom 340 gives offset -40; if text above later
   * pushes that row to top 400, resolve returns 440, keeping the same part of the row at the top.
   */
  private PreferencesPosition.Anchor capture() {
    int scrollY = scroll.getScrollY();
    for (Map.Entry<String, View> entry : rows.entrySet()) {
      View row = entry.getValue();
      if (row.getVisibility() != GONE && row.getHeight() > 0
          && row.getBottom() > scrollY) {
        return new PreferencesPosition.Anchor(
            entry.getKey(), row.getTop() - scrollY, scrollY);
      }
    }
    // With no qualifying row, only the raw scroll position is kept, which resolve uses when the
    // row is not ready.
    return new PreferencesPosition.Anchor("", 0, scrollY);
  }

  /**
   * Headings are bold in the primary color; other labels are normal weight in the secondary color.
   */
  private TextView label(String text, int size, boolean heading) {
    TextView view = new TextView(getContext());
    view.setText(text);
    view.setTextSize(size);
    view.setTypeface(Typeface.DEFAULT, heading ? Typeface.BOLD : Typeface.NORMAL);
    view.setTextColor(getContext().getColor(
        heading ? R.color.mml_primary : R.color.mml_secondary));
    view.setPadding(dp(12), dp(8), dp(12), dp(8));
    return view;
  }

  private Button flatButton(String title) {
    Button view = new Button(getContext());
    view.setText(title);
    view.setTextSize(18);
    view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    view.setTextColor(getContext().getColor(R.color.mml_primary));
    view.setAllCaps(false);
    view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    view.setSingleLine(false);
    view.setEllipsize(null);
    view.setMinHeight(dp(56));
    view.setMinimumHeight(dp(56));
    view.setMinWidth(0);
    view.setMinimumWidth(0);
    view.setPadding(dp(12), dp(10), dp(12), dp(10));
    // The theme's selectable background gives a touch highlight instead of a raised button; if the
    // attribute does not resolve, the platform Button background stays.
    TypedValue typedValue = new TypedValue();
    if (getContext().getTheme().resolveAttribute(
            android.R.attr.selectableItemBackground, typedValue, true)
        && typedValue.resourceId != 0) {
      view.setBackgroundResource(typedValue.resourceId);
    }
    return view;
  }

  /**
   * Returns the title alone when detail is empty; otherwise title and detail on separate lines,
   * with spans starting after the newline. The detail is drawn at 0.8333 of the size in the
   * secondary color, so an 18sp title gives 15sp detail.
   */
  private CharSequence caption(String title, String detail) {
    if (detail == null || detail.isEmpty()) return title;
    android.text.SpannableString text =
        new android.text.SpannableString(title + "\n" + detail);
    text.setSpan(new RelativeSizeSpan(0.8333333f), title.length() + 1,
        text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(new android.text.style.ForegroundColorSpan(
            getContext().getColor(R.color.mml_secondary)),
        title.length() + 1, text.length(),
        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return text;
  }

  /**
   * Skips setText when content is unchanged, so refresh does not touch rows whose values stayed
   * the same; null becomes empty text.
   */
  private static void updateText(TextView view, CharSequence text) {
    if (!TextUtils.equals(view.getText(), text)) {
      view.setText(text == null ? "" : text);
    }
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /** ScrollView that applies the pending anchor on the next layout pass. */
  private final class AnchoredScroll extends ScrollView {
    /**
     * Anchor waiting for the next layout; null means layout leaves the scroll position alone.
     */
    private PreferencesPosition.Anchor pending;

    AnchoredScroll(Context context) { super(context); }

    @Override
    protected void onLayout(
        boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // Cleared before use so each anchor is applied at most once. The row's top is used only when
      // the row is shown with a height, otherwise the saved raw scroll position.
      PreferencesPosition.Anchor anchor = pending;
      pending = null;
      if (anchor == null) return;
      View child = rows.get(anchor.key);
      boolean rowReady = child != null && child.getVisibility() != GONE
          && child.getHeight() > 0;
      scrollTo(0, anchor.resolve(rowReady ? child.getTop() : 0, rowReady));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      // Any touch, key, wheel scroll or accessibility action drops a waiting anchor so it cannot
      // jump the list after the user has moved it.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN
          || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        pending = null;
      }
      return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) pending = null;
      return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) pending = null;
      return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean performAccessibilityAction(int action, android.os.Bundle args) {
      pending = null;
      return super.performAccessibilityAction(action, args);
    }

    @Override
    protected void onDetachedFromWindow() {
      // A detached view drops its anchor; the page's position survives only through remember.
      pending = null;
      super.onDetachedFromWindow();
    }
  }

  /**
   * Writes the current page, the retention text and, for every page, the anchor key, offset and
   * raw scroll; restore reads the same keys back.
   */
  public static void save(PreferencesPosition state, Bundle out) {
    out.putString(STATE_PREFIX + "page", state.page().name());
    out.putString(STATE_PREFIX + "days", state.retentionDays());
    for (PreferencesPosition.Page page : PreferencesPosition.Page.values()) {
      PreferencesPosition.Anchor anchor = state.anchor(page);
      String prefix = STATE_PREFIX + page.name();
      out.putString(prefix + ".key", anchor.key);
      out.putInt(prefix + ".offset", anchor.offset);
      out.putInt(prefix + ".y", anchor.scrollY);
    }
  }

  public static void restore(PreferencesPosition state, Bundle saved) {
    // A null bundle leaves state untouched.
    if (saved == null) return;
    // Missing keys become the overview page through fromName, empty text and zero offsets.
    state.setPage(PreferencesPosition.Page.fromName(saved.getString(STATE_PREFIX + "page")));
    state.setRetentionDays(saved.getString(STATE_PREFIX + "days", ""));
    for (PreferencesPosition.Page page : PreferencesPosition.Page.values()) {
      String prefix = STATE_PREFIX + page.name();
      state.remember(page, new PreferencesPosition.Anchor(
          saved.getString(prefix + ".key", ""),
          saved.getInt(prefix + ".offset", 0),
          saved.getInt(prefix + ".y", 0)));
    }
  }
}
