/*
 * Shows the outcome of a facial comparison received through Intent extras. onCreate decodes the
 * Base64 photo, flattens the result array into comma-separated fields, extracts a record id, and
 * fills the views according to the first field. Two buttons then open a web record for that id or
 * return to Login.
 */
package com.bravomex.appmovilfacial;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.Base64;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RspFacial extends AppCompatActivity {
    ImageView imageView;
    /**
     * These are fields so the anonymous click listeners can read rspCodId.
     */
    String rspCod, codResultado, rspCodId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tomar__fotografia);
        TextView Resultado = findViewById(R.id.rspResultado);
        TextView RespCodResult = findViewById(R.id.rspCodResult);
        TextView RespDni = findViewById(R.id.rspDni);
        TextView RespNombres = findViewById(R.id.rspNombres);
        TextView RespApellidos = findViewById(R.id.rspApellidos);
        TextView RespFechaCa = findViewById(R.id.rspFechaCa);
        TextView RespFechaReg = findViewById(R.id.rspFechaReg);
        Button btnConstancia = findViewById(R.id.btnConstancia);
        Button btnConsulta = findViewById(R.id.btnConsulta);
        imageView = findViewById(R.id.rspImgen);

        final Bundle extras = getIntent().getExtras();
        // All three extras must be present; a missing key fails here before any view is filled.
        String rspResult = extras.getString("rspResult").toString();
        String rspImagen = extras.getString("rspImagen").toString();
        String rspId = extras.getString("rspId").toString();
        byte [] imagenBytes = Base64.decode(rspImagen,Base64.DEFAULT);
        // Bytes that are not an image make decodeByteArray return null, which leaves the image
        // view empty.
        Bitmap imagenBitmap = BitmapFactory.decodeByteArray(imagenBytes,0,imagenBytes.length);

        String jsonLimpio = rspResult.replace("[", "").replace("]", "").replace("\"", "");
        // Example: ["hit","123","ANA","RUIZ","SOTO","2030-01-01"] becomes
        // hit,123,ANA,RUIZ,SOTO,2030-01-01, which splits into six fields. A comma inside any value
        // shifts every later index.
        String[] jsonLimpioSeparado = jsonLimpio.split(",");
        codResultado = jsonLimpioSeparado[0];
        String idLimpio = rspId.replace("[", "").replace("]}", "");
        // Example: {"dataid":[42]} becomes {"dataid":42, and splitting on dataid": leaves 42 at
        // index 1. Text without that marker yields one element, and index 1 then throws.
        String[] idSeparado = idLimpio.split("dataid\":");
        rspCodId = idSeparado[1];
        // The registration time is the device clock at the moment this screen opens.
        String FechaReg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

        // Both match branches read indexes 1 to 5, so at least six fields are needed. The surnames
        // join fields 3 and 4 with a space.
        if("no_hit".equals(codResultado)){
            rspCod = "NO CORRESPONDE";
            RespCodResult.setText(rspCod);
            RespDni.setText(jsonLimpioSeparado[1]);
            RespNombres.setText(jsonLimpioSeparado[2]);
            RespApellidos.setText(jsonLimpioSeparado[3]+ " " +jsonLimpioSeparado[4]);
            RespFechaCa.setText(jsonLimpioSeparado[5]);
            RespFechaReg.setText(FechaReg);
            imageView.setImageBitmap(imagenBitmap);
        }else if("hit".equals(codResultado)){
            rspCod = "SI CORRESPONDE";
            RespCodResult.setText(rspCod);
            RespDni.setText(jsonLimpioSeparado[1]);
            RespNombres.setText(jsonLimpioSeparado[2]);
            RespApellidos.setText(jsonLimpioSeparado[3]+ " " +jsonLimpioSeparado[4]);
            RespFechaCa.setText(jsonLimpioSeparado[5]);
            RespFechaReg.setText(FechaReg);
            imageView.setImageBitmap(imagenBitmap);
        }else{
            rspCod = "ERROR!";
            RespCodResult.setText(rspCod);
            RespFechaReg.setText(FechaReg);
            Resultado.setText(rspResult + " " +rspCodId);
            imageView.setImageBitmap(imagenBitmap);
        }
        btnConstancia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), rspCodId, Toast.LENGTH_SHORT).show();
                String url = "https://facial-api.example/model/wsFacial/biometricConsta.php?idCons="+rspCodId;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        btnConsulta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished, so it stays beneath Login on the back stack.
                Intent intent = new Intent(RspFacial.this, Login.class);
                startActivity(intent);
            }
        });
    }
}
