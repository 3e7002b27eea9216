/*
 * Checks that JSON turns a small object into exactly the compact text asserted, with its fields in
 * declaration order, and that parsing that text back gives equal field values.
 */
package com.talrinor.aks.security.api.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JSONTest {

    /**
     * The test relies on JSON reading and writing these package-private fields, which have no
     * getters or setters.
     */
    static class Envelope {
        String alg;
        List<String> certs;
    }

    @Test
    public void roundTrip() {
        Envelope envelope = new Envelope();
        envelope.alg = "SM2";
        envelope.certs = Arrays.asList("MIIB", "MIIC");
        String json = JSON.toJSONString(envelope);
        assertEquals("{\"alg\":\"SM2\",\"certs\":[\"MIIB\",\"MIIC\"]}", json);
        Envelope back = JSON.parseObject(json, Envelope.class);
        assertEquals(envelope.alg, back.alg);
        // List equality compares elements in order, so parsing must keep both the order and the
        // values of the array.
        assertEquals(envelope.certs, back.certs);
    }
}
