/*
 * Performs each SOAP call on the IntentService worker thread and reports to a ResultReceiver: code
 * 1 with the reply text under "data", code 2 with the exception text under "response".
 * startService packs server, function, parameters and receiver into an Intent; onHandleIntent
 * copies them into fields and calls send. The token and the last reply header are static, so they
 * carry over to later requests. When a reply rejects the token, GEN_Register asks for a new one,
 * the registration reply is stored as the token, and the original request is rebuilt from the
 * fields and sent again.
 */
package com.miverel.wsoutdoor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

public class SOAPHelper extends IntentService {
    private static final String TAG = SOAPHelper.class.getSimpleName();
    private static final String ACTION_SEND = "com.miverel.wsoutdoor.action.SEND";
    private static final String EXTRA_SERVER = "com.miverel.wsoutdoor.extra.SERVER";
    private static final String EXTRA_FUNCTION = "com.miverel.wsoutdoor.extra.FUNCTION";
    private static final String EXTRA_PARAMS = "com.miverel.wsoutdoor.extra.PARAMS";
    private static final String EXTRA_RECEIVER = "com.miverel.wsoutdoor.extra.RECEIVER";
    private static final String NAMESPACE = "urn:WS_OutDoor";
    private static final String URL = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws";
    /**
     * Header of the latest reply to a non-registration call; being static it outlives the request
     * and is attached to every later envelope once set.
     */
    private static Element[] header;
    private String mServer;
    private String mName;
    private HashMap<String, String> mParams;
    private ResultReceiver mReceiver;
    /**
     * Set once a re-registration has been requested for the current intent; onHandleIntent clears
     * it for each new intent.
     */
    private boolean mRegistered;

    /**
     * Starts empty, so requests carry an empty sJeton until a registration reply has been stored.
     */
    private static String mToken = "";
    public static String getToken() {
        return mToken;
    }

    public SOAPHelper() {
        super("SOAPHelper");
    }

    public static void startService(Context context, String server, String function, HashMap<String, String> params, SOAPReceiver receiver) {
        Intent intent = new Intent(context, SOAPHelper.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_FUNCTION, function);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_PARAMS, params);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                mServer = intent.getStringExtra(EXTRA_SERVER);
                mName = intent.getStringExtra(EXTRA_FUNCTION);
                mParams = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_PARAMS);
                mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                mRegistered = false;
                send(mServer, mName, mParams, mReceiver);
            }
        }
    }

    /**
     * Recursion runs through GEN_Register and through the resend below; the resend uses the fields
     * rather than these arguments, so the register call's own parameters never leak into it.
     */
    private void send(String server, String name,  HashMap<String, String> params, ResultReceiver receiver) {
        SoapObject request = new SoapObject(NAMESPACE, name);

        StringBuilder log = new StringBuilder(NAMESPACE+"/"+name+" {");
        if (params != null) {
            for (String s : params.keySet()) {
                // The caller's value for sJeton is ignored in favour of the current static token,
                // so a resend after re-registration carries the new token from the same params.
                if (s.equals("sJeton")) {
                    request.addProperty(s, mToken);
                    log.append(" sJeton:").append(mToken);
                }
                else {
                    request.addProperty(s, params.get(s));
                    log.append(" ").append(s).append(":").append(params.get(s));
                }
            }
        }

        Log.d(TAG, log+" }");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = false;
        if (header != null)
            envelope.headerOut = header;

        final Bundle bundle = new Bundle();

        HttpTransportSE httpRequest = new HttpTransportSE("https://" + server + URL);
        try {
            httpRequest.call(NAMESPACE+"/"+name, envelope);

            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            String data = response.toString();
            Log.d(TAG, "data received: "+data);

            // Returning here means the registration reply itself is never delivered; only the
            // outcome of the resend reaches the receiver.
            if (name.equals("GEN_RegisterEx")) {
                mToken = data;
                Log.d(TAG, "new token is: "+mToken);
                send(mServer, mName, mParams, mReceiver); //reSend
                return;
            }
            else {
                bundle.putString("data", data);
                header = envelope.headerIn;

                try { //searching if JSON
                    JSONObject jsonObject = new JSONObject(data);
                    // A JSON reply missing Status or Message also throws JSONException, so it
                    // falls through to the string checks below and, if none match, is delivered as
                    // data.
                    String status = jsonObject.getString("Status");
                    String message = jsonObject.getString("Message");
                    // Status must be exactly KO while the message is compared ignoring case, so
                    // "INVALID TOKEN" also triggers re-registration.
                    if (status.equals("KO") && message.equalsIgnoreCase("Invalid token")) {
                        GEN_Register(); //re-register
                        return;
                    }
                }
                catch (JSONException e) { //searching if String
                    if (data.equalsIgnoreCase("ERROR : Invalid Key") || data.equals("-1")) {
                        GEN_Register(); //re-register
                        return; // will re-send through receiver
                    }
                }

                if (receiver != null) receiver.send(1, bundle);
            }
        } catch (Exception e) {
            // Any failure ends here, including a response that is not a SoapPrimitive; its text
            // goes to the receiver under "response".
            bundle.putString("response", e.toString());
            if (receiver != null) receiver.send(2, bundle);
        }
    }

    /**
     * Once per request: its failure, or a token rejected again, goes to the request's receiver.
     */
    private void GEN_Register() {
        // GEN_Register is only reached from inside send's try block, so this exception is caught
        // there and reported as code 2 with its message text.
        if (mRegistered) throw new IllegalStateException("Token rejected again");
        mRegistered = true;
        HashMap<String, String> paramsRegister = new HashMap<>();
        paramsRegister.put("sIdentifiant", Encryption.encrypt(getIdentifier()));
        send(mServer, "GEN_RegisterEx", paramsRegister, mReceiver);
    }

    // UTC date and hour, followed by the local minutes rounded down to ten
    private String getIdentifier() {
        int min = Integer.parseInt(new SimpleDateFormat("mm", Locale.getDefault()).format(System.currentTimeMillis()));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd - HH", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The minute is appended straight after the UTC hour with no separator: hour 14 and minute
        // 47 end the text in "- 1440", since 47 / 10 is 4; minute 5 gives "- 1400".
        return "Bienvenue chez EXAMPLECORP le " + sdf.format(System.currentTimeMillis()) + (min / 10) + "0";
    }
}
