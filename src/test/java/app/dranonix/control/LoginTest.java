package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    @Test public void adminLogsInAndSeesTheRoom() {
        loginAdmin();
        waitForText("Conectado");
        assertEquals("primary", app.roomKey());
        assertTrue(textShown(app, "Never Gonna Give You Up"));
    }
}
