package ru.torritra.torritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.torritra.torritra.utils.NativeHelper;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
    @Test
    public void manifestApplicationStartsWithItsNativeLibrary() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        // MainApp's static block loaded the library, so its methods answer from their setting.
        assertEquals(System.getenv("NATIVE_D"), NativeHelper.d());
    }
}
