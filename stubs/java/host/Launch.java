package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The README's start: does the host's part, starts the launcher activity that the manifest
 * names and prints what its screen shows. With -Dopcode, -Dpin and -Dpassword it fills in the
 * forms and signs in against the operator server stand-in, printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Host.install(app);
    Host.pointAt(app, Host.server(300));
    Activity activity = start(
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    print(activity);
    String[][] forms = {{"opcode", "opTxt", "opButton"}, {"pin", "username", null},
        {"password", "password", "signinButton"}};
    for (String[] form : forms) {
      View field = find(activity, form[1]);
      if (System.getProperty(form[0]) == null || field == null) {
        continue;
      }
      ((TextView) field).setText(System.getProperty(form[0]));
      if (form[2] != null) {
        find(activity, form[2]).performClick();
        idle();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
          activity = start(next);
          idle();
        }
        print(activity);
      }
    }
  }

  private static Activity start(Intent intent) throws ClassNotFoundException {
    return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
        .asSubclass(Activity.class), intent).setup().get();
  }

  private static View find(Activity activity, String name) {
    return activity.findViewById(activity.getResources().getIdentifier(name, "id",
        activity.getPackageName()));
  }

  private static void idle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      Thread.sleep(100);
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void print(Activity activity) {
    System.out.println("=== " + activity.getClass().getSimpleName());
    print(activity.getWindow().getDecorView(), "");
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      TextView t = (TextView) view;
      CharSequence hint = t.getHint();
      System.out.println(indent + view.getClass().getSimpleName() + " \"" + t.getText() + "\""
          + (hint != null && t.getText().length() == 0 ? " (" + hint + ")" : ""));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
