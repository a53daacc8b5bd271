package com.obsatro.dataproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsatro.navapi.GeoPoint;
import com.obsatro.navapi.NavAppClient;
import com.obsatro.navapi.NavAppListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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

    @Test
    public void setterStoresWhatItsGetterReads() {
        Stop stop = (Stop) new DataObjectHandler(Stop.class, 0).toProxy();
        stop.setName("depot");
        assertEquals("depot", stop.getName());
    }

    @Test
    public void equalPointsHashAlike() {
        NavAppClient client = NavAppClient.Factory.create(RuntimeEnvironment.getApplication(), new NavAppListener() {});
        GeoPoint first = client.createPoint(47.25, 8.5);
        GeoPoint second = client.createPoint(47.25, 8.5);
        assertEquals(first, second);
        Set<GeoPoint> points = new HashSet<GeoPoint>(Arrays.asList(first));
        assertTrue(points.contains(second));
    }
}
