/*
 * Runs the login screen. At start it requests permissions and builds a device identifier from
 * ANDROID_ID with a fixed prefix. If the root check returns false, it posts that identifier to a
 * verification service whose reply must equal a fixed string, or a SecurityException is thrown.
 * The login button posts the username and password, and a non-empty JSON array reply counts as
 * success. The device identifier is then stored under the key Historial checks, and the app opens
 * PasswordReload when the username equals the password, or MainActivity otherwise.
 */
package com.bravomex.appmovilfacial;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.DataOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class Login extends AppCompatActivity {
    private CheckBox mostrarPassword;
    TelephonyManager manager;

    // Declarar las constantes SHARED_PREF_NAME y KEY_NAME
    private static final String SHARED_PREF_NAME = "MYAPP";
    /**
     * This key and the preference file name must match the ones Historial reads, or its startup
     * check throws.
     */
    private static final String KEY_NAME = "name";

    // Declarar la variable sharedPreferences
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Button btnlogin =findViewById(R.id.btnLogin);
        EditText user_et=findViewById(R.id.et_usuario);
        final EditText pass_et = findViewById(R.id.et_password);

        sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        mostrarPassword = findViewById(R.id.checkBox);

        // Switches the password field between masked and visible text while keeping the text
        // class.
        mostrarPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked){
                    pass_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }else{
                    pass_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        //Permiso IMEI teléfono
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // If the permission is not granted, request it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE}, 0);
        }

        // Runs right after the permission request without waiting for its result. ANDROID_ID needs
        // no runtime permission.
        obtenerYVerificarImei();

        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are read when the button is clicked, not when the screen is created.
                final String user=user_et.getText().toString();
                final String password=pass_et.getText().toString();
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("usuario",user);
                params.put("password",password);
                final ProgressDialog progresoDialogo = new ProgressDialog(Login.this);
                progresoDialogo.setMessage("Cargando...");
                progresoDialogo.show();
                client.post("https://service.example/model/wsFacial/biometricLoginGet.php", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (statusCode == 200) {
                            progresoDialogo.dismiss();
                            try {
                                JSONArray Datosconsulta = new JSONArray(new String(responseBody));

                                // An empty array means the credentials were rejected.
                                if(Datosconsulta.length()==0){

                                    Toast.makeText(getApplicationContext(), "Usuario no registrado o Contraseña Incorrecta", Toast.LENGTH_SHORT).show();

                                }else {
                                    // El servidor comprueba la contraseña y responde [] si no coincide
                                    if (user.equals(password)) {

                                        // Both branches store the same device identifier before
                                        // leaving, so Historial's identifier check passes
                                        // afterwards.
                                        final String uniqueId = generateUniqueId(getApplicationContext());

                                        // Guardar los valores en SharedPreferences
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString(KEY_NAME, uniqueId);
                                        editor.apply();

                                        // For example, username "12345678" with password
                                        // "12345678" opens PasswordReload with rspDni set to
                                        // "12345678".
                                        Intent intent = new Intent(Login.this, PasswordReload.class);
                                        intent.putExtra("rspDni",user);
                                        startActivity(intent);
                                    } else {
                                        final String uniqueId = generateUniqueId(getApplicationContext());

                                        // Guardar los valores en SharedPreferences
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString(KEY_NAME, uniqueId);
                                        editor.apply();

                                        Toast.makeText(getApplicationContext(), "Se inicio sesión correctamente", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(Login.this, MainActivity.class);
                                        // Only the first record is used. The server's TokenIRP
                                        // field is passed on as the tokenIRP extra, the name
                                        // Historial reads.
                                        intent.putExtra("Nombres",Datosconsulta.getJSONObject(0).getString("nombre"));
                                        intent.putExtra("Usua",Datosconsulta.getJSONObject(0).getString("usuario"));
                                        intent.putExtra("tokenIRP",Datosconsulta.getJSONObject(0).getString("TokenIRP"));
                                        startActivity(intent);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Respuesta no válida del servidor", Toast.LENGTH_SHORT).show();
                            }
                        }


                        // called when response HTTP status is "200 OK"
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Network errors and non-2xx statuses show the same credentials message,
                        // so the user cannot tell them apart.
                        Toast.makeText(getApplicationContext(), "Usuario no registrado o Contraseña Incorrecta", Toast.LENGTH_SHORT).show();
                        progresoDialogo.dismiss();
                        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    }
                });
            }
        });

    }

    /**
     * Reports root when an "su" process starts and exits with status 0 after receiving "exit". If
     * su is missing, exec throws, the exception is swallowed and the method returns false.
     */
    private boolean verificarRoot() {
        boolean esRoot = false;
        try {
            Process proceso = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(proceso.getOutputStream());
            os.writeBytes("exit\n");
            os.flush();
            // Blocks the calling thread, here the one running onCreate, until the su process ends.
            proceso.waitFor();
            if (proceso.exitValue() == 0) {
                esRoot = true;
            }
            proceso.destroy();
        } catch (Exception e) {
            // Ocurrió un error al verificar el acceso root.
        }
        return esRoot;
    }

    private void obtenerYVerificarImei() {
        // Obtener el identificador del dispositivo
        String imeiIRP = generateUniqueId(getApplicationContext());
        // The server check runs only when verificarRoot returns false; a rooted device gets a
        // toast and no request is sent.
        if (imeiIRP != null && !verificarRoot()) {
            verificarImeiEnServidor(imeiIRP);
        } else {
            Toast.makeText(getApplicationContext(), "IMEI no disponible", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Deterministic for a given device and app signing key; for example, an ANDROID_ID of "abc"
     * gives "MFAppDemo-abc".
     */
    private String generateUniqueId(Context context) {
        // Obtenemos el ANDROID_ID del dispositivo
        String securityHash = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Añadimos un prefijo fijo al ANDROID_ID para generar el identificador único
        return "MFAppDemo-" + securityHash;
    }



    /**
     * Sends the identifier with no progress dialog and does not block the login button while the
     * reply is pending.
     */
    private void verificarImeiEnServidor(String imeiIRP) {
        // Verificar el identificador del dispositivo en el servidor
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("imeiIRP",imeiIRP);

        // The reply bytes are decoded with the default charset and compared exactly to a fixed
        // string, so any extra character, including whitespace, counts as a mismatch.
        client.post("https://service.example/model/wsFacial/biometricImeiGet.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Manejar la respuesta del servidor
                if (!new String(response).equals("P015dmhTdFP")){
                    // IMEI no verificado, mostrar mensaje
                    Toast.makeText(getApplicationContext(), "Acceso no permitido", Toast.LENGTH_LONG).show();
                    // The uninstall toast is queued after the "Acceso no permitido" toast and
                    // before the exception is thrown.
                    mostrarMensajeDesinstalarApp();
                    // Detener la ejecución de la app con una excepción
                    throw new SecurityException("Se produjo un error de seguridad. Por favor, compruebe los permisos de la aplicación.");

                }
            }

            // A connection error or non-2xx status gets the same treatment as a mismatched reply:
            // the uninstall message and a SecurityException.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                // Manejar errores de conexión o del servidor
                mostrarMensajeDesinstalarApp();
                // Detener la ejecución de la app con una excepción
                throw new SecurityException("Se produjo un error de seguridad. Por favor, compruebe los permisos de la aplicación.");
            }
        });
    }

    private void mostrarMensajeDesinstalarApp() {
        // Mostrar un mensaje al usuario sobre la necesidad de desinstalar la aplicación.
        Toast.makeText(getApplicationContext(), "Por favor, desinstale la aplicación.", Toast.LENGTH_LONG).show();
    }

}
