// Stand-in for the WS_OutDoor web service, which can't be had here: an HTTPS server on localhost for the tests.
// GEN_RegisterEx gives a token for a valid sIdentifiant; other functions echo name, parameters and Session header.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;

public class WSOutDoorServer {
    private static final String NAMESPACE = "urn:WS_OutDoor";
    /** The server's own copy of the key in Encryption. */
    private static final byte[] KEY = "WSOutDoor-AES128".getBytes(StandardCharsets.UTF_8);
    private final HashSet<String> tokens = new HashSet<>();
    private final HttpsServer server;
    /** Set by tests: the answer to all but GEN_RegisterEx, and the clock's offset. */
    public String answer;
    public long clockOffset;

    public WSOutDoorServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws", this::handle);
        server.start();
    }

    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        SoapSerializationEnvelope request = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        String session = "";
        TreeMap<String, String> params = new TreeMap<>();
        int status = 200;
        SoapObject body;
        try {
            request.parse(exchange.getRequestBody());
            for (Element element : request.headerIn == null ? new Element[0] : request.headerIn)
                if (element.getName().equals("Session")) session = new SoapPrimitive(element).toString();
            for (Element element : SoapSerializationEnvelope.elements(request.bodyIn))
                params.put(element.getName(), new SoapPrimitive(element).toString());
            String function = request.bodyIn.getName();
            body = new SoapObject(NAMESPACE, function + "Response").addProperty("return", reply(function, params, session));
        } catch (Exception e) {
            status = 500;
            body = new SoapObject(SoapEnvelope.ENV, "Fault").addProperty("faultcode", "soap:Client").addProperty("faultstring", e.toString());
        }
        Element header = new Element().createElement(NAMESPACE, "Session");
        header.addChild(Element.TEXT, session.isEmpty() ? UUID.randomUUID().toString() : session);
        SoapSerializationEnvelope reply = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        reply.headerOut = new Element[] {header};
        reply.setOutputSoapObject(body);
        exchange.sendResponseHeaders(status, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            reply.write(out);
        }
    }

    private String reply(String function, TreeMap<String, String> params, String session) throws Exception {
        if (function.equals("GEN_RegisterEx")) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            String identifier = new String(cipher.doFinal(Base64.getDecoder().decode(params.get("sIdentifiant"))), StandardCharsets.UTF_8);
            long now = System.currentTimeMillis() + clockOffset;
            if (!identifier.equals(identifier(now)) && !identifier.equals(identifier(now - 600000)))
                throw new SecurityException("Unknown identifier");
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return token;
        }
        if (answer != null) return answer;
        String token = params.remove("sJeton");
        if (token == null || token.isEmpty()) return "ERROR : Invalid Key";
        if (!tokens.contains(token)) return "{\"Status\":\"KO\",\"Message\":\"Invalid token\"}";
        return new JSONObject(params).put("Function", function).put("Session", session).toString();
    }

    /** As SOAPHelper.getIdentifier() at the given time. */
    private static String identifier(long time) {
        int min = Integer.parseInt(new SimpleDateFormat("mm", Locale.getDefault()).format(time));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd - HH", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "Bienvenue chez EXAMPLECORP le " + sdf.format(time) + (min / 10) + "0";
    }
}
