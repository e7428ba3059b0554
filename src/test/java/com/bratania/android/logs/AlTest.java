/*
 * Checks Al's logging calls by counting rows at the log content URI and by reading the text of
 * printLogs. A maximum of 3 must keep only the latest rows, and each printed row must carry its
 * level, timestamp, tag, message and any stack trace. Clearing must then empty both the count and
 * the printout.
 */
package com.bratania.android.logs;

import android.content.Context;

import com.bratania.android.logs.providers.ProviderUtils;
import com.bratania.android.logs.providers.log.LogContract;
import com.quavotec.iFast.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: Al writes log rows through LogProvider, trims them to the maximum, prints and clears them. */
public class AlTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    private int count() {
        return ProviderUtils.getRecordCount(context, LogContract.genContentUri(context));
    }

    @Test
    public void rowsAreTrimmedToTheMaximumDroppingTheOldest() {
        // The default maximum is checked before it is changed; Settings here resolves to the class
        // in this package.
        assertEquals(999, Settings.getMaxLogRecords(context));
        Al.clearLogs(context);
        Settings.setMaxLogRecords(context, 3);
        assertEquals(3, Settings.getMaxLogRecords(context));

        for (int i = 1; i <= 6; i++) {
            Al.d(context, "AlTest", "row %d", i);
            // The count grows 1, 2, 3 and then stays at 3 for rows 4 to 6.
            assertEquals(Math.min(i, 3), count());
        }
        String printed = Al.printLogs(context).toString();
        for (int i = 1; i <= 6; i++) {
            // Rows 1 to 3 must be gone and rows 4 to 6 present; the trailing newline pins each
            // match to the end of its row.
            assertEquals(printed, i > 3, printed.contains("/AlTest: row " + i + "\n"));
        }
    }

    @Test
    public void printsEachRowWithLevelTimeTagMessageAndTrace() {
        Al.clearLogs(context);
        Al.i(context, "Tag", "hello %s", "world");
        Al.e(new IllegalStateException("boom"), context, null, "failed");
        Al.d(context, "Tag", "100% done");
        assertEquals(3, count());

        String printed = Al.printLogs(context).toString();
        assertTrue(printed, printed.matches(
                "(?s).*I/\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d/Tag: hello world\n.*"));
        // A null tag prints as null, and the exception's own line follows the message with at
        // least one indented stack frame; [-: \d]{19} matches the same 19-character timestamp as
        // the line above.
        assertTrue(printed, printed.matches(
                "(?s).*E/[-: \\d]{19}/null: failed\njava.lang.IllegalStateException: boom\n\\s+at .*"));

        // A percent sign in a message with no format arguments must come out as written.
        assertTrue(printed, printed.contains("/Tag: 100% done\n"));

        // clearLogs returns how many rows it removed, here all three.
        assertEquals(3, Al.clearLogs(context));
        assertEquals(0, count());
        assertFalse(Al.printLogs(context).toString().contains("hello"));
    }
}
