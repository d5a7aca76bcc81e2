package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.fenvovan.service.SipEngineService;
import com.selsafen.ui2.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric, which stands in for the device: it creates
 * SipEngineService for bindService, registers the contacts provider stand-in, and starts the
 * operator server stand-in (stubs/server.c) on free loopback ports.
 */
public final class Host {

  private static final Map<Integer, int[]> SERVERS = new HashMap<>();

  private Host() {
  }

  /** Creates the engine that bindService hands out and registers the contacts provider. */
  public static SipEngineService install(Application app) {
    SipEngineService service = Robolectric.setupService(SipEngineService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, SipEngineService.class), service.onBind(null));
    Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    return service;
  }

  /**
   * Starts the server stand-in, once for each answer delay, and returns its SIP and HTTP ports.
   */
  public static synchronized int[] server(int answerMs) throws IOException {
    int[] ports = SERVERS.get(answerMs);
    if (ports == null) {
      final Process p = new ProcessBuilder(System.getenv("NATIVE_DIR") + "/server", "0", "0",
          System.getenv("STUBS_DIR") + "/accounts", String.valueOf(answerMs)).start();
      Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
      String[] line = new BufferedReader(new InputStreamReader(p.getInputStream()))
          .readLine().split(" ");
      ports = new int[] {Integer.parseInt(line[1]), Integer.parseInt(line[3])};
      SERVERS.put(answerMs, ports);
    }
    return ports;
  }

  /** Points the app's server settings at a server stand-in on this machine. */
  public static void pointAt(Context context, int[] ports) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(MainActivity.PREF_HOST, "127.0.0.1")
        .putString(MainActivity.PREF_PORT, String.valueOf(ports[0]))
        .putString(MainActivity.BALANCEURL, "http://127.0.0.1:" + ports[1] + "/balance?")
        .commit();
  }
}
