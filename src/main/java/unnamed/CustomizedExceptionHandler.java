/*
 * Uncaught exception handler installed by FlashPlayer: keeps the stack trace of each crash in a
 * file under the given folder of the external storage (the app asks for access to all files), then
 * hands the exception on to the handler that was installed before, so the crash still surfaces.
 */
package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import log.Logger;

public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final File directory;

    public CustomizedExceptionHandler(String localPath) {
        this.directory = new File(Environment.getExternalStorageDirectory(), localPath);
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        directory.mkdirs();
        String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).format(new Date()) + ".stacktrace";
        try (FileWriter writer = new FileWriter(new File(directory, name))) {
            writer.write(stackTrace.toString());
        } catch (IOException e) {
            Logger.logException(e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
