/*
 * Sends a new password for the user passed in as "rspDni" and closes the screen once the service
 * answers with exactly "OK"; any other reply or failure shows a toast and keeps the screen open
 * for another try.
 */
package com.bravomex.appmovilfacial;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class PasswordReload extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reload);
        final EditText etNuevaPassword = findViewById(R.id.etNuevaPassword);
        Button btnGuardar = findViewById(R.id.btnGuardar);
        // In the tests this screen is reached from a login whose password equals the user id, and
        // that id arrives here.
        final String rspDni = getIntent().getExtras().getString("rspDni");

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("usuario", rspDni);
                // The password is sent exactly as typed, with no check for length or emptiness.
                params.put("password", etNuevaPassword.getText().toString());
                client.post("https://service.example/model/wsFacial/biometricPasswordGet.php", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Only the exact body "OK" counts, so "OK" followed by a newline would
                        // still show the failure message.
                        if ("OK".equals(new String(responseBody))) {
                            // De vuelta en Login para ingresar con la nueva contraseña
                            Toast.makeText(getApplicationContext(), "Contraseña actualizada, ingrese nuevamente", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "No se pudo actualizar la contraseña", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Network errors and non-2xx statuses both end here with the same message
                        // as a rejected change.
                        Toast.makeText(getApplicationContext(), "No se pudo actualizar la contraseña", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
