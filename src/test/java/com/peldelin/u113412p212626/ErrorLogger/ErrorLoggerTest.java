/*
 * Makes ECommerceDetails fail on a non-numeric price and checks what ErrorLogger does with the
 * error. Each failure is appended to its cache file, and starting AppBuilder posts each stored
 * error to Backend and empties the file. Errors that cannot be sent are kept. Every test starts
 * with no file and an empty request list.
 */
package com.peldelin.u113412p212626.ErrorLogger;

import android.content.Intent;

import com.peldelin.u113412p212626.AppBuilder;
import com.peldelin.u113412p212626.TestSupport;
import com.peldelin.u113412p212626.embedded.ECommercePlugin.ECommerceDetails;
import com.peldelin.u113412p212626.embedded.ECommercePlugin.ECommerceItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ErrorLoggerTest {

    private File cacheFile;

    @Before
    public void setUp() throws Exception {
        // The cache file is a private static field, read by reflection with a null target.
        Field field = ErrorLogger.class.getDeclaredField("cacheFile");
        field.setAccessible(true);
        cacheFile = (File) field.get(null);
        cacheFile.delete();
        // The folder is removed too, which succeeds only once it is empty, so each test also
        // starts without it.
        cacheFile.getParentFile().delete();
        Backend.requests.clear();
    }

    /**
     * Reads the file as one serialized list; a missing or partly written file makes this throw.
     */
    private ArrayList<Error> stored() throws Exception {
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(cacheFile));
        ArrayList<Error> errors = (ArrayList<Error>) ois.readObject();
        ois.close();
        return errors;
    }

    /** A product page given a price that is not a number logs it and stays open. */
    private void failProductPage() {
        // The price "ten" cannot be parsed, which raises the NumberFormatException that the first
        // test expects in the stored description.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ECommerceDetails.class)
                .putExtra("item", new ECommerceItem("Lamp", "", "ten", "10", "", false, ""))
                .putExtra("widget", TestSupport.widget("Shop", "", "/tmp"));
        assertFalse(Robolectric.buildActivity(ECommerceDetails.class, intent).setup().get().isFinishing());
    }

    @Test
    public void failingModuleStoresAnErrorNamingTheMethod() throws Exception {
        failProductPage();
        assertEquals(1, stored().size());
        Error error = stored().get(0);
        assertTrue(error.getDescription().startsWith("ECommerceDetails.create() java.lang.NumberFormatException"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), error.getProjectID());
        // A second failure adds an entry rather than replacing the first.
        failProductPage();
        assertEquals(2, stored().size());
    }

    @Test
    public void appStartSendsTheStoredErrorsAndRemovesThem() throws Exception {
        Backend.start();
        failProductPage();
        failProductPage();
        Robolectric.buildActivity(AppBuilder.class).setup();
        // Sending may finish after setup returns, so the test waits for both posts rather than
        // checking at once.
        TestSupport.waitFor(() -> Backend.requests.size() == 2);
        for (Backend.Request request : Backend.requests) {
            assertEquals("/test/error.php", request.path);
            assertTrue(request.fields.get("error").contains("<project_type>android</project_type>"));
            assertTrue(request.fields.get("error").contains("<description>ECommerceDetails.create()"));
        }
        TestSupport.waitFor(() -> {
            try {
                return stored().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void errorsThatFailToSendStayStored() throws Exception {
        // With the server stopped, every post fails, so both errors must remain in the file.
        Backend.stop();
        failProductPage();
        failProductPage();
        ErrorLogger.sendStoredErrors(RuntimeEnvironment.getApplication());
        assertEquals(2, stored().size());
    }
}
