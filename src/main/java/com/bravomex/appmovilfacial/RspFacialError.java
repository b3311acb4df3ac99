/*
 * Shows an error screen for a facial comparison result received through Intent extras. It uses the
 * same photo decoding, field splitting and id extraction as RspFacial. Its views are written only
 * when the first field is neither hit nor no_hit; the status then reads ERROR! and the raw result
 * and id are shown.
 */
package com.bravomex.appmovilfacial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.Base64;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RspFacialError extends AppCompatActivity {
    ImageView imageView;
    String rspCod, codResultado, rspCodId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rsp_facial_error);

        TextView RespResultado = findViewById(R.id.rspResultado);
        TextView RespCodResult = findViewById(R.id.rspCodResult);
        TextView RespFechaReg = findViewById(R.id.rspFechaReg);
        imageView = findViewById(R.id.rspImgen);

        final Bundle extras = getIntent().getExtras();
        // All three extras must be present, and the id text must contain dataid": or the id lookup
        // below throws.
        String rspResult = extras.getString("rspResult").toString();
        String rspImagen = extras.getString("rspImagen").toString();
        String rspId = extras.getString("rspId").toString();
        byte [] imagenBytes = Base64.decode(rspImagen,Base64.DEFAULT);
        Bitmap imagenBitmap = BitmapFactory.decodeByteArray(imagenBytes,0,imagenBytes.length);

        String jsonLimpio = rspResult.replace("[", "").replace("]", "").replace("\"", "");
        String[] jsonLimpioSeparado = jsonLimpio.split(",");
        codResultado = jsonLimpioSeparado[0];
        String idLimpio = rspId.replace("[", "").replace("]}", "");
        String[] idSeparado = idLimpio.split("dataid\":");
        rspCodId = idSeparado[1];
        // This is the device clock at the time this screen opens.
        String FechaReg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

        if("no_hit".equals(codResultado)){
        }else if("hit".equals(codResultado)){
        }else{
            rspCod = "ERROR!";
            RespCodResult.setText(rspCod);
            RespFechaReg.setText(FechaReg);
            // The unparsed result text is shown as received, followed by the extracted id.
            RespResultado.setText(rspResult + " " +rspCodId);
            imageView.setImageBitmap(imagenBitmap);
        }

    }
}
