package net.velberio.plugins.sostaservice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.velberio.plugins.baseservice.BaseService;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnparsableResponceException;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnsuccessfulResponseException;
import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;

import okhttp3.Response;
import okhttp3.Callback;

import org.json.JSONObject;

public class SostaService extends BaseService{

    protected static final String SOSTA_PROD_SERVICE_KEY = "sosta.v1se";

    protected static final String SOSTA_STAGE_SERVICE_KEY = "sosta.v1se";
    protected static final String SOSTA_TEST_SERVICE_KEY = "sosta.v1se.test";

    public static final String TERMINA_SOSTA = "FineSosta";

    public static final String PROLUNGA_SOSTA = "ProlungaSosta";

    public static final String SOSTE_ATTIVE = "SosteAttive";

    public static final String ACCOUNT = "Account";


    public SostaService(Context context, Ambiente ambiente) {
        super(context, ambiente);
    }

    // region Helper methods
    /**
     * Ottiene il JSON di risposta o una eccezione se fallito
     *
     * @param response la risposta
     * @return il JSON di risposta
     * @throws SostaServiceUnparsableResponceException          errore durante l'estrazione del JSON
     * @throws SostaServiceUnsuccessfulResponseException errore dovuto ad una risposta fallita
     */
    public static JSONObject getJsonResponseBody(Response response) throws SostaServiceUnparsableResponceException, SostaServiceUnsuccessfulResponseException {
        if (response == null) {
            throw new SostaServiceUnsuccessfulResponseException();
        } else if (!response.isSuccessful()) {
            throw new SostaServiceUnsuccessfulResponseException();
        } else {
            String exceptionMessage;
            try {
                JSONObject responseJson = new JSONObject(response.body().string());
                boolean esito = responseJson.getBoolean("Esito");
                if (esito) {
                    return responseJson;
                }else
                    exceptionMessage = responseJson.getString("MsgEsito");
            } catch (Exception e) {
                throw new SostaServiceUnparsableResponceException(e);
            }
            throw new SostaServiceUnsuccessfulResponseException(exceptionMessage);
        }
    }


    // endregion

    @Override
    public String getMasterKey() {
        return "";
    }

    @Override
    public String getBaseUrl() {
        String url;
        switch (ambiente) {
            case Test:
                url = SOSTA_TEST_SERVICE_KEY;
                break;
            case Stage:
                url = SOSTA_STAGE_SERVICE_KEY;
                break;
            default:
                url = SOSTA_PROD_SERVICE_KEY;
                break;
        }
        return url;
    }

    @Override
    public String getAppClient() {
        return "YOUR_APP_CLIENT";
    }

    @Override
    public CertificatePinningRule[] getCertificatePinningRules() {
        return new CertificatePinningRule[]{
                new CertificatePinningRule("*.transit-api.example", "", "", ""),
                new CertificatePinningRule("*.transit-api.example", "", "", "")
        };
    }


    /**
     * Prolunga la sosta al parcheggio
     *
     * @param idSmartCard id della smartcard
     * @param guid            identificativo Guid
     * @param nuovaDataTermine            nuova data di termine sosta
     * @param idServizio            valore inviato come Vettore
     * @param rifVendita       valore inviato come RifVendita
     * @param callback       listener della risposta del server
     */
    public void extendParkingTime(final String idSmartCard, String guid, final String nuovaDataTermine, String idServizio, String rifVendita, Callback callback) {
        Map<String, String> dataMap = new HashMap<String, String>(5);
        dataMap.put("DataTermine", nuovaDataTermine);
        dataMap.put("Guid", guid);
        dataMap.put("RifVendita", rifVendita);
        dataMap.put("Tessera", idSmartCard);
        dataMap.put("Vettore", idServizio);

        JSONObject jsonRequestParameters = new JSONObject(dataMap);

       networking.post(urlForResource(SostaService.ACCOUNT, SostaService.PROLUNGA_SOSTA),jsonRequestParameters,callback);
    }


    /**
     * Termina la sosta al parcheggio
     * @param idSmartCard id della smartcard
     * @param guid            identificativo Guid
     * @param idServizio            valore inviato come Vettore
     * @param rifVendita       valore inviato come RifVendita
     * @param callback       listener della risposta del server
     */
    public void stopParking(final String idSmartCard, String guid, String idServizio, String rifVendita, Callback callback) {
        Map<String, String> dataMap = new HashMap<String, String>(4);
        dataMap.put("Guid", guid);
        dataMap.put("RifVendita", rifVendita);
        dataMap.put("Tessera", idSmartCard);
        dataMap.put("Vettore", idServizio);

        JSONObject jsonRequestParameters = new JSONObject(dataMap);

        networking.post(urlForResource(SostaService.ACCOUNT, SostaService.TERMINA_SOSTA),jsonRequestParameters, callback);

    }


    /**
     * Recupera le soste attive
     * @param idSmartCard id della smartcard
     * @param callback       listener della risposta del server
     */
    public void fetchSosteAttive(final String idSmartCard, Callback callback) {
        Map<String, String> dataMap = new HashMap<String, String>(1);
        dataMap.put("Tessera", idSmartCard);


        JSONObject jsonRequestParameters = new JSONObject(dataMap);

        networking.post(urlForResource(SostaService.ACCOUNT, SostaService.SOSTE_ATTIVE),jsonRequestParameters,callback);

    }




}
