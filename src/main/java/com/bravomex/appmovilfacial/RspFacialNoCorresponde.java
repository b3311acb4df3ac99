/*
 * Shows a non-matching facial comparison from Intent extras. It decodes the Base64 photo, splits
 * the result array into fields, extracts the record id, and fills the personal fields only when
 * the first field is no_hit. One button opens the non-match record page for that id, and the other
 * starts Login.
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

public class RspFacialNoCorresponde extends AppCompatActivity {
    ImageView imageView;
    /**
     * rspCodId is a field so the click listener below can read it after onCreate returns.
     */
    String rspCod, codResultado, rspCodId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rsp_facial_no_corresponde);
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
        String rspResult = extras.getString("rspResult").toString();
        String rspImagen = extras.getString("rspImagen").toString();
        String rspId = extras.getString("rspId").toString();
        byte [] imagenBytes = Base64.decode(rspImagen,Base64.DEFAULT);
        // A null bitmap from undecodable bytes leaves the image view blank.
        Bitmap imagenBitmap = BitmapFactory.decodeByteArray(imagenBytes,0,imagenBytes.length);

        String jsonLimpio = rspResult.replace("[", "").replace("]", "").replace("\"", "");
        // Brackets and quotes are stripped first, so index 0 is the bare result code. Indexes 1 to
        // 5 are the values shown as DNI, names, the two surnames and FechaCa.
        String[] jsonLimpioSeparado = jsonLimpio.split(",");
        codResultado = jsonLimpioSeparado[0];
        String idLimpio = rspId.replace("[", "").replace("]}", "");
        String[] idSeparado = idLimpio.split("dataid\":");
        // Example: {"dataid":[7]} reduces to {"dataid":7, so index 1 of the split is 7.
        rspCodId = idSeparado[1];
        String FechaReg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

        // Any code other than no_hit leaves every view as the layout defines it, but both buttons
        // still work with the parsed id.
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

        }
        btnConstancia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), rspCodId, Toast.LENGTH_SHORT).show();
                // This uses a different page from RspFacial's constancia button and passes
                // rspCodId as idCons.
                String url = "https://facial-api.example/model/wsFacial/biometricConstaNo.php?idCons="+rspCodId;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        btnConsulta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is stacked on top, and this screen is not finished.
                Intent intent = new Intent(RspFacialNoCorresponde.this, Login.class);
                startActivity(intent);
            }
        });
    }
}
