/*
 * Checks that RjDokumentRouter.parse keeps only KEY=VALUE parts: a part with no '=' or with two,
 * an empty part, and blank input add nothing.
 */
package rs.evvinor.symmetricds.router;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RjDokumentRouterTest {

    @Test
    void malformedPartsOfTheExpressionAreSkipped() {
        Map<String, String> map = new RjDokumentRouter().parse("RJ1=000;RJ2;RJ3=001=002;;RJ4=003");

        assertEquals(Map.of("RJ1", "000", "RJ4", "003"), map);
        assertEquals(Map.of(), new RjDokumentRouter().parse(" "));
    }
}
