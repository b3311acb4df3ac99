/*
 * Gates app start on a device check. onCreate calls obtenerYVerificarImei, which builds an
 * identifier from ANDROID_ID and, when verificarRoot finds no working su, posts it to a server.
 * Only an exact expected reply opens Login and finishes this screen. Any other reply, or a failed
 * request, shows toasts and throws SecurityException from the callback.
 */
package com.bravomex.appmovilfacial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class splash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 5000);
        // This runs immediately in onCreate, independent of the timer above.
        obtenerYVerificarImei();
    }

    private boolean verificarRoot() {
        boolean tieneRoot = false;
        try {
            // If no su binary exists, exec throws, and the catch treats that as not rooted.
            Process proceso = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(proceso.getOutputStream());
            os.writeBytes("exit\n");
            os.flush();
            // waitFor blocks the calling thread, here the main thread, until su exits. An exit
            // status of 0 means a root shell ran and accepted exit.
            proceso.waitFor();
            if (proceso.exitValue() == 0) {
                tieneRoot = true;
            }
            proceso.destroy();
        } catch (Exception e) {
            tieneRoot = false;
        }
        return tieneRoot;
    }

    private void obtenerYVerificarImei() {
        String imei = generateUniqueId(this.getApplicationContext());
        // generateUniqueId always returns a non-null string, so the else branch is reached only
        // when verificarRoot reports root.
        if (imei != null && !verificarRoot()) {
            verificarImeiEnServidor(imei);
        } else {
            Toast.makeText(getApplicationContext(), "IMEI no disponible", Toast.LENGTH_LONG).show();
        }
    }

    private String generateUniqueId(Context context){
        // The value sent as imeiIRP is this fixed prefix plus Settings.Secure.ANDROID_ID, not a
        // hardware IMEI.
        return "MFAppJLGL-"+Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void verificarImeiEnServidor(final String imei) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("imeiIRP", imei);
        // The callbacks run asynchronously after onCreate returns, and there is no retry.
        client.post("https://facial-api.example/model/wsFacial/biometricImeiGet.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset and compared exactly, so
                // trailing whitespace or a newline counts as denial.
                String response = new String(responseBody);
                // Verifica la respuesta del servidor para determinar el estado del IMEI
                if (response.equals("P015dmhTdFP")) {
                    // Si el IMEI está permitido, muestra un mensaje de permiso de acceso y abre el login
                    Toast.makeText(getApplicationContext(), "Acceso permitido: "+imei, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(splash.this,Login.class);
                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so Back from Login does
                    // not return here.
                    finish();
                } else {
                    // Si el IMEI no está permitido, muestra un mensaje de acceso no permitido y detiene la aplicación
                    Toast.makeText(getApplicationContext(), "Acceso no permitido", Toast.LENGTH_LONG).show();
                    mostrarMensajeDesinstalarApp();
                    // Login is never started on this path.
                    throw new SecurityException("Se produjo un error de seguridad. Por favor, compruebe los permisos de la aplicación.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Si ocurre un error en la solicitud de verificación, muestra un mensaje y detiene la aplicación
                mostrarMensajeDesinstalarApp();
                // This is reached on network errors and on non-2xx status codes, since the handler
                // routes those here.
                throw new SecurityException("Se produjo un error de seguridad. Por favor, compruebe los permisos de la aplicación.");
            }
        });
    }

    private void mostrarMensajeDesinstalarApp() {
        // Muestra un mensaje informando al usuario que debe desinstalar la aplicación
        Toast.makeText(getApplicationContext(), "Por favor, desinstale la aplicación.", Toast.LENGTH_LONG).show();
    }


}
