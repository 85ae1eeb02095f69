/*
 * Runs Drive.main with System.out captured as UTF-8 and checks the transcript: the root path then
 * a row of > signs first, a log of creating /haha, and exactly two occurrences of "children: ". A
 * new login then finds /haha deleted.
 */
package lanroro.io.drive;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DriveMainTest {

    @Test
    public void mainListsRootAndMakesAndDeletesHaha() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Drive.main(new String[0]);
        } finally {
            // Restored in finally so a failing main doesn't leave later output swallowed.
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        System.out.println(text);

        assertTrue(text, text.startsWith("/\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n"));
        assertTrue(text, text.contains("javamail: creating dir: /haha"));
        assertEquals(text, 2, text.split("children: ").length - 1);

        Drive d = new Drive();
        assertTrue(d.login("drive.user@mail.example", "PASSWORD"));
        assertNull(d.getFile("/haha"));
        d.logout();
    }
}
