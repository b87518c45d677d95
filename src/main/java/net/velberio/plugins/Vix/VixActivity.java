/*
 * Shows a purchase web page in a WebView and returns the outcome to a Cordova plugin call.
 * onCreate reads an optional language extra, loads the purchase URL from APIProvider, and
 * registers this activity as click listener on one view; a click on that view asks APIProvider for
 * a ticket token, and the reply arrives through a Handler. The static CallbackContext given to
 * setContextCallBack is shared by all instances, and every path that finishes the activity first
 * sends it one PluginResult. Resource names, log text and several result messages are built at
 * runtime by decryptString from a static table filled in the static block.
 */
package net.velberio.plugins.Vix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.List;

import modules.AtacPurchaseModule.dataStructureModule.ticketToken.OrderedTicket;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

import sdk.APIProvider;
import sdk.APIResponse;

public class VixActivity extends Activity implements View.OnClickListener
{

    private WebView wv;
    private ProgressBar progressBar;
    private TextView tv;

    /**
     * Defaults to English; onCreate switches it to Italian only when the language extra matches a
     * decoded value, ignoring case. It must be settled before prepareWebView, which builds the URL
     * from it.
     */
    private APIProvider.Language purchaseLanguage = APIProvider.Language.ENG;
    /**
     * Static so the plugin can store it before the activity starts. It is read on load failure, on
     * the token reply and on Back.
     */
    private static CallbackContext cordovaContext;

    private List<String> consoleMsgs;

    // Encoded string table and key used by decryptString
    private static char[] cipherTable;
    private static long cipherKey;

    /**
     * initCipher must run before any decryptString call, because decryptString reads cipherTable
     * and cipherKey. TAG is declared after this block but has no initializer of its own, so the
     * value assigned here stays.
     */
    static
    {
        initCipher();
        TAG = decryptString(281, 11, '\0').intern();
    }

    private static String TAG;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both the resource type and the resource name are decoded at runtime and then resolved by
        // getResourceId. The decoder arguments are derived from the package name, the target SDK
        // and string resources, so changing any of these changes the decoded text.
        setContentView(getResourceId(decryptString(getPackageName().codePointAt(6)-117, getResources().getString(2131623939).substring(3, 5).length()+4, (char) (25589 + getPackageName().length())).intern(), decryptString(getApplicationInfo().targetSdkVersion-23, getResources().getString(2131623941).substring(0, 3).codePointAt(1)-100, (char) (getPackageName().codePointAt(6)-117)).intern()));
        Bundle b = getIntent().getExtras();
        // Without extras the English default is kept.
        if (b != null) {
            String language = b.getString(decryptString(getApplicationInfo().targetSdkVersion-11, getResources().getString(2131623939).substring(3, 5).codePointAt(0)-24, (char) (2032 + getResources().getString(2131624089).substring(0, 6).codePointAt(0))).intern());
            if (language.equalsIgnoreCase(decryptString(getResources().getString(2131624089).substring(0, 6).codePointAt(2)-85, getPackageName().length()-27, (char) (4936 + getPackageName().length())).intern()))
                purchaseLanguage = APIProvider.Language.ITA;
        }
        // Called after the language is chosen because the URL depends on purchaseLanguage.
        prepareWebView();
        // The id resolved here is the one onClick compares against before requesting a token.
        findViewById(getResourceId(decryptString(getApplicationInfo().targetSdkVersion-1, getResources().getString(2131624089).substring(0, 6).codePointAt(2)-109, (char) (61199 + getApplicationInfo().targetSdkVersion)).intern(), decryptString(getApplicationInfo().targetSdkVersion+1, getPackageName().codePointAt(4)-109, (char) (31687 + getPackageName().codePointAt(18))).intern()))
            .setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(getResourceId(decryptString(getApplicationInfo().targetSdkVersion-1, getResources().getString(2131623943).substring(0, 17).codePointAt(3)-75, (char) (61199 + getPackageName().length())).intern(), decryptString(getApplicationInfo().targetSdkVersion+4, getResources().getString(2131623945).substring(2, 3).length()+10, (char) (44996 + getResources().getString(2131624129).substring(0, 6).length())).intern()));

    }

    public static void setContextCallBack(CallbackContext argContext)
    {
        cordovaContext = argContext;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true lets the menu show, but nothing is inflated into it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    private void prepareWebView()
    {
        wv = ((WebView)findViewById(getResourceId(decryptString(getResources().getString(2131624090).substring(0, 6).length()+22, getResources().getString(2131623941).substring(0, 3).length()-1, (char) (61117 + getResources().getString(2131624089).substring(0, 6).codePointAt(1))).intern(), decryptString(getApplicationInfo().targetSdkVersion+15, getResources().getString(2131623942).substring(2, 3).length()+6, (char) (getResources().getString(2131623943).substring(0, 17).codePointAt(15)-109)).intern())));
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        // JavaScript is enabled so the purchase page can run its scripts.
        wv.getSettings().setJavaScriptEnabled(true);

        // With a plain WebViewClient set, links open inside this WebView rather than in an
        // external browser.
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient()
        {
            // Shows the bar while a load is under way and hides it when the load completes. For
            // example, progress 40 with the bar gone makes it visible and sets it to 40; a later
            // 100 sets 100 and then hides it.
            public void onProgressChanged(WebView view, int progress)
            {
                if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
                if(progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
    });

        // If fetching or loading the URL throws, the plugin call gets an ERROR result and the
        // activity closes.
        try
        {
            Log.d(TAG, decryptString(getPackageName().length()+22, getResources().getString(2131623943).substring(0, 17).length()+16, (char) (32475 + getResources().getString(2131623942).substring(2, 3).codePointAt(0))).intern());
            String url = APIProvider.getPurchaseURL(purchaseLanguage);
            Log.d(TAG, decryptString(getPackageName().length()+55, getResources().getString(2131623939).substring(3, 5).codePointAt(1)-95, (char) (3822 + getResources().getString(2131623945).substring(2, 3).length())).intern() + url);
            wv.loadUrl(url);
        }
        catch (Exception e)
        {
            Log.d(TAG, decryptString(getApplicationInfo().targetSdkVersion+71, getPackageName().length()+12, (char) (47633 + getResources().getString(2131623944).substring(16, 17).codePointAt(0))).intern());
            e.printStackTrace();
            cordovaContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, decryptString(getApplicationInfo().targetSdkVersion+112, getApplicationInfo().targetSdkVersion-6, (char) (getPackageName().codePointAt(3)-46)).intern()));
            finish();
            return;
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, decryptString(getResources().getString(2131623945).substring(2, 3).codePointAt(0)+132, getResources().getString(2131623939).substring(3, 5).length()+17, (char) (43735 + getApplicationInfo().targetSdkVersion)).intern());
        // Only clicks on the view whose id resolves from the decoded type and name go on to the
        // token request.
        if (v.getId() == getResourceId(decryptString(getResources().getString(2131624129).substring(0, 6).length()+22, getResources().getString(2131623939).substring(3, 5).length()+0, (char) (61227 + getResources().getString(2131623944).substring(16, 17).length())).intern(), decryptString(getPackageName().length()+1, getPackageName().codePointAt(22)-118, (char) (31789 + getResources().getString(2131623941).substring(0, 3).length())).intern())) {
                Log.d(TAG, decryptString(getResources().getString(2131623942).substring(2, 3).length()+182, getApplicationInfo().targetSdkVersion-21, (char) (getResources().getString(2131623939).substring(3, 5).length()-2)).intern());
                // Without a callback there is nowhere to deliver the token, so the method logs and
                // stops before calling the API.
                if (cordovaContext == null)
                {
                    Log.e(TAG, decryptString(getResources().getString(2131623946).substring(24, 25).length()+190, getPackageName().codePointAt(15)-85, (char) (getResources().getString(2131623944).substring(16, 17).length()-1)).intern());
                    return;
                }
                Log.d(TAG, decryptString(getApplicationInfo().targetSdkVersion+186, getResources().getString(2131623941).substring(0, 3).length()+32, (char) (getPackageName().codePointAt(20)-105)).intern());

                // The Handler is created in onClick on the UI thread, so handleMessage runs there
                // too and can show Toasts and call finish.
                APIProvider.getTicketToken(new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        try
                        {
                            Log.d(TAG, msg.obj.toString());
                            // msg.obj is cast to APIResponse. Any other type throws
                            // ClassCastException, which the catch below reports as an error.
                            APIResponse.Status vixTxStatus = ((APIResponse)msg.obj).getStatus();
                            String vixTxMsg = ((APIResponse)msg.obj).getMessage();
                            String vixTxMsgWithStatus = ((APIResponse)msg.obj).getStatus() + ": " + ((APIResponse)msg.obj).getMessage();
                            PlusOrderedTicket responseToSend = null;

                            Bundle b = ((APIResponse)msg.obj).getBundle();

                            // A non-null bundle counts as success whatever the status is.
                            if (b != null)
                        {
                            OrderedTicket orderedTicket = (OrderedTicket) b.getSerializable("orderedTicket");
                            // Pairs the ticket stored under "orderedTicket" with the string under
                            // "ticketToken". Gson then turns the pair into the JSON sent with the
                            // OK result.
                            responseToSend = new PlusOrderedTicket(orderedTicket,b.getString("ticketToken"));
                            Gson gson  = new Gson();
                            String ticketJson= gson.toJson(responseToSend);
                            cordovaContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ticketJson));
                            finish();
                        }
                        else
                        {
                            // Only the error and exception statuses are handled. Any other status
                            // with no bundle does nothing, and the activity stays open.
                            if(vixTxStatus.equals(APIResponse.Status.error) || vixTxStatus.equals(APIResponse.Status.exception))
                            {
                                // For an invalid session the Italian toast asks the user to pick a
                                // ticket. The early return keeps the activity open so they can try
                                // again.
                                if (vixTxMsg.equals(getString(getResourceId("string","vix_error_session_invalid"))))
                                {
                                    Toast.makeText(getBaseContext(),"Selezionare un titolo per procedere.",Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else if (vixTxMsg.equals(getString(getResourceId("string","vix_error_time"))))
                                {
                                    // Sends
                                    // {"status":"exception","type":"TimeStampTooOldException"} as
                                    // an ERROR object, so the JavaScript side can branch on the
                                    // type field.
                                    JSONObject jsObj= new JSONObject();
                                    jsObj.put("status","exception");
                                    jsObj.put("type","TimeStampTooOldException");
                                    cordovaContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, jsObj));
                                    finish();

                                }else
                                {
                                    // Any other error message is only shown, and the activity
                                    // stays open.
                                    Toast.makeText(getBaseContext(),vixTxMsg,Toast.LENGTH_SHORT).show();
                                }
                            }
                        }


                        } catch (Exception e)
                        {
                            // Any exception while handling the reply, including a JSONException
                            // from put, ends the call with a fixed error string.
                            Log.d(TAG, "Eccezione in handleMEssage");
                            e.printStackTrace();
                            cordovaContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error retrieving purchase Token"));
                            finish();

                        }
                    }
                });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back on key-down counts as a failed purchase: an ERROR result is sent and the activity
        // finishes. Returning true consumes the event, so the default Back handling does not also
        // run.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    cordovaContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, decryptString(getResources().getString(2131624090).substring(0, 6).length()+244, getApplicationInfo().targetSdkVersion+2, (char) (35887 + getApplicationInfo().targetSdkVersion)).intern()));
                    finish();
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }


    private int getResourceId(String type, String name)
    {
        // Resolves ids by name at runtime in the app's own package instead of through the
        // generated R class. getIdentifier returns 0 when no such resource exists.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    // Decodes `length` characters of the string table starting at index x, masked with y
    private static String decryptString(int x, int length, char y) {
        // Output char i is cipherTable[x+i] XOR (i*cipherKey) XOR y, cut to 16 bits by the char
        // cast. For i = 0 the key term is zero, so the first char is cipherTable[x] XOR y. Indices
        // x through x+length-1 are read, so x+length must not exceed the table length.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (cipherTable[x + i] ^ i * cipherKey ^ y);
        }
        return new String(chars);
    }

    /**
     * Called only from the static initializer, before any decryptString use.
     */
    static void initCipher() {
        cipherTable = new char[]{};
        cipherKey = -8613822121334980674L;
    }

}
