/*
 * Runs three independent Robolectric tests of the data proxy code. A DataObjectHandler proxy for
 * an interface keeps the value given to its setter. Two GeoPoints created from the same
 * coordinates are equal and hash alike. packJSONObject writes the stack frames of an exception
 * argument into JSON.
 */
package com.obsatro.dataproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsatro.navapi.GeoPoint;
import com.obsatro.navapi.NavAppClient;
import com.obsatro.navapi.NavAppListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProxyTest {

    /** A data object with a setter beside its getter. */
    public interface Stop extends ApiMarker {
        String getName();

        void setName(String name);
    }

    /** An API call that carries an exception. */
    public interface Failures {
        void failed(Exception error);
    }

    @Test
    public void setterStoresWhatItsGetterReads() {
        // toProxy gives an object implementing Stop, and the getter must return what the setter
        // stored rather than a default.
        Stop stop = (Stop) new DataObjectHandler(Stop.class, 0).toProxy();
        stop.setName("depot");
        assertEquals("depot", stop.getName());
    }

    @Test
    public void equalPointsHashAlike() {
        // Robolectric supplies the application, and a listener with no overrides is enough because
        // only createPoint is used.
        NavAppClient client = NavAppClient.Factory.create(RuntimeEnvironment.getApplication(), new NavAppListener() {});
        GeoPoint first = client.createPoint(47.25, 8.5);
        GeoPoint second = client.createPoint(47.25, 8.5);
        assertEquals(first, second);
        // HashSet looks up by hashCode before equals, so this catches equal points whose hashes
        // differ.
        Set<GeoPoint> points = new HashSet<GeoPoint>(Arrays.asList(first));
        assertTrue(points.contains(second));
    }

    @Test
    public void exceptionKeepsEachStackElement() throws Exception {
        Exception error = new IllegalStateException("no route");
        JSONObject packed = ReflectionObjectBuilder.packJSONObject(1, Failures.class.getMethod("failed", Exception.class), new Object[] {error});
        // The argument is keyed by the declared parameter type, Exception, not by the runtime
        // class IllegalStateException.
        JSONObject element = packed.getJSONArray("args").getJSONObject(0).getJSONObject(Exception.class.getName())
                .getJSONArray("excep_stack").getJSONObject(0);
        StackTraceElement top = error.getStackTrace()[0];
        assertEquals(top.getClassName(), element.getString("ste_class"));
        assertEquals(top.getMethodName(), element.getString("ste_method"));
        assertEquals(top.getFileName(), element.getString("ste_file"));
        assertEquals(top.getLineNumber(), element.getInt("ste_line"));
    }
}
