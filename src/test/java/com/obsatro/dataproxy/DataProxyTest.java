package com.obsatro.dataproxy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
