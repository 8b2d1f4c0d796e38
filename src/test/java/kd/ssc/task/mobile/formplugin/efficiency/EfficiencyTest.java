package kd.ssc.task.mobile.formplugin.efficiency;

import org.junit.jupiter.api.BeforeEach;

import kd.ssc.task.mobile.ClientTest;

/**
 * Base of the efficiency tests: base.sql plus efficiency.sql, where centre 100 has four groups with completed tasks.
 */
abstract class EfficiencyTest extends ClientTest {

    @BeforeEach
    void efficiencyData() {
        data("/efficiency.sql");
    }
}
