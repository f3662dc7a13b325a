/*
 * Exposes device and app integrity checks to React Native JavaScript, each as a separate
 * promise-returning method. The checks look for a debuggable app, a test-key system build, root
 * helper files and binaries, hooking frameworks on the call stack, an attached debugger, slowed
 * execution, the app's signing certificate, and named running processes. The methods read the
 * application context captured in the constructor and keep no mutable state, so JavaScript may
 * call them in any order.
 */
package org.brasalor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.List;

public class VerifyModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  private final ReactApplicationContext baseContext;
  private final Activity activity;

  public VerifyModule(ReactApplicationContext reactContext) {
    super(reactContext);

    this.reactContext = reactContext;
    // getReactApplicationContext returns the context handed to super, so baseContext and
    // reactContext refer to the same object.
    this.baseContext = getReactApplicationContext();
    // Captured once at construction and never refreshed afterwards.
    this.activity = getCurrentActivity();
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name through NativeModules.
    return "VerifyModule";
  }

  @ReactMethod
  public void checkDebuggable(Promise promise) {
    try {
      // FLAG_DEBUGGABLE is set when the manifest marks the app debuggable, as debug builds do.
      if (((baseContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
        promise.resolve((true));
      } else {
        promise.resolve((false));
      }
    } catch (Exception e) {
      promise.reject("CAN_NOT_CHECK_DEBUGGABLE");
    }
  }

  @ReactMethod
  public void isTestKeyBuild(Promise promise) {
    String tags = Build.TAGS;
    // Build.TAGS holds the signing tags of the system image, so "release-keys" resolves false and
    // "test-keys" resolves true.
    promise.resolve(tags != null && tags.contains("test-keys"));
  }

  @ReactMethod
  public void hasSuperuserFiles(Promise promise) {
    // Any one of the four paths existing is enough to resolve true. No file content is read.
    promise.resolve(new File("/system/app/Superuser.apk").exists()
        || new File("/system/etc/init.d/99SuperSUDaemon").exists()
        || new File("/dev/com.koushikdutta.superuser.daemon/").exists()
        || new File("/system/xbin/daemonsu").exists());
  }

  @ReactMethod
  public void canExecuteSuCommand(Promise promise) {
    try {
      // A started process means an su binary was found, and it is stopped at once; IOException
      // means none could be run.
      Runtime.getRuntime().exec("su").destroy();
      promise.resolve(true);
    } catch (IOException e) {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void checkRunTimeIntegrity(Promise promise) {
    try {
      // Throwing and catching here yields a stack trace of the current call, which is then scanned
      // frame by frame.
      throw new Exception();
    } catch (Exception e) {
      int zygote = 0;

      for (StackTraceElement stackTraceElement : e.getStackTrace()) {

        // Counts frames of the zygote startup class, and resolves true when the count reaches two.
        if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
          zygote++;
          if (zygote == 2) {
            promise.resolve((true));
          }
        }

        // A frame from a hooking framework's dispatch or entry method shows that this call passed
        // through that framework.
        if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2")
            && stackTraceElement.getMethodName().equals("invoked")) {
          promise.resolve((true));
        }

        if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge")
            && stackTraceElement.getMethodName().equals("main")) {
          promise.resolve((true));
        }

        if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge")
            && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
          promise.resolve((true));
        }

      }
    }
    promise.resolve((false));
  }

  @ReactMethod
  public void checkSU(Promise promise) {
    // Each ":"-separated PATH directory is probed for a file named su.
    for (String pathDir : System.getenv("PATH").split(":")) {
      if (new File(pathDir, "su").exists()) {
        promise.resolve((true));
      }
    }
    promise.resolve((false));
  }

  @ReactMethod
  public void getAppSignature(Promise promise) {

    try {
      PackageInfo i = baseContext.getPackageManager().getPackageInfo(baseContext.getPackageName(),
          PackageManager.GET_SIGNATURES);

      for (Signature s : i.signatures) {
        byte[] b = s.toByteArray();
        // The algorithm name "SHA" selects SHA-1, which gives a 20-byte digest that Base64 encodes
        // to 28 characters plus the trailing newline.
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(b);
        // Base64.DEFAULT ends the text with a newline, so the match below uses contains rather than
        // equals.
        String signature = Base64.encodeToString(md.digest(), Base64.DEFAULT);

        if (signature.contains("WJMKrZ88WaMRBZ0HqCsADePcJ2g=")) {
          promise.resolve(("WJMKrZ88WaMRBZ0HqCsADePcJ2g="));
        }
        // A certificate that does not match is rejected with its own encoded digest, so JavaScript
        // can see which key signed the installed build.
        promise.reject(signature);
      }
    } catch (Exception e) {
      promise.reject("CAN_NOT_VALIDATE_SIGNATURE");
    }
  }

  @ReactMethod
  public void detectDebugger(Promise promise) {
    try {
      if (Debug.isDebuggerConnected()) {
        promise.resolve((true));
      } else {
        promise.resolve((false));
      }
    } catch (Exception e) {
      promise.reject("CAN_NOT_CHECK_IS_DEBUGGER_CONNECTED");
    }
  }

  @ReactMethod
  public void detectThreadCpuTimeNanos(Promise promise) {
    try {
      long before = Debug.threadCpuTimeNanos();

      // An empty busy loop of one million iterations whose thread CPU cost is measured.
      for (int i = 0; i < 1000000; ++i) {
        continue;
      }

      long after = Debug.threadCpuTimeNanos();

      // 10,000,000 ns is 10 ms: a loop costing 3 ms resolves false, and one costing 12 ms resolves
      // true.
      if (after - before < 10000000) {
        promise.resolve((false));
      } else {
        promise.resolve((true));
      }
    } catch (Exception e) {
      promise.reject("CAN_NOT_CHECK_TIMER");
    }
  }

  @ReactMethod
  public void checkRunningProcesses(Promise promise) {

    try {
      ActivityManager manager = (ActivityManager) baseContext.getSystemService(baseContext.ACTIVITY_SERVICE);
      // Asks for at most 300 running services and matches their process names by substring.
      List<ActivityManager.RunningServiceInfo> service = manager.getRunningServices(300);

      if (service != null) {
        for (int i = 0; i < service.size(); i++) {
          String serviceName = service.get(i).process;
          if (serviceName.contains("supersu") || serviceName.contains("superuser")) {
            promise.resolve(true);
          }
        }
      }
      promise.resolve(false);
    } catch (Exception e) {
      promise.reject("CAN_NOT_CHECK_RUNNING_PROCESS");
    }
  }

  @ReactMethod
  public void checkRunningReverseTools(Promise promise) {
    try {
      Process proc = Runtime.getRuntime().exec("ps");
      BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      int read;
      char[] buffer = new char[4096];
      StringBuffer output = new StringBuffer();
      // read returns -1 at end of stream, which ends the loop after the last chunk of up to 4096
      // chars.
      while ((read = in.read(buffer)) > 0) {
        output.append(buffer, 0, read);
      }
      in.close();

      // Waits for ps to exit only after its output is drained, so the child never blocks on a full
      // pipe.
      proc.waitFor();

      Log.d("fridaserver", output.toString());

      // Matches the server process name of a dynamic instrumentation tool anywhere in the ps
      // listing.
      if (output.toString().contains("frida-server")) {
        promise.resolve(true);
      }
    } catch (IOException | InterruptedException e) {
      promise.reject("CAN_NOT_CHECK_HAS_REVERSE_TOOLS");
    }

    promise.resolve(false);
  }
}
