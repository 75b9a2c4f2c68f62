/*
 * Plays the Android system around the app under Robolectric. boot starts StandInServer, points the
 * app's URL properties at it, grants permissions, installs content providers and launches the
 * launcher activity. Each exec command acts on the top window; settle then idles the main looper,
 * runs started services, launches started activities and finishes finishing ones until no work is
 * left. Activities sit in a list of controllers used as a back stack, with a map from each
 * activity to its caller, intent and request code, so a result reaches onActivityResult when the
 * activity finishes. boot must run before any other call, and close stops the server.
 */
package device;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.io.*;
import java.nio.file.Files;
import java.time.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.*;
import standin.StandInServer;

/**
 * The phone: plays the Android system for the app, starts the stand-in server, launches the launcher activity
 * and drives it by a script, printing the screen after every line. The tests drive it the same way.
 * mvn -q test -Dtest=Device -Ddevice.script=FILE
 * Script lines: tap ID|TEXT · type ID TEXT · menu ID|TITLE|up · back · wait SECONDS · gps LAT LNG · pick FILE
 *               · shot FILE.png · rotate · # comment; $sms and $mail stand for the code in the last SMS or e-mail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
  /** Robolectric's ShadowResultReceiver calls onReceiveResult at once on the sender's thread; run Android's send(): post to the Handler. */
  @Implements(ResultReceiver.class)
  public static class PostingResultReceiver {
    /**
     * The ResultReceiver whose send this shadow replaces.
     */
    @RealObject ResultReceiver real;
    @Implementation protected void send(int code, Bundle data) { reflector(Real.class, real).send(code, data); }
    @ForType(ResultReceiver.class) interface Real { @Direct void send(int code, Bundle data); }
  }

  private static final String APP = "com.galsalin";
  /**
   * Back stack of activity controllers; the last element is the top activity.
   */
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  /**
   * Keyed by the Activity instance, so a recreation must move its entry to the new instance (see
   * recreate).
   */
  private final Map<Activity, Object[]> requests = new HashMap<>(); // started activity -> {caller, intent, requestCode}
  /**
   * Services taken from the shadow's started queue in start order and run one by one during
   * settle.
   */
  private final List<Intent> pendingServices = new ArrayList<>();
  private final Set<Activity> rotated = new HashSet<>(); // recreated when back at the front
  /** Intents to other apps (dialler, mail, web, Facebook), shown instead of started. */
  public final List<String> otherApps = new ArrayList<>();
  /**
   * Set when a GET_CONTENT intent is recorded and cleared by the pick that answers it, so each
   * picker takes exactly one pick.
   */
  private Object[] picker; // {caller, intent, requestCode} of a picker waiting for "pick"
  public StandInServer server;
  private Application context;
  private ShadowApplication app;
  private ShadowLooper main;
  /**
   * startId numbers each service start. The other three count the toasts, outbox entries and
   * otherApps entries already printed, so print shows only new ones.
   */
  private int startId, toasts, outboxShown, otherAppsShown;
  /**
   * Uptime at boot, the zero point of the t= column in print.
   */
  private long bootMs;
  private String lastScreen = "";
  private boolean verbose;

  /**
   * Script mode, skipped by the assumption unless -Ddevice.script names a file. Blank lines and #
   * lines are ignored; every other line is executed and followed by the screen, and the server is
   * stopped even when a line throws.
   */
  @Test
  public void run() throws Exception {
    String script = System.getProperty("device.script");
    Assume.assumeTrue("no -Ddevice.script", script != null);
    verbose = true;
    try {
      long t0 = System.nanoTime();
      boot();
      print("(launch)", t0);
      for (String line : Files.readAllLines(new File(script).toPath())) {
        if ((line = line.trim()).isEmpty() || line.startsWith("#")) continue;
        t0 = System.nanoTime();
        exec(line);
        print(line, t0);
      }
    } finally {
      close();
    }
  }

  /** Starts the server and the settings, grants the manifest's permissions, installs its providers, launches the app. */
  public void boot() throws Exception {
    // All three URL properties point at the same server, so every address the app reads from them
    // is answered by it.
    server = StandInServer.start();
    System.setProperty("passengerapp.url", server.url());
    System.setProperty("passengerapp.maps.url", server.url());
    System.setProperty("passengerapp.stripe.url", server.url());
    context = RuntimeEnvironment.getApplication();
    app = shadowOf(context);
    main = shadowOf(Looper.getMainLooper());
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
        PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
    // Everything the manifest requests is granted up front; tests can deny single permissions
    // afterwards.
    app.grantPermissions(info.requestedPermissions);
    // Each provider declared in the manifest is created with its ProviderInfo, so its authority
    // resolves through the content resolver.
    for (ProviderInfo p : info.providers) {
      Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
    }
    app.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START"); // no Google Play services here
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work done at once, its result posted to main
    ShadowAlarmManager.setAutoSchedule(true); // alarm = main-looper task at triggerAtMs - elapsedRealtime(), any type
    // Animations off, as for UI tests: otherwise settling runs each animation's frames and moves the clock past a wait.
    ReflectionHelpers.callStaticMethod(android.animation.ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
    // The simulated wall clock starts at the host's current time; bootMs records the uptime that
    // elapsed times are measured from.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    bootMs = SystemClock.uptimeMillis();
    // Request code -1 marks a start that expects no result.
    launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), -1);
    settle();
  }

  public void close() {
    if (server != null) server.stop();
  }

  /** One script line, then the system settles. */
  public void exec(String line) throws Exception {
    // Substitution happens before splitting, so $sms can appear in any argument; with no matching
    // message it becomes an empty string.
    line = line.replace("$sms", lastCode("SMS")).replace("$mail", lastCode("E-mail"));
    // At most three parts, so the text given to type may contain spaces; tap and menu take the
    // rest of the line themselves.
    String[] a = line.split("\\s+", 3);
    switch (a[0]) {
      case "tap": tap(line.substring(4).trim()); break;
      case "type":
        // A RatingBar takes the text argument as a float number of stars.
        if (find(a[1]) instanceof RatingBar) { ((RatingBar) find(a[1])).setRating(Float.parseFloat(a[2])); break; } // stars
        EditText e = (EditText) find(a[1]);
        // Focus comes first, as it would when a user types, so focus-change handling happens
        // before the text is set; a missing text argument clears the field.
        e.requestFocus();
        e.setText(a.length > 2 ? a[2] : "");
        break;
      case "menu": menu(line.substring(5).trim()); break;
      case "back":
        // Back closes the top activity's dialog first and reaches the activity only when none is
        // showing.
        Dialog d = topDialog();
        if (d != null) d.onBackPressed(); else top().get().onBackPressed();
        break;
      // Seconds may be fractional: 0.5 becomes 500 ms.
      case "wait": waitFor((long) (Double.parseDouble(a[1]) * 1000)); break;
      case "gps":
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(a[1]));
        l.setLongitude(Double.parseDouble(a[2]));
        // The fix carries a 5 m accuracy plus both the wall time and the elapsed-realtime stamp of
        // now.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        break;
      case "pick":
        if (picker == null) throw new IllegalStateException("no picker is open");
        Object[] p = picker;
        // Cleared before delivering, so a second pick without a new picker throws.
        picker = null;
        Activity caller = ((ActivityController<?>) p[0]).get();
        shadowOf(caller).receiveResult((Intent) p[1], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(a[1]).getAbsoluteFile())));
        break;
      case "shot": shot(new File(a[1])); break;
      case "rotate": rotate(); break;
      default: throw new IllegalArgumentException("unknown command: " + line);
    }
    // Every command ends with the system settled, so the next line and the tests see a stable
    // screen.
    settle();
  }

  /**
   * Finds the newest outbox entry starting with kind and returns its last run of four or more
   * digits. For "SMS +16045551234 code 4821" the lookahead rejects every run that another such run
   * follows, giving 4821. Without a server or a match, the result is "".
   */
  private String lastCode(String kind) {
    if (server == null) return "";
    List<String> out = server.outbox();
    for (int i = out.size() - 1; i >= 0; i--) {
      if (out.get(i).startsWith(kind)) {
        Matcher m = Pattern.compile("\\d{4,}(?!.*\\d{4,})").matcher(out.get(i));
        return m.find() ? m.group() : "";
      }
    }
    return "";
  }

  /** A view by id name or text (the nearest clickable one), a list row, a spinner choice. */
  private void tap(String key) {
    // Id names win over text, and spinner choices are tried before a text match, so a spinner
    // item's label selects that item.
    View v = find(window(), key, true);
    if (v == null) {
      for (Spinner s : views(window(), Spinner.class)) {
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
          if (key.equalsIgnoreCase(String.valueOf(s.getAdapter().getItem(i)))) { s.setSelection(i); return; }
        }
      }
      v = find(window(), key, false);
    }
    if (v == null) throw new IllegalArgumentException("no visible view with id or text '" + key + "'\n" + screen());
    // Walks up from the found view, so tapping a label inside a row or button reaches the view
    // that handles the click.
    for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
      if (c.hasOnClickListeners() || c instanceof CompoundButton) { // a row's own listener takes the tap, as on a device
        // A disabled target fails the command instead of being ignored.
        if (!c.isEnabled()) throw new IllegalStateException(key + " is disabled");
        c.performClick();
        return;
      }
      // A list row without its own listener is clicked through the list's item-click path, with
      // its adapter position and id.
      if (c.getParent() instanceof AdapterView && !(c.getParent() instanceof Spinner)) {
        AdapterView<?> list = (AdapterView<?>) c.getParent();
        int position = list.getPositionForView(c);
        list.performItemClick(c, position, list.getItemIdAtPosition(position));
        return;
      }
    }
    // Nothing in the chain handles clicks, so performClick runs on the found view itself.
    v.performClick();
  }

  /** An options menu item by id name or title, or "up" for the toolbar's up arrow. */
  private void menu(String key) {
    Activity a = top().get();
    if (key.equals("up")) {
      // The home item id reaches the activity just as the toolbar's up arrow does.
      a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
      return;
    }
    Menu m = optionsMenu();
    for (int i = 0; m != null && i < m.size(); i++) {
      MenuItem item = m.getItem(i);
      // Items match by title, ignoring case, or by the entry name of their id; hidden items never
      // match.
      if (item.isVisible() && (key.equalsIgnoreCase(String.valueOf(item.getTitle())) || key.equals(a.getResources().getResourceEntryName(item.getItemId())))) {
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return;
      }
    }
    throw new IllegalArgumentException("no visible menu item '" + key + "'\n" + screen());
  }

  private Menu optionsMenu() {
    // The menu comes from the first visible support Toolbar, otherwise from the shadow's options
    // menu.
    List<android.support.v7.widget.Toolbar> bars = views(top().get().getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
    return bars.isEmpty() ? shadowOf(top().get()).getOptionsMenu() : bars.get(0).getMenu();
  }

  /** A rotation: the top activity is recreated from its saved state now, the others when they come back to the front. */
  private void rotate() {
    // Only the activities below are marked; finish recreates each one when it becomes the top
    // again.
    for (ActivityController<? extends Activity> c : stack) if (c != top()) rotated.add(c.get());
    recreate(top());
  }

  private void recreate(ActivityController<? extends Activity> c) {
    // Recreation replaces the Activity instance, so the request entry is taken out under the old
    // key and put back under the new one.
    Object[] request = requests.remove(c.get());
    c.recreate();
    requests.put(c.get(), request);
  }

  /** Plays the system until nothing more happens (without moving the clock). */
  private void settle() throws Exception {
    // Capped at 1000 rounds, so an app that never runs out of work fails with the exception below
    // instead of hanging.
    for (int round = 0; round < 1000; round++) {
      main.idle();
      boolean busy = false;
      for (Intent s; (s = app.getNextStartedService()) != null; ) pendingServices.add(s); // FIFO
      while (!pendingServices.isEmpty()) { runService(pendingServices.remove(0)); busy = true; }
      List<IntentForResult> started = new ArrayList<>();
      // Plain starts appear in this queue too, with request code -1. The order is reversed from
      // the order the shadow hands entries out, and the parallel plain queue is cleared so it does
      // not grow.
      for (IntentForResult r; (r = app.getNextStartedActivityForResult()) != null; ) started.add(0, r); // LIFO
      app.clearNextStartedActivities();
      for (IntentForResult r : started) { launch(r.intent, r.requestCode); busy = true; }
      // Iterates over a copy because finish removes entries from the stack.
      for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
        if (c.get().isFinishing()) { finish(c); busy = true; }
      }
      // Done only when a round did nothing and the main looper has no task due now.
      if (!busy && main.isIdle()) return;
    }
    throw new IllegalStateException("the app never settles");
  }

  private void runService(Intent intent) throws Exception {
    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    // Each start gets the next startId, with flags 0.
    ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
    if (c.get() instanceof IntentService) { // onHandleIntent runs on the service's own HandlerThread, as on a device
      Looper worker = ReflectionHelpers.getField(c.get(), "mServiceLooper");
      if (verbose) System.out.println("  service " + cls.getSimpleName());
      // The service's work is complete before destroy is called.
      shadowOf(worker).idle(); // background looper: blocks until its queue is empty
      // Services that are not IntentServices stay created after onStartCommand.
      c.destroy();
    }
  }

  private void launch(Intent intent, int requestCode) throws Exception {
    ActivityController<? extends Activity> caller = top();
    // Anything without an explicit component in the app's package counts as another app: it is
    // described, not started.
    if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith(APP)) {
      otherApps.add(describe(intent) + (requestCode >= 0 ? " for result " + requestCode : ""));
      // A GET_CONTENT request is remembered with its caller, so a later pick can answer it.
      if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) picker = new Object[] {caller, intent, requestCode};
      return;
    }
    // The order follows a device: the caller pauses, setup creates, starts and resumes the new
    // activity, then the caller stops unless it is already finishing.
    if (caller != null) caller.pause();
    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    if (verbose) System.out.println("  start " + cls.getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
    ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
    stack.add(c);
    requests.put(c.get(), new Object[] {caller, intent, requestCode});
    if (caller != null && !caller.get().isFinishing()) caller.stop();
  }

  private static String describe(Intent intent) {
    Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    // A chooser is reported by the intent it wraps.
    if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && inner != null) return "chooser: " + describe(inner);
    StringBuilder sb = new StringBuilder(intent.getComponent() != null ? intent.getComponent().getClassName() + " " : "").append(intent.getAction());
    if (intent.getData() != null) sb.append(' ').append(intent.getData());
    if (intent.getType() != null) sb.append(" type=").append(intent.getType());
    if (intent.getExtras() != null) {
      for (String k : new TreeSet<>(intent.getExtras().keySet())) {
        Object v = intent.getExtras().get(k);
        // String arrays are printed element by element instead of as an array reference.
        sb.append(' ').append(k).append('=').append(v instanceof String[] ? Arrays.toString((String[]) v) : v);
      }
    }
    return sb.toString();
  }

  /**
   * The activity below is restarted, receives the result and only then resumes, so its
   * onActivityResult runs before its onResume.
   */
  private void finish(ActivityController<? extends Activity> c) {
    Activity a = c.get();
    boolean wasTop = top() == c;
    if (wasTop) c.pause();
    stack.remove(c);
    Object[] req = requests.remove(a);
    ActivityController<? extends Activity> below = top();
    // An activity that was below during a rotation is recreated now, before it receives the
    // result.
    if (wasTop && below != null && rotated.remove(below.get())) recreate(below);
    if (wasTop && below != null) below.restart();
    // A result is delivered only for a request code of 0 or more, and only while the caller is
    // still on the stack.
    if (req[0] != null && (int) req[2] >= 0 && stack.contains(req[0])) {
      Activity caller = ((ActivityController<?>) req[0]).get();
      if (verbose) System.out.println("  result " + shadowOf(a).getResultCode() + " -> " + caller.getClass().getSimpleName() + ".onActivityResult(" + req[2] + ")");
      shadowOf(caller).receiveResult((Intent) req[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }
    if (wasTop && below != null) below.resume().topActivityResumed(true);
    // The finished activity is stopped and destroyed after the one below has resumed.
    c.stop().destroy();
    if (verbose) System.out.println("  destroyed " + a.getClass().getSimpleName());
    // Dialogs still showing for the destroyed activity are dismissed, so topDialog and screen stop
    // reporting them.
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && activityOf(d.getContext()) == a) d.dismiss(); // leaked
  }

  /** Moves the clock task by task (alarms are main-looper tasks), settling the system after each step. */
  private void waitFor(long ms) throws Exception {
    // With "wait 3" and an alarm due in 1.2 s, the clock runs to that alarm, the work it caused
    // settles, then the remaining 1.8 s pass. With no task before the end, the clock jumps
    // straight to the end; "wait 0" only settles.
    long end = SystemClock.uptimeMillis() + ms;
    while (true) {
      settle();
      long now = SystemClock.uptimeMillis(), next = main.getNextScheduledTaskTime().toMillis();
      if (now >= end) return;
      main.idleFor(Duration.ofMillis((next > now && next < end ? next : end) - now));
    }
  }

  private ActivityController<? extends Activity> top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

  /** The activity on top, for the tests. */
  public Activity activity() { return top() == null ? null : top().get(); }

  /**
   * Unwraps wrapper contexts, such as a dialog's themed context, down to the Activity, or returns
   * null when there is none.
   */
  private static Activity activityOf(Context c) {
    while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
    return c instanceof Activity ? (Activity) c : null;
  }

  /** Last shown, still showing dialog of the top activity (getOwnerActivity() is null for AppCompat dialogs). */
  private Dialog topDialog() {
    Dialog top = null;
    // The last match in shown order wins, so commands address the newest dialog of the top
    // activity.
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && top() != null && activityOf(d.getContext()) == top().get()) top = d;
    return top;
  }

  private View window() {
    Dialog d = topDialog();
    // While a dialog is showing, commands and dumps look inside it, never behind it.
    return (d != null ? d.getWindow() : top().get().getWindow()).getDecorView();
  }

  /** A visible view by id name, else by text. */
  public View find(String key) {
    // The same lookup as tap without the spinner step; a failure prints the screen to show what
    // was visible.
    View v = find(window(), key, true);
    if (v == null) v = find(window(), key, false);
    if (v == null) throw new IllegalArgumentException("no visible view with id or text '" + key + "'\n" + screen());
    return v;
  }

  private static View find(View v, String key, boolean byId) {
    // A hidden view hides its whole subtree. The search is depth first and returns the first match
    // in layout order.
    if (!v.isShown()) return null;
    if (byId ? key.equals(idName(v)) : v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View f = find(((ViewGroup) v).getChildAt(i), key, byId);
      if (f != null) return f;
    }
    return null;
  }

  private static <T> List<T> views(View v, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (!v.isShown()) return found;
    if (type.isInstance(v)) found.add(type.cast(v));
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
    return found;
  }

  /** Entry name of any package's id (app, support library, android:id/button1...), null for NO_ID and generated ids. */
  private static String idName(View v) {
    // Resource ids carry a non-zero package byte in their top 8 bits; ids from View.generateViewId
    // stay below that and have no entry name.
    return v.getId() == View.NO_ID || (v.getId() >>> 24) == 0 ? null : v.getResources().getResourceEntryName(v.getId());
  }

  /** What the phone shows: the top activity or its dialog, its visible views, its menu and its map. */
  public String screen() {
    // Reached after the last activity has finished.
    if (top() == null) return "  (home screen: no activity left)\n";
    Dialog d = topDialog();
    StringBuilder sb = new StringBuilder("  " + top().get().getClass().getSimpleName() + (d != null ? " + " + d.getClass().getSimpleName() : "") + "\n");
    dump(window(), sb);
    Menu m = optionsMenu();
    List<String> items = new ArrayList<>();
    for (int i = 0; m != null && i < m.size(); i++) if (m.getItem(i).isVisible()) items.add(String.valueOf(m.getItem(i).getTitle()));
    // Visible items only, joined by " | ", which the tests match, as in "menu: Sign in | Share".
    if (!items.isEmpty()) sb.append("    menu: ").append(String.join(" | ", items)).append('\n');
    GoogleMap map = map();
    if (map != null) {
      // Locale.US keeps a dot as the decimal separator whatever the host locale; coordinates get
      // five decimals.
      for (Marker mk : map.getMarkers()) sb.append(String.format(Locale.US, "    map marker \"%s\" %.5f,%.5f%n", mk.getTitle(), mk.getPosition().latitude, mk.getPosition().longitude));
      for (Polyline pl : map.getPolylines()) sb.append("    map line of ").append(pl.getPoints().size()).append(" points\n");
      if (map.getCameraPosition() != null) sb.append(String.format(Locale.US, "    map centre %.5f,%.5f%n", map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude));
    }
    return sb.toString();
  }

  /** The map of the top activity, if it has one. */
  public GoogleMap map() {
    // Only support fragment activities are searched, for a SupportMapFragment under the app's
    // "map" id.
    if (!(top().get() instanceof android.support.v4.app.FragmentActivity)) return null;
    int id = top().get().getResources().getIdentifier("map", "id", top().get().getPackageName());
    android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentActivity) top().get()).getSupportFragmentManager().findFragmentById(id);
    return f instanceof SupportMapFragment ? ((SupportMapFragment) f).getMap() : null;
  }

  private static void dump(View v, StringBuilder sb) {
    if (!v.isShown()) return;
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      // The hint is shown only while the text is empty.
      String id = idName(v), hint = t.getText().length() == 0 && t.getHint() != null ? " hint=\"" + t.getHint() + "\"" : "";
      // Check boxes and switches show [x] or [ ]; other text views show (disabled) when disabled.
      String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : !v.isEnabled() ? " (disabled)" : "";
      sb.append("    ").append(v.getClass().getSimpleName()).append(id != null ? " #" + id : "").append(" \"").append(t.getText()).append('"').append(hint).append(state).append('\n');
    } else if (v instanceof ImageView || v instanceof RatingBar) {
      String id = idName(v);
      // Images appear only when they have an id, since they have no text to show.
      if (id != null) sb.append("    ").append(v.getClass().getSimpleName()).append(" #").append(id)
          .append(v instanceof RatingBar ? " rating=" + ((RatingBar) v).getRating() : "").append('\n');
    } else if (v instanceof android.webkit.WebView) {
      sb.append("    WebView #").append(idName(v)).append(' ').append(((android.webkit.WebView) v).getUrl()).append('\n');
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
  }

  /** The text of the last toast shown, for the tests. */
  public String toast() { return ShadowToast.getTextOfLatestToast(); }

  private void print(String line, long t0) {
    // Shows the command's real duration in ms, the simulated seconds since boot and the stack from
    // bottom to top.
    System.out.printf("> %-40s [%d ms, t=%.1f s, stack=%s]%n", line, (System.nanoTime() - t0) / 1_000_000,
        (SystemClock.uptimeMillis() - bootMs) / 1000.0, stack.stream().map(c -> c.get().getClass().getSimpleName()).collect(Collectors.joining(",")));
    String s = screen();
    System.out.print(s.equals(lastScreen) ? "  (screen unchanged)\n" : s);
    lastScreen = s;
    // Only counts are compared, so when two toasts appear in one step just the latest is printed.
    if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
    toasts = ShadowToast.shownToastCount();
    List<String> out = server.outbox();
    for (; outboxShown < out.size(); outboxShown++) System.out.println("  outbox: " + out.get(outboxShown));
    for (; otherAppsShown < otherApps.size(); otherAppsShown++) System.out.println("  to another app: " + otherApps.get(otherAppsShown));
  }

  /** What a device shows: the activity window, the dim, and the dialog window placed by its gravity (Robolectric puts it at 0,0). */
  private void shot(File f) throws Exception {
    Bitmap shot = capture(top().get().getWindow().getDecorView());
    Dialog d = topDialog();
    if (d != null) {
      WindowManager.LayoutParams lp = d.getWindow().getAttributes();
      View dv = d.getWindow().getDecorView();
      Canvas c = new Canvas(shot);
      // The dim is drawn over the activity with alpha dimAmount × 255; 0.6 gives 153.
      if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
      Rect r = new Rect();
      // Gravity 0 counts as centred; the dialog's size and its x, y offsets place its rectangle
      // inside the screen bitmap.
      Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, dv.getWidth(), dv.getHeight(), new Rect(0, 0, shot.getWidth(), shot.getHeight()), lp.x, lp.y, r);
      c.drawBitmap(capture(dv), r.left, r.top, null);
    }
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(f)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
  }

  /** One window, drawn the way UiAutomation.takeScreenshot() draws each window in NATIVE graphics mode. */
  private static Bitmap capture(View root) throws Exception {
    Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    // Called by reflection on Robolectric's HardwareRenderingScreenshot, which draws the view into
    // the given bitmap at the root's current size.
    ReflectionHelpers.callStaticMethod(Class.forName("org.robolectric.shadows.HardwareRenderingScreenshot"), "takeScreenshot",
        ClassParameter.from(View.class, root), ClassParameter.from(Bitmap.class, b));
    return b;
  }
}
