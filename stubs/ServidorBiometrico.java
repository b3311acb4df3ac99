// Stand-in for the app's backend (https://service.example/model/wsFacial/ and
// https://facial-api.example/model/wsFacial/), which can't be had here: one HTTPS server on this
// machine's port 443 answering for both names, on in-memory data seeded below and from
// stubs/fotos/<DNI>.jpg (the photos on file). stubs/hosts maps both names here and
// stubs/servidor.p12 holds its certificate. Run from the project folder: java stubs/ServidorBiometrico.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorBiometrico {
    static final String IMEI_PERMITIDO = "P015dmhTdFP";
    static final char[] CLAVE_CERTIFICADO = "servidor".toCharArray();
    // Mean difference per colour channel (0-255) under which two photos are the same face.
    static final int DIFERENCIA_MAXIMA = 12;

    static final Set<String> dispositivos = new HashSet<>();
    // usuario -> {password, nombre, TokenIRP}
    static final Map<String, String[]> usuarios = new HashMap<>();
    // DNI -> {nombres, apellido paterno, apellido materno, fecha de caducidad}
    static final Map<String, String[]> personas = new HashMap<>();
    static final List<Map<String, String>> consultas = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String telefono = "9774d56d682e549c";
        dispositivos.add("MFAppJLGL-" + telefono);
        dispositivos.add("MFAppDemo-" + telefono);
        agregarUsuario("40000001", "clave2024", "JUAN LOPEZ RUIZ");
        agregarUsuario("40000002", "40000002", "MARIA SALAS VEGA");
        agregarUsuario("40000003", "segura99", "PEDRO ROJAS LEON");
        personas.put("12345678", new String[]{"ANA", "PEREZ", "GOMEZ", "2030-01-01"});
        personas.put("87654321", new String[]{"LUIS", "TORRES", "DIAZ", "2028-06-30"});
        consultar("40000001", "12345678", fotoEnArchivo("12345678"));
        consultar("40000001", "12345678", fotoEnArchivo("87654321"));
        consultar("40000001", "11111111", fotoEnArchivo("87654321"));

        KeyStore almacen = KeyStore.getInstance("PKCS12");
        almacen.load(new FileInputStream("stubs/servidor.p12"), CLAVE_CERTIFICADO);
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, CLAVE_CERTIFICADO);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(claves.getKeyManagers(), null, null);
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/model/wsFacial/", ServidorBiometrico::atender);
        servidor.start();
        System.out.println("Backend stand-in listening on port 443");
    }

    static void agregarUsuario(String usuario, String password, String nombre) {
        usuarios.put(usuario, new String[]{password, nombre, UUID.randomUUID().toString()});
    }

    static byte[] fotoEnArchivo(String dni) {
        try {
            return Files.readAllBytes(Path.of("stubs/fotos", dni + ".jpg"));
        } catch (IOException e) {
            return null;
        }
    }

    static void atender(HttpExchange http) throws IOException {
        int estado = 200;
        String tipo = "text/plain";
        String respuesta;
        try {
            String cuerpo = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String consulta = http.getRequestURI().getRawQuery();
            Map<String, String> p = leerFormulario(consulta != null ? consulta : cuerpo);
            String ruta = http.getRequestURI().getPath();
            String accion = ruta.substring(ruta.lastIndexOf('/') + 1);
            synchronized (ServidorBiometrico.class) {
                String[] usuario = usuarios.get(p.getOrDefault("usuario", p.get("dniConsulto")));
                boolean autorizado = usuario != null && usuario[2].equals(p.get("TokenIRP"));
                switch (accion) {
                    case "biometricImeiGet.php":
                        respuesta = dispositivos.contains(p.get("imeiIRP")) ? IMEI_PERMITIDO : "NO_PERMITIDO";
                        break;
                    case "biometricLoginGet.php":
                        respuesta = usuario == null || !usuario[0].equals(p.get("password")) ? "[]" : "["
                                + objeto("usuario", p.get("usuario"), "nombre", usuario[1], "TokenIRP", usuario[2]) + "]";
                        break;
                    case "biometricPasswordGet.php":
                        if (usuario != null) {
                            usuario[0] = p.get("password");
                        }
                        respuesta = usuario != null ? "OK" : "NO";
                        break;
                    case "biometricHistorialGet.php":
                        if (!autorizado) {
                            estado = 403;
                            respuesta = "[]";
                            break;
                        }
                        List<String> filas = new ArrayList<>();
                        for (Map<String, String> c : consultas) {
                            if (c.get("usuario").equals(p.get("dniConsulto"))) {
                                Map<String, String> fila = new LinkedHashMap<>(c);
                                fila.remove("usuario");
                                filas.add(objeto(fila));
                            }
                        }
                        respuesta = "[" + String.join(",", filas) + "]";
                        break;
                    case "biometricFacialGet.php":
                        if (!autorizado) {
                            estado = 403;
                            respuesta = "{}";
                            break;
                        }
                        respuesta = consultar(p.get("usuario"), p.get("dniConsulta"),
                                Base64.getMimeDecoder().decode(p.getOrDefault("fotoFacial", "")));
                        break;
                    case "biometricConsta.php":
                    case "biometricConstaNo.php":
                        Map<String, String> c = buscarConsulta(p.get("idCons"));
                        if (c == null) {
                            estado = 404;
                            respuesta = "Constancia no encontrada";
                            break;
                        }
                        tipo = "text/html; charset=utf-8";
                        respuesta = "<html><body><h1>Constancia de verificación facial N° " + c.get("id") + "</h1>"
                                + "<p>Resultado: " + ("hit".equals(c.get("cod_resultado")) ? "SI CORRESPONDE"
                                : "no_hit".equals(c.get("cod_resultado")) ? "NO CORRESPONDE" : "ERROR: " + c.get("desc_error"))
                                + "</p><p>DNI: " + c.get("cons_dni") + "</p><p>Nombres: " + c.get("cons_nombres")
                                + "</p><p>Apellidos: " + c.get("cons_apellidos") + "</p><p>Fecha: " + c.get("fecha_reg")
                                + "</p></body></html>";
                        break;
                    default:
                        estado = 404;
                        respuesta = "No encontrado";
                }
            }
        } catch (RuntimeException e) {
            estado = 400;
            respuesta = String.valueOf(e.getMessage());
        }
        byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", tipo);
        http.sendResponseHeaders(estado, bytes.length);
        http.getResponseBody().write(bytes);
        http.close();
    }

    // Checks the photo against the one on file for the DNI, records the check under the user and
    // answers {"resultado":[code, DNI, ...],"id":{"dataid":[N]}}.
    static String consultar(String usuario, String dni, byte[] foto) {
        String[] persona = personas.get(dni);
        Map<String, String> c = new LinkedHashMap<>();
        c.put("id", String.valueOf(consultas.size() + 1));
        c.put("usuario", usuario);
        c.put("cons_dni", dni);
        c.put("cons_fotofacial", Base64.getEncoder().encodeToString(foto));
        String resultado;
        if (persona == null) {
            c.put("cod_resultado", "error");
            c.put("cons_nombres", "");
            c.put("cons_apellidos", "");
            c.put("id_error", "E01");
            c.put("desc_error", "DNI no registrado");
            resultado = arreglo("error", dni, "E01", "DNI no registrado");
        } else {
            String codigo = mismoRostro(foto, fotoEnArchivo(dni)) ? "hit" : "no_hit";
            c.put("cod_resultado", codigo);
            c.put("cons_nombres", persona[0]);
            c.put("cons_apellidos", persona[1] + " " + persona[2]);
            c.put("id_error", "");
            c.put("desc_error", "");
            resultado = arreglo(codigo, dni, persona[0], persona[1], persona[2], persona[3]);
        }
        c.put("fecha_reg", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        consultas.add(c);
        return "{\"resultado\":" + resultado + ",\"id\":{\"dataid\":[" + c.get("id") + "]}}";
    }

    static Map<String, String> buscarConsulta(String id) {
        for (Map<String, String> c : consultas) {
            if (c.get("id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    // Same face when both decode to images of one size whose pixels are near-equal.
    static boolean mismoRostro(byte[] foto, byte[] fotoArchivo) {
        try {
            BufferedImage a = ImageIO.read(new ByteArrayInputStream(foto));
            BufferedImage b = fotoArchivo == null ? null : ImageIO.read(new ByteArrayInputStream(fotoArchivo));
            if (a == null || b == null || a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
                return false;
            }
            long diferencia = 0;
            for (int y = 0; y < a.getHeight(); y++) {
                for (int x = 0; x < a.getWidth(); x++) {
                    int pa = a.getRGB(x, y), pb = b.getRGB(x, y);
                    for (int desplazamiento = 0; desplazamiento < 24; desplazamiento += 8) {
                        diferencia += Math.abs((pa >> desplazamiento & 0xFF) - (pb >> desplazamiento & 0xFF));
                    }
                }
            }
            return diferencia / (3L * a.getWidth() * a.getHeight()) < DIFERENCIA_MAXIMA;
        } catch (IOException e) {
            return false;
        }
    }

    static Map<String, String> leerFormulario(String texto) {
        Map<String, String> p = new HashMap<>();
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                p.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static String texto(String valor) {
        return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String arreglo(String... valores) {
        List<String> partes = new ArrayList<>();
        for (String v : valores) {
            partes.add(texto(v));
        }
        return "[" + String.join(",", partes) + "]";
    }

    static String objeto(String... claveValor) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < claveValor.length; i += 2) {
            m.put(claveValor[i], claveValor[i + 1]);
        }
        return objeto(m);
    }

    static String objeto(Map<String, String> m) {
        List<String> partes = new ArrayList<>();
        for (Map.Entry<String, String> e : m.entrySet()) {
            partes.add(texto(e.getKey()) + ":" + texto(e.getValue()));
        }
        return "{" + String.join(",", partes) + "}";
    }
}
