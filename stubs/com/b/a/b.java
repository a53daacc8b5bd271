// Stands in for an obfuscated track-point reader library's request (com.b.a.b), made by its
// builder b.a_2 from an address, a read timeout, a device id and a data type.
package com.b.a;

public class b {

    final String address;
    final long timeout;
    final int deviceId;
    final int dataType;

    b(String address, long timeout, int deviceId, int dataType) {
        this.address = address;
        this.timeout = timeout;
        this.deviceId = deviceId;
        this.dataType = dataType;
    }

    public static class a_2 {

        private String address;
        private long timeout;
        private int deviceId;
        private int dataType;

        public a_2() {
        }

        public a_2 a(String address) {
            this.address = address;
            return this;
        }

        public a_2 a(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public a_2 a(int deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public a_2 b(int dataType) {
            this.dataType = dataType;
            return this;
        }

        public b a() {
            return new b(address, timeout, deviceId, dataType);
        }
    }
}
