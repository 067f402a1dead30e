/*
 * Builds a plain-text crash report from an uncaught exception's stack trace and the device's build
 * fields. It hands the report to a separate activity under the extra key "error" and then ends the
 * process. The settings screen installs it as the default handler and passes its activity as the
 * context.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.selbetra.serverpushnotificationslite.exceptionhandler.AnotherActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
 
   private final Context context;
   private final String newline = "\n";
 
   public CrashReportHandler(Context ctx) {
      this.context = ctx;
   }
 
   @Override
   public void uncaughtException(Thread thread, Throwable exception) {
      StringWriter stackTrace = new StringWriter();
      exception.printStackTrace(new PrintWriter(stackTrace));
      StringBuilder errorReport = new StringBuilder();
      errorReport.append("************ CAUSE OF ERROR ************\n\n");
      errorReport.append(stackTrace.toString());
      
      errorReport.append("\n************ DEVICE INFORMATION ***********\n");
      errorReport.append("Brand: ");
      errorReport.append(android.os.Build.BRAND);
      errorReport.append(newline);
      errorReport.append("Device: ");
      errorReport.append(android.os.Build.DEVICE);
      errorReport.append(newline);
      errorReport.append("Model: ");
      errorReport.append(android.os.Build.MODEL);
      errorReport.append(newline);
      errorReport.append("Id: ");
      errorReport.append(android.os.Build.ID);
      errorReport.append(newline);
      errorReport.append("Product: ");
      errorReport.append(android.os.Build.PRODUCT);
      errorReport.append(newline);
      errorReport.append("\n************ FIRMWARE ************\n");
      errorReport.append("SDK: ");
      errorReport.append(android.os.Build.VERSION.SDK_INT);
      errorReport.append(newline);
      errorReport.append("Release: ");
      errorReport.append(android.os.Build.VERSION.RELEASE);
      errorReport.append(newline);
      errorReport.append("Incremental: ");
      errorReport.append(android.os.Build.VERSION.INCREMENTAL);
      errorReport.append(newline);
 
      // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the stored context is not an
      // activity; the report text is carried only in this intent.
      Intent intent = new Intent (context, AnotherActivity.class);
      intent.putExtra("error", errorReport.toString());
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
 
      // The process is killed right after the report screen is launched; System.exit below runs
      // only if killProcess returns, and it exits with status 10.
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(10);
   }
}
