/*
 * Checks how SostaService.getJsonResponseBody turns an HTTP response into its JSON body. With
 * status 200 and "Esito" true it returns the parsed object, and "Esito" false throws the
 * unsuccessful exception with "MsgEsito" as its message. A 500 status throws that same exception
 * even when "Esito" is true, and a body that is not JSON throws the unparsable exception. Each
 * case builds its Response in memory through response(), so nothing goes over a network.
 */
package net.velberio.plugins.sostaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import net.velberio.plugins.sostaservice.exception.SostaServiceUnparsableResponceException;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnsuccessfulResponseException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SostaServiceTest {

    @Test
    public void theBodyIsReturnedWhenEsitoIsTrue() throws Exception {
        assertEquals(7, SostaService.getJsonResponseBody(response(200, "{\"Esito\":true,\"Data\":7}")).getInt("Data"));
    }

    @Test
    public void esitoFalseThrowsWithMsgEsito() {
        Exception e = assertThrows(SostaServiceUnsuccessfulResponseException.class,
                () -> SostaService.getJsonResponseBody(response(200, "{\"Esito\":false,\"MsgEsito\":\"Sosta scaduta\"}")));
        assertEquals("Sosta scaduta", e.getMessage());
    }

    @Test
    public void anUnsuccessfulStatusThrowsUnsuccessful() {
        assertThrows(SostaServiceUnsuccessfulResponseException.class,
                () -> SostaService.getJsonResponseBody(response(500, "{\"Esito\":true}")));
    }

    @Test
    public void aBodyThatIsNotJsonThrowsUnparsable() {
        assertThrows(SostaServiceUnparsableResponceException.class,
                () -> SostaService.getJsonResponseBody(response(200, "<html/>")));
    }

    /**
     * OkHttp's Response.Builder refuses to build without a request, protocol, code and message, so
     * a fixed local request and an empty message fill those. The body is labelled as JSON but
     * holds whatever text is given.
     */
    private static Response response(int code, String body) {
        return new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(ResponseBody.create(MediaType.parse("application/json"), body))
                .build();
    }
}
