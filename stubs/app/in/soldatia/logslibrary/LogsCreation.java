/*
 * Gives the file's whole text; empty when it is missing or empty.
 */
package in.soldatia.logslibrary;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/** Stand-in for the logs library, which is not served here: reads the app's log file, Logs/log.txt on external storage. */
public class LogsCreation {
    public String readFile() {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Logs"), "log.txt");
        try (Scanner scanner = new Scanner(file, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
