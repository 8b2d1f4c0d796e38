package kd.ssc.task.mobile.formplugin.serviceap;

import org.junit.jupiter.api.BeforeEach;

import kd.ssc.task.mobile.ClientTest;

/**
 * Base of the service-capability tests: serviceap.sql on top of the base data.
 */
abstract class ServiceapTest extends ClientTest {

    @BeforeEach
    void tasks() {
        data("/serviceap.sql");
    }

    /** What opening the card of centre 100, clicking its tip and sharing it print. */
    protected String tipAndShare(String formId, String tipKey) {
        return printed("open " + formId + " sharecenter=100 usergroup=-1", "click " + tipKey,
                "custom cc_icon_popover click {\"id\":\"SHARE\"}");
    }
}
