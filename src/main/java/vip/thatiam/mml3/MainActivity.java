/*
 * Runs a full-screen home activity that switches between three screens: a list of log records, a
 * grid of launchable apps, and a settings page. Every screen switch goes through base(), which
 * rebuilds the root view and resets the state the Log screen shares (rows, footer, observer,
 * generation). Log pages arrive asynchronously from Logger.page; a generation counter bumped by
 * each load, pause, screen change or detail dialog makes older results count as stale, and
 * refreshPending coalesces reload requests made while one is in flight. Tapping a row opens a
 * full-screen detail dialog that pauses loading until it is dismissed. Horizontal swipes over the
 * list preview the window brightness and then write the system brightness.
 */
package vip.thatiam.mml3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Implements Logger.Observer so Logger can call changed(), but it is registered only while the Log
 * screen is showing, the activity is visible and no detail dialog is open.
 */
public final class MainActivity extends Activity implements Logger.Observer {
  /**
   * Request codes passed to startActivityForResult and requestPermissions; only PICK_FOLDER and
   * REMINDER_PERMISSION are checked in the result callbacks.
   */
  private static final int PICK_FOLDER = 10;
  private static final int REMINDER_PERMISSION = 11;
  private static final int HOME_ROLE = 12;
  /**
   * Rows of the page currently shown, read directly by LogAdapter; emptied on pause and whenever
   * the Log screen is left or rebuilt.
   */
  private final ArrayList<LogStore.Row> rows = new ArrayList<>();
  private Logger logger;
  /**
   * True shows the Notifications view and false the Full view; it survives activity recreation
   * through the saved instance state.
   */
  private boolean notificationsOnly = true;
  /**
   * Text of the extra last list row; the empty string means the list has no footer row.
   */
  private String archiveFooter = "";
  private ListView logList;
  private LogAdapter logAdapter;
  private LinearLayout root;
  /**
   * These three references are non-null only while Settings is the current screen; base() clears
   * them on any other screen.
   */
  private ScrollView settingsScroll;
  private LinearLayout settingsContent;
  private LinearLayout settingsSizes;
  /**
   * True from a settings rebuild until its first layout pass has scrolled back, so positions are
   * not recorded from a half-built view tree.
   */
  private boolean restoringSettings;
  /**
   * Index of a child of settingsContent, and that child's top minus the scroll position, used to
   * put Settings back at the same place after a rebuild.
   */
  private int settingsAnchor;
  private int settingsOffset;
  /**
   * Set after another app was launched; the next onResume or home intent consumes it and shows the
   * Log afresh.
   */
  private boolean returnToLog;
  /**
   * Records that a load was requested while another was in flight; the running load's callback
   * starts a new one.
   */
  private boolean refreshPending;
  /**
   * Asks the next load to request the archive footer too; it is restored after a failed load so
   * that the retry includes it.
   */
  private boolean refreshArchive;
  /**
   * One of "Log", "Settings" or "Apps"; onResume, onBackPressed, load and the touch handling
   * branch on it.
   */
  private String screen = "Log";
  /**
   * The screen Settings was opened from, so Back returns to Apps or otherwise to Log.
   */
  private String settingsReturn = "Log";
  /**
   * Non-null exactly while a detail dialog is open; load() and detail() do nothing while it is
   * set.
   */
  private Dialog detailDialog;
  private int bg, fg;
  private float font;
  private boolean loading;
  private boolean visible;
  /**
   * Incremented on each load, pause, screen change and detail dialog; a page callback whose
   * captured value no longer matches is ignored.
   */
  private int generation;
  /**
   * Swipe gesture state: tracking while a touch that began over the list may still become a swipe,
   * swiping once it is a brightness swipe, canceledSwipe while the remaining events of an aborted
   * swipe are being consumed.
   */
  private boolean tracking, swiping, canceledSwipe;
  private float downX, downY;
  /**
   * System brightness (0-255 scale) read when a swipe starts; brightness() adds the swipe distance
   * to it.
   */
  private int startingBrightness;

  @Override
  public void onCreate(Bundle instance) {
    super.onCreate(instance);
    // A logging session starts on every creation, including recreation after a configuration
    // change.
    logger = Logger.get(this);
    logger.startSession();
    // The mode defaults to Notifications unless a saved state says otherwise.
    if (instance != null) notificationsOnly = instance.getBoolean("notifications", true);
    // visible is still false here, so showLog only builds the views; the first load happens in
    // onResume.
    showLog();
    systemBars(getWindow());
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    out.putBoolean("notifications", notificationsOnly);
    super.onSaveInstanceState(out);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restores reminders on every resume; the null callback means neither the result nor an error
    // is reported.
    Reminders.submit(this, Reminders::restore, null);
    visible = true;
    systemBars(getWindow());
    if (returnToLog) {
      returnToLog = false;
      // Coming back from a launched app shows the Log in Notifications mode.
      showLog();
    } else if ("Log".equals(screen)) {
      // When a detail dialog is open, loading stays suspended; otherwise the observer is
      // registered again and a full load including the archive starts.
      if (detailDialog == null) {
        refreshArchive = true;
        logger.setObserver(this);
        load();
      }
    } else if ("Settings".equals(screen)) showSettings();
    else if ("Apps".equals(screen)) showApps();
  }

  @Override
  protected void onPause() {
    // Visibility is cleared first so that callbacks arriving during or after the pause see the
    // activity as hidden.
    visible = false;
    closeDetail();
    logger.clearObserver(this);
    // Bumping generation makes any page that is still loading count as stale, and the cached rows
    // are dropped until the next resume.
    generation++;
    refreshPending = false;
    rows.clear();
    archiveFooter = "";
    if (logAdapter != null) logAdapter.notifyDataSetChanged();
    // An unfinished brightness swipe must not leave its preview level on the window.
    if (swiping) resetBrightnessPreview();
    tracking = swiping = canceledSwipe = false;
    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // A home intent while the activity is already running, for example the home button pressed
    // again.
    if (intent.hasCategory(Intent.CATEGORY_HOME)) {
      // A rebuild is needed when anything differs from the default Log in Notifications mode; if
      // the default view is already showing and visible, only the data is reloaded, archive
      // included.
      boolean freshHome = returnToLog
          || !notificationsOnly || !"Log".equals(screen) || detailDialog != null;
      returnToLog = false;
      notificationsOnly = true;
      if (freshHome) showLog();
      else if (visible) {
        refreshArchive = true;
        load();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // On the default Log screen in Notifications mode nothing happens and super is not called, so
    // Back never leaves this activity.
    if ("Settings".equals(screen)) closeSettings();
    else if (!"Log".equals(screen) || !notificationsOnly) {
      notificationsOnly = true;
      showLog();
    }
  }

  /**
   * Converts density-independent pixels to pixels, rounded; for example at density 2.75, dp(48)
   * gives 132.
   */
  private int dp(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

  private void palette() {
    // Colours and text size are read from preferences each time a screen is built, so Settings
    // changes apply on the next rebuild.
    boolean inverse = logger.prefs.getBoolean("inverse", false);
    bg = Color.parseColor(inverse ? "#B0B0B0" : "#101010");
    fg = Color.parseColor(inverse ? "#101010" : "#B0B0B0");
    // Clamps the stored size to 12-30 sp; a stored 40 becomes 30 and 8 becomes 12.
    font = Math.max(12, Math.min(30, logger.prefs.getFloat("font", 16)));
  }

  /**
   * Forces black, visible system bars with light icons (the light-bar appearance flags cleared)
   * and no fullscreen; each setting is changed only when it differs, to avoid needless window
   * updates.
   */
  private static void systemBars(Window window) {
    if (window == null) return;
    if (window.getStatusBarColor() != Color.BLACK) window.setStatusBarColor(Color.BLACK);
    if (window.getNavigationBarColor() != Color.BLACK) window.setNavigationBarColor(Color.BLACK);
    if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    WindowInsetsController controller = window.getInsetsController();
    if (controller == null) return;
    int appearance = controller.getSystemBarsAppearance();
    if ((appearance & (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)) != 0) {
      controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
    if (controller.getSystemBarsBehavior() != WindowInsetsController.BEHAVIOR_DEFAULT) {
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
    }
    // Show the system bars unless they are known to be visible already.
    WindowInsets insets = window.getDecorView().getRootWindowInsets();
    if (insets == null || !insets.isVisible(WindowInsets.Type.systemBars())) {
      controller.show(WindowInsets.Type.systemBars());
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) systemBars(getWindow());
  }

  /**
   * Builds a bold label in the current foreground colour; setTextSize with a float takes sp.
   */
  private TextView text(String value, float size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(fg);
    view.setTextSize(size);
    view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setPadding(dp(8), dp(5), dp(8), dp(5));
    return view;
  }

  private GradientDrawable outline(int fill, int line) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setStroke(dp(1), line);
    return drawable;
  }

  /**
   * A primary control is filled with fg and outlined with bg, a secondary one the reverse;
   * pressing swaps fill and outline.
   */
  private StateListDrawable controlBackground(boolean primary) {
    int accent = primary ? fg : bg;
    int activeFill = primary ? bg : fg;
    StateListDrawable drawable = new StateListDrawable();
    // The disabled outline is the channel-wise average of bg and fg; with the dark palette
    // (16+176)/2 = 96 gives a mid grey.
    int disabled = Color.rgb(
        (Color.red(bg) + Color.red(fg)) / 2,
        (Color.green(bg) + Color.green(fg)) / 2,
        (Color.blue(bg) + Color.blue(fg)) / 2);
    // StateListDrawable uses the first matching state set, so disabled must precede pressed and
    // the empty set must come last as the fallback.
    drawable.addState(new int[]{-android.R.attr.state_enabled}, outline(accent, disabled));
    drawable.addState(new int[]{android.R.attr.state_pressed}, outline(activeFill, accent));
    drawable.addState(new int[]{}, outline(accent, activeFill));
    return drawable;
  }

  /**
   * Text colours follow the same state order as controlBackground: mid grey when disabled, the
   * fill colour of the unpressed state when pressed, and otherwise the outline colour so text
   * contrasts with the fill.
   */
  private ColorStateList controlText(boolean primary) {
    int accent = primary ? fg : bg;
    int activeText = primary ? bg : fg;
    int[][] states = {new int[]{-android.R.attr.state_enabled},
                      new int[]{android.R.attr.state_pressed},
                      new int[]{}};
    return new ColorStateList(states, new int[]{
        Color.rgb((Color.red(bg) + Color.red(fg)) / 2,
                  (Color.green(bg) + Color.green(fg)) / 2,
                  (Color.blue(bg) + Color.blue(fg)) / 2),
        accent, activeText});
  }

  private Button button(String label, Runnable action) {
    return button(label, action, false);
  }

  // Buttons draw their own state colours; tinting and state animation are cleared.
  private Button button(String label, Runnable action, boolean selectedColors) {
    Button view = new Button(this);
    view.setAllCaps(false);
    view.setText(label);
    view.setTextSize(font);
    view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setTextColor(controlText(selectedColors));
    // Without clearing the theme's tint, the state list background would be recoloured.
    view.setBackgroundTintList(null);
    view.setBackground(controlBackground(selectedColors));
    view.setStateListAnimator(null);
    view.setMinimumHeight(dp(48));
    view.setMinHeight(dp(48));
    view.setPadding(dp(8), dp(8), dp(8), dp(8));
    // Callers that need the Button itself (Delete, Notify) pass an empty action and replace this
    // listener afterwards.
    view.setOnClickListener(clicked -> action.run());
    return view;
  }

  /**
   * Every screen is a fresh view tree; this resets shared state and installs an empty vertical
   * root that the caller then fills.
   */
  private void base(String name) {
    closeDetail();
    screen = name;
    // Dropping the settings views makes rememberSettingsPosition and any pending restore listener
    // ignore the old hierarchy.
    if (!"Settings".equals(name)) {
      settingsScroll = null;
      settingsContent = null;
      settingsSizes = null;
      restoringSettings = false;
    }
    // Results of a load started on the previous screen become stale.
    generation++;
    refreshPending = false;
    // Leaving the Log releases the list and its data; returning to it while visible re-registers
    // the observer.
    if (!"Log".equals(name)) {
      logger.clearObserver(this);
      rows.clear();
      archiveFooter = "";
      logList = null;
      logAdapter = null;
    } else if (visible) {
      logger.setObserver(this);
    }
    palette();
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(bg);
    root.setPadding(dp(4), dp(4), dp(4), dp(4));
    setContentView(root);
  }

  private LinearLayout bar() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    return layout;
  }

  /**
   * Zero width with weight 1 gives every button added this way an equal share of the row.
   */
  private void weight(LinearLayout layout, Button button) {
    layout.addView(button, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
  }

  // Holding this button opens Settings.
  private void settingsLongPress(Button button) {
    button.setOnLongClickListener(view -> {
      openSettings();
      return true;
    });
  }

  private void footer() {
    // Settings has only a Back button; Log and Apps each get a button that switches to the other
    // and opens Settings on long press.
    if ("Settings".equals(screen)) {
      root.addView(button("Back", this::closeSettings));
      return;
    }
    boolean logScreen = "Log".equals(screen);
    Button action = button(logScreen ? "Apps" : "Logs",
        logScreen ? this::showApps : this::showLog, true);
    action.setContentDescription((logScreen ? "Apps" : "Logs") + ". Hold for Settings.");
    settingsLongPress(action);
    root.addView(action);
  }

  private void openSettings() {
    // Settings always opens at the top; only re-renders of Settings itself keep the scroll
    // position.
    settingsReturn = screen;
    settingsAnchor = 0;
    settingsOffset = 0;
    showSettings();
  }

  private void closeSettings() {
    if ("Apps".equals(settingsReturn)) showApps();
    else showLog();
  }

  private void showLog() {
    base("Log");
    // Tapping the mode button flips between Notifications and Full and rebuilds the whole Log
    // screen.
    Button mode = button(notificationsOnly ? "Notifications" : "Full", () -> {
      notificationsOnly = !notificationsOnly;
      showLog();
    }, true);
    settingsLongPress(mode);
    mode.setContentDescription(notificationsOnly
        ? "Notifications view. Switch to Full. Hold for Settings."
        : "Full view. Switch to Notifications. Hold for Settings.");
    root.addView(mode);
    logList = new ListView(this);
    logList.setDivider(new ColorDrawable(fg));
    logList.setDividerHeight(dp(1));
    logList.setCacheColorHint(bg);
    logAdapter = new LogAdapter();
    // The new page is loaded from scratch, archive footer included.
    rows.clear();
    archiveFooter = "";
    refreshArchive = true;
    logList.setAdapter(logAdapter);
    logList.setOnItemClickListener((parent, item, position, id) -> {
      // The footer sits at index rows.size() and is not a row, so this bound keeps taps on it from
      // opening a detail.
      if (position >= 0 && position < rows.size()) detail(rows.get(position));
    });
    // Zero height with weight 1 lets the list take all space between the mode button and the
    // footer button.
    root.addView(logList, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    footer();
    if (visible) load();
  }

  private void load() {
    // Loads only while the Log screen is visible and no detail is open; the resume, dismiss and
    // home paths call load again later.
    if (!visible || !"Log".equals(screen) || detailDialog != null) return;
    // Only one page request runs at a time; later requests just mark a pending reload that the
    // running callback starts.
    if (loading) {
      refreshPending = true;
      return;
    }
    // The mode and archive flag are captured now, so a later toggle cannot mix into this request.
    int current = ++generation;
    boolean mode = notificationsOnly;
    loading = true;
    refreshPending = false;
    boolean includeArchive = refreshArchive;
    refreshArchive = false;
    logger.page(mode, includeArchive, (page, error) -> {
      loading = false;
      // Any pause, screen change, detail dialog or newer load since this request began makes the
      // result stale.
      boolean stale = current != generation || !visible
          || !"Log".equals(screen) || detailDialog != null;
      if (stale) {
        if (refreshPending) load();
        return;
      }
      if (error != null) {
        // A failed load with the archive puts the archive request back so that the next load
        // retries it.
        refreshArchive |= includeArchive;
        if (refreshPending) load();
        return;
      }
      // Skip the UI update when the page has not changed.
      if (rows.equals(page.rows) && archiveFooter.equals(page.archiveFooter)) {
        if (refreshPending) load();
        return;
      }
      // Before the data changes, records what is at the top of the viewport: nothing (list at the
      // top), a row, or the archive footer.
      int first = logList.getFirstVisiblePosition();
      View child = logList.getChildAt(0);
      int top = child == null ? 0 : child.getTop();
      // atTop is true with no children, or when item 0 is first and not scrolled above the list
      // padding.
      boolean atTop = child == null || (first <= 0 && top >= logList.getPaddingTop());
      LogStore.Row anchor = atTop || first >= rows.size() ? null : rows.get(first);
      boolean anchorFooter = !atTop && first == rows.size() && !archiveFooter.isEmpty();
      rows.clear();
      rows.addAll(page.rows);
      archiveFooter = page.archiveFooter;
      logAdapter.notifyDataSetChanged();
      // When the anchor row is still present the list scrolls so it keeps its pixel offset; for
      // example a row first at index 5 with top -20 that moves to index 8 is selected at 8 with
      // -20.
      int stableIndex = anchor == null ? -1 : rows.indexOf(anchor);
      if (stableIndex >= 0) logList.setSelectionFromTop(stableIndex, top);
      else if (anchorFooter && !archiveFooter.isEmpty()) {
        // The footer was on top and still exists; it stays at the same offset.
        logList.setSelectionFromTop(rows.size(), top);
      } else if (anchor != null) {
        // The first visible row is gone; show the nearest position in the new
        // page at the top of the viewport.
        logList.setSelectionFromTop(page.positionFor(anchor), 0);
      } else if (anchorFooter && !rows.isEmpty()) {
        // The archive footer is gone; keep the last row in view.
        logList.setSelection(rows.size() - 1);
      } else logList.setSelection(0);
      // Every path that completes a load checks for a pending reload so no change notification is
      // lost.
      if (refreshPending) load();
    });
  }

  @Override
  public void changed() { load(); }

  /**
   * The field is cleared before dismissing so the dismiss listener sees a different dialog and
   * does not restart loading; callers handle observation themselves.
   */
  private void closeDetail() {
    Dialog dialog = detailDialog;
    detailDialog = null;
    if (dialog != null) dialog.dismiss();
  }

  private void detail(LogStore.Row row) {
    // Only one detail dialog at a time, and only on the visible Log screen.
    if (detailDialog != null || !visible || !"Log".equals(screen)) return;
    LogRecord record = row.record;
    boolean notification = "NOTIFICATION".equals(record.kind);
    Dialog dialog = new Dialog(this, R.style.LogViewerTheme);
    // Only Back or an action closes the detail.
    dialog.setCanceledOnTouchOutside(false);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(bg);
    layout.setPadding(dp(4), dp(4), dp(4), dp(4));
    LinearLayout actions = bar();
    if (record.canDelete()) {
      Button delete = button("Delete", () -> {});
      delete.setOnClickListener(view -> {
        // The button stays disabled while deleting so the same entry is not deleted twice; it is
        // re-enabled only on failure.
        delete.setEnabled(false);
        logger.deleteEntry(row, error -> {
          // The result is ignored when the dialog was closed or the activity hidden in the
          // meantime.
          if (detailDialog != dialog || !visible) return;
          // Dismissing runs the dismiss listener, which resumes observing and reloads the Log.
          if (error == null) dialog.dismiss();
          else {
            delete.setEnabled(true);
            message(error);
          }
        });
      });
      weight(actions, delete);
    }
    if (record.canNotify()) {
      Button reminder = button("Notify", () -> {});
      // The button stays disabled until Reminders reports whether this row's tag is already
      // stored.
      reminder.setEnabled(false);
      weight(actions, reminder);
      Reminders.submit(this, store -> store.contains(row.tag()), (pinned, error) -> {
        if (detailDialog != dialog || !visible) return;
        if (error != null) {
          message(error);
          return;
        }
        // A stored tag makes the button offer Unnotify; otherwise it offers Notify.
        boolean nextPinned = !pinned;
        reminder.setText(nextPinned ? "Notify" : "Unnotify");
        reminder.setEnabled(true);
        reminder.setOnClickListener(view -> {
          reminder.setEnabled(false);
          Reminders.submit(this,
              store -> nextPinned ? store.pin(row) : store.remove(row.tag()), (posted, persistError) -> {
                if (detailDialog != dialog || !visible) return;
                if (persistError != null) {
                  reminder.setEnabled(true);
                  message(persistError);
                  return;
                }
                dialog.dismiss();
                // After pinning, a false result leads either to a notification permission request
                // or to a message about enabling notifications.
                if (nextPinned && !posted) {
                  if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                      != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REMINDER_PERMISSION);
                  } else {
                    message("Reminder saved. Enable MML notifications and the Log reminders channel to show it.");
                  }
                }
              });
        });
      });
    }
    layout.addView(actions);
    // Null for an empty package name, this app's own package, or a package without a launcher
    // entry.
    Intent launch = launchIntent(record.pkg);
    boolean launchable = launch != null;
    // Without a launch intent the package name is shown instead of a label.
    String app = launchable ? appLabel(record.pkg) : record.pkg;
    // A notification can be reopened only when a notification key was recorded.
    boolean openable = notification && !record.notificationKey.isEmpty();
    if (launchable) layout.addView(button("Open app", () -> {
      if (launchRecordedApp(record.pkg, app)) dialog.dismiss();
    }));
    String tapAction = "";
    if (openable) tapAction = "open notification";
    // For example a notification with a key from a launchable app labelled X gives "open
    // notification; otherwise launch X"; a notification with neither gives "Tap action: none", and
    // other records that cannot be launched get no tap line.
    if (launchable) tapAction += (tapAction.isEmpty() ? "launch " : "; otherwise launch ") + app;
    String action = notification || launchable ? "Tap action: " + (tapAction.isEmpty() ? "none" : tapAction) + "\n\n" : "";
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(bg);
    scroll.setFillViewport(true);
    TextView body = text(action + record.displayTime(true) + "\n" + record.displayKind()
        + (record.pkg.isEmpty() ? "" : "\n" + record.pkg) + "\n\n" + record.title
        + "\n\n" + record.body, font);
    body.setTextIsSelectable(true);
    if (notification || launchable) {
      // Set on a touch that began with text already selected or was a long press, so that the
      // click that follows is not treated as a tap action.
      final boolean[] selectionGesture = {false};
      body.setOnTouchListener((view, event) -> {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          selectionGesture[0] = body.hasSelection();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
            && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
          // Suppress the ordinary tap Android may synthesize after a released
          // long press on selectable text.
          selectionGesture[0] = true;
        }
        // Returning false leaves selection and click handling to the TextView.
        return false;
      });
      body.setOnClickListener(view -> {
        // The flag is reset on every click so it affects only one gesture.
        boolean consumed = selectionGesture[0] || body.hasSelection();
        selectionGesture[0] = false;
        if (consumed || detailDialog != dialog || !dialog.isShowing()) return;
        // Notifications try NotificationCapture.openOrLaunch with an app launch as fallback; other
        // records launch the app directly.
        boolean handled = notification
            ? NotificationCapture.openOrLaunch(record, () -> launchRecordedApp(record.pkg, app))
            : launchRecordedApp(record.pkg, app);
        // Close only after a target has been dispatched.
        if (handled) dialog.dismiss();
      });
    }
    scroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT));
    layout.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // Only the current dialog resumes loading; a dialog already replaced or closed by closeDetail
    // is ignored.
    dialog.setOnDismissListener(dismissed -> {
      if (detailDialog != dialog) return;
      detailDialog = null;
      if (visible && "Log".equals(screen)) {
        logger.setObserver(this);
        load();
      }
    });
    // The Log stops observing while the dialog is open, and bumping generation drops any page
    // still loading; the dismiss listener restarts both.
    detailDialog = dialog;
    logger.clearObserver(this);
    generation++;
    refreshPending = false;
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(bg));
      // No dimming and the window draws its own bar backgrounds, so systemBars can keep the bars
      // black over the dialog.
      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      systemBars(window);
    }
    try {
      dialog.show();
      // Make the dialog fill the screen once it is attached.
      if (window != null) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        systemBars(window);
      }
      if (notification || launchable) body.requestFocus();
    } catch (WindowManager.BadTokenException e) {
      closeDetail();
      if (visible && "Log".equals(screen)) {
        logger.setObserver(this);
        load();
      }
    }
  }

  // Match MainActivity's dark/light palette while retaining a platform dialog.
  private int dialogTheme() {
    return logger.prefs.getBoolean("inverse", false)
        ? android.R.style.Theme_Material_Light_Dialog_Alert
        : android.R.style.Theme_Material_Dialog_Alert;
  }

  private void message(String value) {
    // Showing a dialog on a finishing or destroyed activity would fail, so the message is dropped.
    if (isFinishing() || isDestroyed()) return;
    // The content is built from the app's own views so it follows the palette.
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setBackgroundColor(bg);
    content.addView(text(value, font));
    AlertDialog dialog = new AlertDialog.Builder(this, dialogTheme())
        .setView(content)
        .create();
    Button close = button("OK", dialog::dismiss);
    content.addView(close);
    try {
      dialog.show();
      if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(bg));
    } catch (WindowManager.BadTokenException ignored) {}
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Only a granted reminder permission reruns Reminders.restore, the same call made on every
    // resume.
    if (code == REMINDER_PERMISSION && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      Reminders.submit(this, Reminders::restore, null);
    }
  }

  private Intent launchIntent(String packageName) {
    if (packageName.isEmpty() || getPackageName().equals(packageName)) return null;
    try {
      return getPackageManager().getLaunchIntentForPackage(packageName);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private String appLabel(String packageName) {
    PackageManager manager = getPackageManager();
    try {
      return manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString();
    } catch (PackageManager.NameNotFoundException | RuntimeException e) {
      return packageName;
    }
  }

  // Resolve the launch intent again just before starting it.
  private boolean launchRecordedApp(String packageName, String label) {
    Intent intent = launchIntent(packageName);
    return intent != null && launchApp(intent, packageName, label);
  }

  private boolean launchApp(Intent intent, String packageName, String label) {
    try {
      // Failure shows a message and returns false, leaving the log and the return state unchanged.
      startActivity(intent);
    } catch (RuntimeException e) {
      message("Cannot launch this application.");
      return false;
    }
    // The next resume or home intent shows the Log in Notifications mode, and the launch is
    // recorded as a LAUNCH entry.
    returnToLog = true;
    notificationsOnly = true;
    logger.append(LogRecord.now("LAUNCH", packageName, label, ""));
    return true;
  }

  private void showApps() {
    base("Apps");
    PackageManager manager = getPackageManager();
    Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ArrayList<App> apps = new ArrayList<>();
    for (ResolveInfo item : manager.queryIntentActivities(probe, 0)) {
      // Entries without activity info and this app's own activities are left out.
      if (item.activityInfo == null || getPackageName().equals(item.activityInfo.packageName)) continue;
      apps.add(new App(item.loadLabel(manager).toString(), item.activityInfo.packageName, item.activityInfo.name));
    }
    // Sorted by label ignoring case, so "apple" and "Banana" come in alphabetical order.
    apps.sort(Comparator.comparing(app -> app.label, String.CASE_INSENSITIVE_ORDER));
    GridView grid = new GridView(this);
    grid.setNumColumns(GridView.AUTO_FIT);
    // Columns are at least 72 dp and grow with the text size: font 16 gives 83.2 dp, font 12 gives
    // 62.4 and so 72.
    grid.setColumnWidth(dp(Math.max(72, font * 5.2f)));
    grid.setHorizontalSpacing(dp(3));
    grid.setVerticalSpacing(dp(3));
    grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    grid.setAdapter(new BaseAdapter() {
      @Override public int getCount() { return apps.size(); }
      @Override public Object getItem(int position) { return apps.get(position); }
      @Override public long getItemId(int position) { return position; }
      @Override public View getView(int position, View reuse, ViewGroup parent) {
        TextView view = reuse instanceof TextView ? (TextView) reuse : text("", font);
        view.setText(apps.get(position).label);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(56));
        view.setLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            Math.max(dp(56), view.getLineHeight() * 2 + dp(18))));
        // Recycled cells keep the outline set when they were created.
        if (reuse == null) view.setBackground(outline(bg, fg));
        return view;
      }
    });
    grid.setOnItemClickListener((parent, item, position, id) -> {
      App selected = apps.get(position);
      // An explicit component with a new task and reset flags starts the chosen activity the way a
      // launcher would.
      launchApp(new Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER)
          .setComponent(new ComponentName(selected.pkg, selected.cls))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
          selected.pkg, selected.label);
    });
    grid.setOnItemLongClickListener((parent, item, position, id) -> {
      App selected = apps.get(position);
      try {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + selected.pkg)));
      } catch (RuntimeException e) {
        message("Application settings are unavailable.");
      }
      // Returning true consumes the long press so no launch follows it.
      return true;
    });
    root.addView(grid, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    footer();
  }

  // Remember an anchor child and its offset from the top of the viewport.
  // Nothing is recorded before layout or while a restore is pending.
  private void rememberSettingsPosition(View source) {
    if (settingsScroll == null || settingsContent == null
        || restoringSettings || !settingsScroll.isLaidOut()) return;
    int viewportTop = settingsScroll.getScrollY();
    int anchor = source == null ? -1 : settingsContent.indexOfChild(source);
    // Without a given child, anchor on the first one still visible.
    if (anchor < 0) {
      anchor = 0;
      // The bound i + 1 < count keeps the chosen anchor a valid index; for bottoms 100, 250, 400
      // and scroll 260, children 0 and 1 lie above the viewport, so the anchor is 2.
      for (int i = 0; i + 1 < settingsContent.getChildCount(); i++) {
        if (settingsContent.getChildAt(i).getBottom() <= viewportTop) anchor = i + 1;
        else break;
      }
    }
    settingsAnchor = anchor;
    // Negative when the anchor is partly scrolled off; in that example a top of 250 gives 250 -
    // 260 = -10.
    settingsOffset = settingsContent.getChildAt(anchor).getTop() - viewportTop;
  }

  private void restoreSettingsPosition(ScrollView scroll, LinearLayout content) {
    // Copied now so later recordings cannot change what this restore uses.
    int anchor = settingsAnchor;
    int offset = settingsOffset;
    restoringSettings = true;
    // Scroll back once the new hierarchy has been laid out.
    ViewTreeObserver observer = scroll.getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        // The listener runs once, on the first layout pass after the rebuild.
        scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // A newer render has replaced this scroll view, and it has its own restore.
        if (settingsScroll != scroll) return;
        // The clamp keeps the index valid if the new hierarchy has fewer children.
        int safeAnchor = Math.max(0, Math.min(anchor, content.getChildCount() - 1));
        // Top minus offset reproduces the old scroll position: 250 - (-10) = 260; it never scrolls
        // above 0.
        scroll.scrollTo(0, Math.max(0, content.getChildAt(safeAnchor).getTop() - offset));
        restoringSettings = false;
      }
    });
  }

  private void showSettings() {
    // A re-render of Settings, such as on resume, keeps the current position; coming from another
    // screen uses the anchor openSettings reset.
    if ("Settings".equals(screen)) rememberSettingsPosition(null);
    renderSettings();
  }

  private void renderSettings() {
    // Assigned before any child is added, so the buttons below can record positions against this
    // hierarchy.
    base("Settings");
    ScrollView scroll = new ScrollView(this);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(content);
    settingsScroll = scroll;
    settingsContent = content;
    content.addView(text("Display", font));
    content.addView(button("Invert colors", () -> {
      // Inverting recolours every view, so the page is rebuilt and scrolled back to where it was.
      rememberSettingsPosition(null);
      logger.prefs.edit().putBoolean("inverse", !logger.prefs.getBoolean("inverse", false)).apply();
      renderSettings();
    }));
    content.addView(text("Text size: " + (int) font + " sp", font));
    LinearLayout sizes = bar();
    settingsSizes = sizes;
    weight(sizes, button("Smaller", () -> setFont(font - 1)));
    weight(sizes, button("Larger", () -> setFont(font + 1)));
    content.addView(sizes);
    content.addView(text("Log storage", font));
    content.addView(button("Choose local log folder", this::pickFolder));
    content.addView(button("Log limits", this::showLimits));
    content.addView(button("Save pending log", () -> logger.save(error -> {
      if (visible) message(error == null ? "Pending log saved." : error);
    })));
    content.addView(text("Android permissions", font));
    content.addView(button("Notification access", () -> startActivity(new Intent(
        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))));
    // Opens the system screen for modifying system settings; the brightness swipe is ignored until
    // Settings.System.canWrite is true.
    content.addView(button("System brightness permission", () -> startActivity(new Intent(
        Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())))));
    content.addView(button("Reminder notification permission", () -> {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            REMINDER_PERMISSION);
      } else {
        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
      }
    }));
    content.addView(button("Use MML as home screen", () -> {
      RoleManager roles = getSystemService(RoleManager.class);
      if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME)
          && !roles.isRoleHeld(RoleManager.ROLE_HOME)) {
        startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_HOME), HOME_ROLE);
      } else {
        startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
      }
    }));
    content.addView(text("Reminders", font));
    content.addView(button("Clear reminders", () -> Reminders.submit(this, Reminders::clear, (removed, error) -> {
      if (error != null && visible) message(error);
    })));
    root.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    footer();
    // Added last so the restore runs after the whole page has been laid out.
    restoreSettingsPosition(scroll, content);
  }

  private EditText limitField(LinearLayout content, String label, int value, boolean zeroAllowed) {
    content.addView(text(label + (zeroAllowed ? "; 0 = Unlimited" : ""), font));
    EditText field = new EditText(this);
    field.setTextColor(fg);
    field.setTextSize(font);
    field.setSingleLine(true);
    // Number input without the signed flag, so a minus sign cannot be typed.
    field.setInputType(InputType.TYPE_CLASS_NUMBER);
    field.setText(Integer.toString(value));
    if (zeroAllowed) field.setHint("0 = Unlimited");
    content.addView(field);
    return field;
  }

  private void showLimits() {
    Retention.Limits current = LogStore.limits(logger.prefs);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(bg);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(layout);
    // The limits form is a scrollable custom view inside a platform alert dialog.
    layout.addView(text("When the Home memory budget is reached, only the oldest entries needed to fit new ones are saved. The previous saved log filename appears below the oldest Home entry. The oldest managed files expire at the total storage limit. Move backups outside this folder. Unsaved entries can be lost if Android stops MML without a shutdown notice.", font));
    EditText memory = limitField(layout, "Home log memory (64-4096 KiB)", current.memoryKib, false);
    EditText file = limitField(layout, "File size (64-65536 KiB)", current.fileKib, true);
    EditText total = limitField(layout, "Total log size (1-4096 MiB)", current.totalMib, true);
    AlertDialog dialog = new AlertDialog.Builder(this, dialogTheme()).setView(scroll).create();
    layout.addView(button("Cancel", dialog::dismiss));
    layout.addView(button("Save limits", () -> {
      try {
        // An empty or out-of-int-range field throws NumberFormatException, which leads to the same
        // range message.
        int proposedMemory = Integer.parseInt(memory.getText().toString());
        int proposedFile = Integer.parseInt(file.getText().toString());
        int proposedTotal = Integer.parseInt(total.getText().toString());
        Retention.Limits proposed = new Retention.Limits(proposedMemory, proposedFile,
            proposedTotal);
        // Require the accepted value to equal the validated value. This makes
        // the dialog's displayed ranges authoritative instead of silently
        // saving a clamped or normalized approximation.
        if (proposedMemory != proposed.memoryKib || proposedFile != proposed.fileKib
            || proposedTotal != proposed.totalMib) {
          throw new NumberFormatException();
        }
        // A second confirmation is needed because applying limits can delete files; cancelling it
        // leaves the limits dialog open with its values.
        new AlertDialog.Builder(this, dialogTheme())
            .setMessage("Apply limits now? Expired managed log files will be permanently deleted.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Apply", (ignored, choice) -> {
              // Preferences are written only after confirmation, then applyLimits acts on them.
              logger.prefs.edit().putInt("memory_kib", proposedMemory)
                  .putInt("file_kib", proposedFile).putInt("total_mib", proposedTotal).apply();
              dialog.dismiss();
              logger.applyLimits(error -> {
                if (error != null && visible) message(error);
              });
            })
            .show();
      } catch (NumberFormatException e) {
        message("Enter whole numbers in the displayed ranges. Only disk limits allow 0 for Unlimited.");
      }
    }));
    dialog.show();
  }

  private void setFont(float value) {
    // The same 12-30 range as palette(); pressing Larger at 30 clamps to 30, equals font and does
    // nothing.
    float clamped = Math.max(12, Math.min(30, value));
    if (clamped == font) return;
    // Anchors on the size buttons so they stay at the same screen position after the rebuild.
    rememberSettingsPosition(settingsSizes);
    logger.prefs.edit().putFloat("font", clamped).apply();
    renderSettings();
  }

  private void pickFolder() {
    // Asks for persistable read and write access to the whole chosen tree.
    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), PICK_FOLDER);
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Only a successful folder pick with a URI is handled; other request codes pass through.
    if (code != PICK_FOLDER || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (!LogStore.localTree(uri)) {
      message("Choose a folder on local device storage or SD card, not a cloud provider.");
      return;
    }
    // Both read and write grants must be present in the result; either alone is rejected.
    int flags = data.getFlags()
        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    if (flags != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
      message("Read and write access to the log folder is required.");
      return;
    }
    try {
      // The preference is written only after the permission has been retained, so a failure leaves
      // the previous folder in place.
      getContentResolver().takePersistableUriPermission(uri, flags);
      logger.prefs.edit().putString("folder", uri.toString()).apply();
      logger.applyLimits(error -> {
        if (error != null && visible) message(error);
      });
      // The session restarts so logging uses the new folder, and Settings is redrawn at its
      // current position.
      logger.startSession();
      showSettings();
    } catch (RuntimeException e) {
      message("Cannot retain permission for this folder.");
    }
  }

  // On the Log screen a horizontal swipe over the list previews and then sets
  // the system brightness; vertical drags keep scrolling the list.
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Other screens, or a Log without its list, get plain dispatch.
    if (!"Log".equals(screen) || logList == null) return super.dispatchTouchEvent(event);
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      int[] location = new int[2];
      logList.getLocationOnScreen(location);
      // Only a touch that starts inside the list's vertical bounds can become a swipe; raw screen
      // coordinates are used.
      tracking = event.getRawY() >= location[1]
          && event.getRawY() < location[1] + logList.getHeight();
      swiping = canceledSwipe = false;
      downX = event.getRawX();
      downY = event.getRawY();
    } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
      // A second finger ends tracking; if a swipe was running, its preview is undone.
      tracking = false;
      if (swiping) {
        resetBrightnessPreview();
        swiping = false;
        // A second finger cancels the swipe; the rest of the gesture is
        // consumed until all fingers are lifted.
        canceledSwipe = true;
        return true;
      }
      if (canceledSwipe) return true;
    } else {
      if (canceledSwipe) {
        // The aborted gesture is consumed until the last finger is lifted or the gesture is
        // cancelled.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) canceledSwipe = false;
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE && tracking) {
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        // Decide between scrolling and a brightness swipe.
        if (!swiping && Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
          tracking = false;
        }
        // A swipe needs to pass the slop horizontally and be more than 1.5 times as wide as tall;
        // dx 60 and dy 30 qualify, since 60 > 45.
        if (tracking && !swiping && Math.abs(dx) > slop
            && Math.abs(dx) > Math.abs(dy) * 1.5f) {
          // Without permission to write system settings the gesture stays an ordinary touch.
          if (!Settings.System.canWrite(this)) {
            tracking = false;
            return super.dispatchTouchEvent(event);
          }
          swiping = true;
          startingBrightness = Settings.System.getInt(getContentResolver(),
              Settings.System.SCREEN_BRIGHTNESS, 128);
          MotionEvent cancel = MotionEvent.obtain(event);
          cancel.setAction(MotionEvent.ACTION_CANCEL);
          // A synthetic cancel tells the list to drop its press and scroll handling for this
          // gesture.
          super.dispatchTouchEvent(cancel);
          cancel.recycle();
        }
        if (swiping) {
          int brightness = brightness(dx);
          WindowManager.LayoutParams attributes = getWindow().getAttributes();
          // The preview changes only this window's brightness; the system value is written on
          // release.
          attributes.screenBrightness = brightness / 255f;
          getWindow().setAttributes(attributes);
          return true;
        }
      } else if (event.getActionMasked() == MotionEvent.ACTION_UP
          || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        if (swiping) {
          // Only a release saves; a cancel just reverts the preview.
          if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            try {
              // Switching to manual mode keeps automatic brightness from overriding the stored
              // level; a false result from either write shows a message.
              boolean modeSaved = Settings.System.putInt(getContentResolver(),
                  Settings.System.SCREEN_BRIGHTNESS_MODE,
                  Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
              // Switch to manual brightness and store the new level.
              if (!Settings.System.putInt(getContentResolver(),
                  Settings.System.SCREEN_BRIGHTNESS,
                  brightness(event.getRawX() - downX)) || !modeSaved) {
                message("Android did not accept the brightness change.");
              }
            } catch (RuntimeException e) {
              message("Android did not accept the brightness change.");
            }
          }
          // The window override is removed in both cases so the window follows the system value
          // again.
          resetBrightnessPreview();
          swiping = false;
          tracking = false;
          return true;
        }
        tracking = false;
      }
    }
    return super.dispatchTouchEvent(event);
  }

  private void resetBrightnessPreview() {
    WindowManager.LayoutParams attributes = getWindow().getAttributes();
    // BRIGHTNESS_OVERRIDE_NONE hands the window brightness back to the system setting.
    attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    getWindow().setAttributes(attributes);
  }

  private int brightness(float dx) {
    // At least 1 so the division below cannot be by zero.
    float width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
    // A swipe over 70% of the screen width covers 254 steps; on a 1080-pixel screen, dx 378 adds
    // 378/756*254 = 127, so a start of 100 gives 227, clamped to 1-255.
    return Math.max(1, Math.min(255, Math.round(startingBrightness + dx / (width * 0.7f) * 254)));
  }

  private final class LogAdapter extends BaseAdapter {
    @Override public int getCount() {
      // One more item than rows when an archive footer exists.
      return rows.size() + (archiveFooter.isEmpty() ? 0 : 1);
    }
    @Override public Object getItem(int position) {
      return position < rows.size() ? rows.get(position) : archiveFooter;
    }
    @Override public long getItemId(int position) { return position; }
    /**
     * The footer cannot be selected or clicked; only record rows are enabled.
     */
    @Override public boolean isEnabled(int position) { return position < rows.size(); }
    @Override public boolean areAllItemsEnabled() { return false; }
    /**
     * Footer and record views have separate types so the list recycles each only into its own
     * kind.
     */
    @Override public int getViewTypeCount() { return 2; }
    @Override public int getItemViewType(int position) { return position < rows.size() ? 0 : 1; }
    @Override public View getView(int position, View reuse, ViewGroup parent) {
      // A recycled view keeps properties from its last use, so each branch sets every property it
      // relies on.
      TextView view = reuse instanceof TextView ? (TextView) reuse : text("", font);
      if (position == rows.size()) {
        view.setText(archiveFooter);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(8), dp(5), dp(8), dp(5));
        view.setIncludeFontPadding(true);
        view.setEllipsize(null);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT));
        return view;
      }
      LogRecord record = rows.get(position).record;
      view.setGravity(Gravity.CENTER_VERTICAL);
      view.setText(record.displayRow(notificationsOnly));
      view.setEllipsize(TextUtils.TruncateAt.END);
      // Rows in Notifications mode wrap to fit their text.
      if (notificationsOnly) {
        // Notification rows wrap to at most seven lines.
        view.setIncludeFontPadding(true);
        view.setPadding(dp(8), dp(5), dp(8), dp(5));
        view.setMinHeight(dp(48));
        view.setMaxLines(7);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT));
      } else {
        view.setIncludeFontPadding(false);
        int verticalPadding = dp(4);
        view.setPadding(dp(8), verticalPadding, dp(8), verticalPadding);
        // At least 1 so the line count is not computed from a zero height.
        int textHeight = Math.max(1, view.getLineHeight());
        // Full rows have a fixed height: at density 2 with a 40-pixel line, max(96, 40 + 16) = 96
        // pixels.
        int rowHeight = Math.max(dp(48), textHeight + verticalPadding * 2);
        view.setMinHeight(dp(48));
        view.setMaxLines(LogRecord.fullRowLines(font, rowHeight,
            verticalPadding * 2, textHeight));
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            rowHeight));
      }
      return view;
    }
  }

  /**
   * Launcher entry shown in the Apps grid; pkg and cls together name the explicit component to
   * start.
   */
  private static final class App {
    final String label;
    final String pkg;
    final String cls;

    App(String label, String pkg, String cls) {
      this.label = label;
      this.pkg = pkg;
      this.cls = cls;
    }
  }
}
