/*
 * Serves two roles. launch is the shared start-up for the other tests, and run is a driver that
 * seeds an ANDROID_ID, launches, and makes each semicolon-separated call from -Dcalls. call splits
 * a call into class, method and arguments, find resolves the class through the package prefixes,
 * convert gives each argument its parameter's type, and the static method is then invoked by
 * reflection.
 */
package com.game.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Random;

/**
 * The start. Robolectric is the app's host: it creates the manifest's application, then this
 * starts the launcher activity and makes the JS bridge calls of -Dcalls in order, the way the
 * game's scripts do, e.g. -Dcalls="AppUtil.getAppName(cb);AppTrackUtil.recordData(1,start,42)".
 * Each call gets a moment for its reply; the log, with what went back to JS, goes to stdout.
 * Run it with: mvn -q test -Dtest=AppLauncher -Dcalls="..."
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Tried in this order, with "" first so a fully qualified name works as given. A bare
     * "AppUtil" resolves to com.game.util.AppUtil before the com.game.ad.util package is tried.
     */
    private static final String[] PACKAGES = {"", "com.game.util.", "com.game.ad.util.", "com.game.ad."};

    /** Starts the activity that the manifest names as launcher, as the phone's launcher does. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the activity that the manifest marks MAIN/LAUNCHER for this package, or null when
        // there is none.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume, so AdActivity.onCreate has stored the activity
        // before any bridge call.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        // Sending the log to stdout is how the evalString replies and the app's own log lines
        // become visible in a run.
        ShadowLog.stream = System.out;
        // A phone has an ANDROID_ID, Robolectric's device none until it is given one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        Activity activity = launch();
        System.out.println("started " + activity.getApplication().getClass().getName() + ", launcher " + activity.getClass().getName());
        // An unset property gives one empty string, which the isBlank check skips, as it does
        // empty pieces such as the one in "a(x);;b(y)".
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.isBlank()) {
                call(call.trim());
                // Replies that arrive through the network can come later than the call returns. A
                // reply slower than 1.5 s prints after the next call's "> " line.
                Thread.sleep(1500);
            }
        }
    }

    /** Calls "Class.method(arg,arg)"; each argument is turned into its parameter's type. */
    private static void call(String call) throws Exception {
        System.out.println("> " + call);
        // Example "AppTrackUtil.recordData(1,start,42)": open is 23 and dot is 12, so name is
        // "recordData", the class part is "AppTrackUtil" and inner is "1,start,42". The dot is
        // searched backwards from the parenthesis, so dots inside the arguments are not taken for
        // it.
        int open = call.indexOf('(');
        int dot = call.lastIndexOf('.', open);
        String name = call.substring(dot + 1, open).trim();
        String inner = call.substring(open + 1, call.lastIndexOf(')')).trim();
        // The -1 limit keeps trailing empty pieces, so "f(a,)" has two arguments, the second "".
        // "f()" has none. A comma can't be put inside a quoted argument.
        String[] args = inner.isEmpty() ? new String[0] : inner.split(",", -1);
        // getMethods sees public methods only, including inherited ones. The first method whose
        // name and argument count match is used, so overloads of equal arity aren't told apart by
        // type.
        for (Method method : find(call.substring(0, dot).trim()).getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(args[i].trim(), method.getParameterTypes()[i]);
                }
                // The null target works only for static methods.
                method.invoke(null, values);
                return;
            }
        }
        throw new NoSuchMethodException(call);
    }

    private static Class<?> find(String className) throws ClassNotFoundException {
        for (String prefix : PACKAGES) {
            try {
                return Class.forName(prefix + className);
            } catch (ClassNotFoundException ignored) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(className);
    }

    private static Object convert(String arg, Class<?> type) {
        // Primitive parameters are checked before "null", so a literal null for an int or long
        // throws NumberFormatException.
        if (type == int.class) {
            return Integer.parseInt(arg);
        }
        if (type == long.class) {
            return Long.parseLong(arg);
        }
        // For any other parameter type, the word null gives a Java null, e.g.
        // recordData(2,null,null).
        if (arg.equals("null")) {
            return null;
        }
        // One matching quote pair is stripped: 'abc' or "abc" gives abc. A lone quote or
        // mismatched quotes such as 'x" are kept as written. Types other than int, long and String
        // get this raw string.
        boolean quoted = arg.length() > 1 && (arg.charAt(0) == '\'' || arg.charAt(0) == '"') && arg.endsWith(arg.substring(0, 1));
        return quoted ? arg.substring(1, arg.length() - 1) : arg;
    }
}
